/*
 * Exercises the service's download command against a local HttpServer started before each test,
 * checking the saved files, the status sequence per URI, the broadcasts and the foreground state.
 * The server's handler writes half of each body, flushes, and for /slow.mp3 blocks on the resume
 * latch before writing the rest, so a test can observe a download midway. The latch is opened
 * either by the cancel test or by teardown, and the server is stopped after every test.
 */
package com.cyviria.radiomanelepro2018;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads from the test's own HTTP server on 127.0.0.1: /missing.mp3 answers 404, a .html path
 * is text/html, and /slow.mp3 sends half of its bytes, then waits for resume.
 */
public class FileDownloaderTest extends AndroidHost {
    /**
     * Count of one, so a single countDown releases every handler blocked on /slow.mp3 for the rest
     * of the test.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;

    /**
     * Expected content for a request path: the path repeated 5000 times, so "/a.mp3" (6 bytes)
     * gives 30000 bytes, and the first flushed half is 15000.
     */
    static byte[] body(String path) {
        return String.join("", Collections.nCopies(5000, path)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads the port back from the server because it was bound to port 0, which lets the system
     * pick any free port.
     */
    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The header announces the full length even though the body goes out in two writes,
            // and a 404 still carries a body.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                // Waits at most 10 seconds, so a test that never releases the latch cannot hang
                // the handler forever.
                if (path.equals("/slow.mp3")) resume.await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Opening the latch before stopping lets a handler still parked on /slow.mp3 finish its
        // write instead of waiting out the timeout.
        resume.countDown();
        server.stop(0);
    }

    @Test
    public void downloadsTracksIntoTheCacheFolder() throws Exception {
        service.setCurrentFile("downloads");
        // Waits for the ERROR broadcast that follows setting the current file, so it is not mixed
        // up with broadcasts from the downloads below.
        runUntil(() -> !broadcasts("ERROR").isEmpty());
        Intent autoplay = new Intent("com.cyviria.radiomanelepro2018.test.AUTOPLAY");
        send(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("a.mp3")));
        send(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("b.mp3")).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE)));
        // Both DOWNLOADED broadcasts and a SAVED broadcast must arrive before the assertions can
        // run.
        runUntil(() -> broadcasts("DOWNLOADED").size() == 2 && !broadcasts("SAVED").isEmpty());

        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            File file = new File(new File(app.getFilesDir(), "audio"), name);
            assertArrayEquals(body("/" + name), Files.readAllBytes(file.toPath()));
            assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url(name)));
        }
        // The first DOWNLOADED broadcast is taken to be a.mp3 because that download was sent
        // first.
        Intent downloaded = broadcasts("DOWNLOADED").get(0);
        assertEquals(url("a.mp3"), downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getFilePath(url("a.mp3")), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The first broadcast on the application is the autoplay intent, which shows the
        // PendingIntent passed with b.mp3 was fired.
        assertEquals(autoplay.getAction(), shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertEquals("downloads", broadcasts("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(readFile("downloads").isDownloaded(url("b.mp3")));
    }

    @Test
    public void cachedTrackIsNotFetchedAgainAndNothingStartsOffline() throws Exception {
        File file = new File(app.getFilesDir(), "c.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body("/c.mp3"));
        }
        String uri = url("c.mp3");
        service.cache.setFilePath(uri, file.getPath());
        service.setAvailable(uri, true);
        // A DOWNLOADED item whose file exists is expected to turn READY without any fetch.
        service.setStatus(uri, CacheItem.Status.DOWNLOADED);
        send(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertEquals(file.getPath(), broadcasts("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).peekNextStartedService());

        // A null active network counts as offline, so downloadFile returns false and no service
        // start is recorded.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(url("d.mp3")));
        assertNull(shadowOf(app).peekNextStartedService());
        // Neither request started a download, so neither went to the foreground
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    }

    @Test
    public void refusedDownloadsEndInError() throws Exception {
        send(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("page.html")));
        send(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("missing.mp3")));
        // Errors arrive in send order: index 0 is page.html, which is refused for its text/html
        // type, and index 1 is missing.mp3, which is refused for its 404.
        runUntil(() -> broadcasts("ERROR").size() == 2);
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("page.html")).status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("missing.mp3")).status);
        assertTrue(broadcasts("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(broadcasts("ERROR").get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // A refused download must leave no file at its target path.
        assertFalse(new File(service.getFilePath(url("page.html"))).exists());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("slow.mp3");
        send(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Progress above zero can only be seen because the server has flushed half the body and is
        // now blocked on the latch.
        runUntil(() -> {
            Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return notification != null && shadowOf(notification).getProgress() > 0;
        });
        service.cancelDownload(uri);
        // Gives already queued work one turn so that the cancel is handled before the server is
        // released.
        runUntil(() -> true);
        // Releasing the server lets the blocked read return, so the download notices the cancel,
        // ends as CANCELLED and deletes its partial file.
        resume.countDown();
        runUntil(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }
}
