/*
 * Exercises AudioCacheService's cache files end to end, through the helpers that AndroidHost runs.
 * SAVE_CACHE writes the current map, and setCurrentFile loads another file while saving the
 * previous one. loadAndMerge adds an old file's records and deletes the file, and a download
 * finished for another file is recorded in that file by AudioCacheUpdater.
 */
package com.cyviria.radiomanelepro2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CacheFilesTest extends AndroidHost {
    static final String A = "http://radio.test/a.mp3";
    static final String B = "http://radio.test/b.mp3";
    static final String C = "http://radio.test/c.mp3";

    /**
     * Writes a cache file whose records are DOWNLOADED, with the default path and availability,
     * one for each URI given.
     */
    void writeFile(String name, String... uris) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        for (String uri : uris) map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        map.writeTo(app.getFileStreamPath(name));
    }

    @Test
    public void saveWritesTheMapToTheNamedFile() throws Exception {
        service.setStatus(A, CacheItem.Status.READY);
        service.setStatus(B, CacheItem.Status.DOWNLOADED);
        // SAVE_CACHE must write the map to the named file and answer SAVED with the same FILENAME.
        send(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        runUntil(() -> !broadcasts("SAVED").isEmpty());
        assertEquals("saved", broadcasts("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(readFile("saved").isTracked(A));
        assertEquals(CacheItem.Status.DOWNLOADED, readFile("saved").getStatus(B));

        // With ONLY_IF_CHANGED and no change since the last save, no saver is started at all.
        send(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).peekNextStartedService());
        Thread.sleep(5);
        // A change to C then makes the same command start a save, and the file then includes C.
        service.setStatus(C, CacheItem.Status.QUEUED);
        send(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        runUntil(() -> broadcasts("SAVED").size() == 2);
        assertTrue(readFile("saved").isTracked(C));

        // No FILENAME and no current file
        send(command("SAVE_CACHE"));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void selectingFilesLoadsSavesAndSwitchesMaps() throws Exception {
        writeFile("sel-a", A, B);
        // Starts loading sel-a in the background.
        service.setCurrentFile("sel-a");
        // Set while it loads: these records win over the file's
        service.setStatus(A, CacheItem.Status.QUEUED);
        service.setStatus(C, CacheItem.Status.QUEUED);
        runUntil(() -> broadcasts("LOADED").size() == 1);
        // A's QUEUED, set during the load, beats the file's DOWNLOADED; B comes from the file and
        // C from memory.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(A).status);
        assertTrue(service.isTracked(B) && service.isTracked(C));

        // sel-b has no file: an ERROR, and sel-a is saved
        service.setCurrentFile("sel-b");
        // Switching away saves sel-a, C included, and the new map starts without A.
        runUntil(() -> !broadcasts("ERROR").isEmpty() && !broadcasts("SAVED").isEmpty());
        assertFalse(service.isTracked(A));
        assertTrue(readFile("sel-a").isTracked(C));

        // Switching back makes sel-a's map usable at once, without waiting for a load, and another
        // SAVED follows.
        service.setCurrentFile("sel-a");
        assertTrue(service.isTracked(A) && service.isTracked(C));
        runUntil(() -> broadcasts("SAVED").size() == 2);

        String d = "http://radio.test/d.mp3";
        // sel-a on disk now holds only d. LOAD_CACHE without FILENAME reloads the current file and
        // merges it, so d and the in-memory A are both tracked.
        writeFile("sel-a", d);
        send(command("LOAD_CACHE"));
        runUntil(() -> broadcasts("LOADED").size() == 2);
        assertTrue(service.isTracked(d) && service.isTracked(A));

        // A file that cannot be read
        Files.write(app.getFileStreamPath("sel-a").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        send(command("LOAD_CACHE"));
        // The unreadable file produces the second ERROR.
        runUntil(() -> broadcasts("ERROR").size() == 2);
    }

    @Test
    public void mergeAddsAnOldFileAndDeletesIt() throws Exception {
        writeFile("old", A);
        service.setStatus(B, CacheItem.Status.READY);
        // loadAndMerge starts a loader; the wait shows the service deleting the file after the
        // merge.
        service.loadAndMerge("old");
        runUntil(() -> !broadcasts("LOADED").isEmpty() && !app.getFileStreamPath("old").exists());
        assertEquals("old", broadcasts("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isTracked(A));
        assertTrue(service.isTracked(B));

        // With old gone, a second merge starts no service.
        service.loadAndMerge("old");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherFileIsRecordedInThatFile() throws Exception {
        writeFile("other", B);
        // The service is expected to send this PendingIntent once the download has been recorded.
        Intent autoplay = new Intent("com.cyviria.radiomanelepro2018.test.AUTOPLAY");
        PendingIntent autoplayIntent = PendingIntent.getBroadcast(app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE);
        // A FileDownloader DOWNLOADED naming another cache file, so the service records it through
        // AudioCacheUpdater and leaves its own map alone.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.cyviria.radiomanelepro2018.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other")
                .putExtra(EXTRA + "FROM_URI", A)
                .putExtra(EXTRA + "TO_PATH", "/audio/a.mp3")
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent));
        runUntil(() -> !broadcasts("DOWNLOADED").isEmpty());
        // A is recorded in other next to the B it already held, while the current map never tracks
        // A.
        AudioCacheMap other = readFile("other");
        assertTrue(other.isDownloaded(A));
        assertEquals("/audio/a.mp3", other.getFilePath(A));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(A));
        assertTrue(other.isTracked(B));
        assertFalse(service.isTracked(A));
        // The service's DOWNLOADED keeps TO_PATH from the request.
        assertEquals("/audio/a.mp3", broadcasts("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // The autoplay PendingIntent has been sent, as the first broadcast the app sent.
        assertEquals(autoplay.getAction(), shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
