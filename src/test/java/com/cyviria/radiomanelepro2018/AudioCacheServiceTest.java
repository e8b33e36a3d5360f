/*
 * Checks AudioCacheService through its bound methods and its commands. START creates the
 * notification channel and makes the service hear the helpers' broadcasts; setters on tracks can
 * be read back, and each setStatus is announced as STATUS_CHANGE. DELETE removes a downloaded
 * track's file and resets its record, even when the service is destroyed before the deletion ends.
 */
package com.cyviria.radiomanelepro2018;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

public class AudioCacheServiceTest extends AndroidHost {
    static final String A = "http://radio.test/a.mp3";
    static final String B = "http://radio.test/b.mp3";

    @Test
    public void startCreatesTheChannelAndHearsTheHelpers() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.audio_manager_notification_channel), manager.getNotificationChannel("audio_cache").getName());

        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
        // A FileDownloader DOWNLOADING for A, sent by the test itself, must mark A as DOWNLOADING
        // in the service's map.
        local.sendBroadcast(new Intent("com.cyviria.radiomanelepro2018.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", A).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
        // An AudioCacheUpdater SAVED for B must come back as the service's own DOWNLOADED, with
        // KEY passed on as FROM_URI.
        local.sendBroadcast(new Intent("com.cyviria.radiomanelepro2018.AudioCacheUpdater.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "KEY", B));
        // The condition holds at once, so a single pass of idling delivers both broadcasts.
        runUntil(() -> true);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(A).status);
        assertEquals(B, broadcasts("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void boundClientSetsAndReadsTracks() throws Exception {
        // The binder hands over the very service instance that Robolectric created.
        assertSame(controller.get(), service);
        service.setStatus(A, CacheItem.Status.QUEUED);
        service.setAvailable(A, true);
        service.setProgress2(A, 40);
        service.setStatus(B, CacheItem.Status.ERROR);
        runUntil(() -> true);

        CacheItem a = service.getItem(A);
        assertEquals(CacheItem.Status.QUEUED, a.status);
        assertEquals(40, a.progress);
        assertTrue(service.isDownloaded(A));
        assertFalse(service.isDownloaded(B));
        assertTrue(service.isTracked(B));
        assertFalse(service.isTracked("http://radio.test/c.mp3"));
        // setAvailable alone leaves the default empty path.
        assertEquals("", service.getFilePath(A));
        // Only setStatus announces a change, so A has exactly one entry despite the other setters.
        assertEquals(asList("QUEUED"), statuses(A));
        assertEquals(asList("ERROR"), statuses(B));
    }

    @Test
    public void deleteRemovesTheFileOfADownloadedTrack() throws Exception {
        File file = new File(app.getFilesDir(), "a.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The path is set on service.cache, the map the service reads, so DELETE has a real file
        // to remove.
        service.cache.setFilePath(A, file.getPath());
        service.setAvailable(A, true);
        service.setStatus(A, CacheItem.Status.DOWNLOADED);
        // send runs DELETE at once, but the file is deleted off the main thread, so the test waits
        // for DELETED.
        send(command("DELETE").putExtra(EXTRA + "FROM_URI", A));
        runUntil(() -> !broadcasts("DELETED").isEmpty());
        assertFalse(file.exists());
        // A deleted track goes back to READY and unavailable but stays tracked.
        assertEquals(CacheItem.Status.READY, service.getItem(A).status);
        assertFalse(service.isDownloaded(A));
        assertEquals(A, broadcasts("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        // DELETED reports the removed path as TO_PATH.
        assertEquals(file.getPath(), broadcasts("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));

        // The file is already gone: only the record is cleared
        service.cache.setFilePath(B, new File(app.getFilesDir(), "gone.mp3").getPath());
        service.setAvailable(B, true);
        send(command("DELETE").putExtra(EXTRA + "FROM_URI", B));
        assertFalse(service.isDownloaded(B));
        assertEquals(CacheItem.Status.READY, service.getItem(B).status);
        // Still one DELETED in all: resetting B when its file is already gone broadcasts none.
        assertEquals(1, broadcasts("DELETED").size());

        int heard = broadcasts.size();
        // An untracked URI changes nothing and broadcasts nothing.
        send(command("DELETE").putExtra(EXTRA + "FROM_URI", ""));
        assertEquals(heard, broadcasts.size());

        // The service is destroyed while the delete runs
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        service.setAvailable(A, true);
        // Returns true here because A has a file to delete.
        assertTrue(service.deleteFromCache(A));
        // Destroying the service before the deletion finishes must not stop it: the file still
        // goes and a second DELETED still arrives.
        controller.destroy();
        runUntil(() -> broadcasts("DELETED").size() == 2);
        assertFalse(file.exists());
    }
}
