/*
 * Handles one load request at a time on the IntentService worker thread. It builds the map with
 * AudioCacheMap.readFrom, hands it to AudioCacheService.registerCache, and answers through
 * AudioCacheSaver.answer, so the answer keeps the request's extras.
 */
package com.cyviria.radiomanelepro2018;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new map, off the main thread, and registers it under that
 * name (AudioCacheService.registerCache), then broadcasts LOADED; FILE_NOT_FOUND when there is no
 * such file, ERROR when it cannot be read. Each answer carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FILENAME");
        // The name is resolved in the app's private files folder.
        File file = getFileStreamPath(filename);
        // FILE_NOT_FOUND stays the answer unless the file exists, and in that case nothing is
        // registered.
        String action = "com.cyviria.radiomanelepro2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
                action = "com.cyviria.radiomanelepro2018.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                action = "com.cyviria.radiomanelepro2018.AudioCacheLoader.broadcast.ERROR";
            }
        }
        AudioCacheSaver.answer(this, action, intent);
    }
}
