/*
 * Holds the save service and the two helpers that AudioCacheLoader, AudioCacheUpdater and
 * FileDownloader share: one puts the service in the foreground for a request, the other sends the
 * answer as a local broadcast carrying the request's extras. Save requests run one at a time on
 * the IntentService thread, reading the map registered under FILENAME and writing it with
 * AudioCacheMap.writeTo.
 */
package com.cyviria.radiomanelepro2018;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's file of that
 * name, off the main thread, then broadcasts SAVED, or ERROR when it cannot.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Not the id of the download notification, which stays while a helper's notification goes.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The cache file services are started with startForegroundService, so they go to the
     * foreground, on the "audio_cache" channel, for each request.
     */
    static void runInForeground(Service service) {
        // The notification uses the "audio_cache" channel, which the tests show AudioCacheService
        // creating on START.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
        // Every helper uses the same id, so each call replaces the notification shown under that
        // id instead of adding another.
        service.startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * The answer to a request carries all of the request's extras.
     */
    static void answer(Service service, String action, Intent request) {
        Intent intent = new Intent(action);
        // Receivers hear the answer only if their filter lists CATEGORY_DEFAULT, as the tests'
        // filter does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, such as FILENAME and MERGE_AND_DELETE, so the receiver can
        // match the answer to its request.
        intent.putExtras(request);
        // LocalBroadcastManager keeps the answer inside the app's process.
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before any work, so the service enters the foreground at the start of each
        // request.
        runInForeground(this);
        String filename = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FILENAME");
        // A name with no registered map gives null; it is answered with ERROR, and the file is
        // left untouched.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = "com.cyviria.radiomanelepro2018.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                action = "com.cyviria.radiomanelepro2018.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                // Answered with ERROR
            }
        }
        answer(this, action, intent);
    }
}
