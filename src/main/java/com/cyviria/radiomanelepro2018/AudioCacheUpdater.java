/*
 * Handles one SET_DOWNLOADED request at a time on its worker thread. It picks a map, sets the
 * record through the map's setters, writes the whole map back, and answers through
 * AudioCacheSaver.answer.
 */
package com.cyviria.radiomanelepro2018;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED): in the
 * map of AUDIO_CACHE_FILENAME (the registered one, else the one on disk, else a new one) KEY is
 * marked available at PATH with status DOWNLOADED, and the file is written. Then it broadcasts
 * SAVED, or ERROR when it cannot, with all the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.runInForeground(this);
        String filename = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.KEY");
        String action = "com.cyviria.radiomanelepro2018.AudioCacheUpdater.broadcast.ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // A registered map is changed in place, so its holder sees the new record too. A map
            // read from disk or made new is used only for this write.
            if (cache == null) cache = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            cache.setFilePath(key, intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.PATH"));
            cache.setAvailable(key, true);
            // setStatus also tells the map's statusListener, but maps read or made here have none.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // On any failure the action stays ERROR; if writeTo itself fails, the file may be left
            // partly written.
            cache.writeTo(file);
            action = "com.cyviria.radiomanelepro2018.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Answered with ERROR
        }
        AudioCacheSaver.answer(this, action, intent);
    }
}
