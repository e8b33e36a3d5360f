/*
 * Runs an Android service that keeps an in-memory map of audio items for the selected cache file,
 * starts downloads of those items, and saves and loads the map through separate worker services.
 * Requests arrive through onStartCommand or through bound calls. Each worker reports back by local
 * broadcast to one of four inner receivers registered in onCreate, which update the map, the
 * pending set and the strings savingFile, loadingFile and currentFile, then re-broadcast an
 * AudioCache event to the app. A static registry keyed by file name holds maps so they can be
 * found again by name when switching, saving or merging. While downloads started here are
 * unfinished, activeCount keeps the service in the foreground; when it falls to zero the map is
 * saved if a status change is newer than the last save.
 */
package com.cyviria.radiomanelepro2018;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers and public methods all read and write the same fields. LocalBroadcastManager delivers
 * to its receivers on the main thread, so the receiver code runs on the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Handles results from AudioCacheSaver. Each outcome is acted on only if it names the file
     * held in savingFile, so a late report for an earlier save is dropped. Only SAVED moves
     * lastSaveMillis forward; after a cancel or an error hasChanges stays true, so the next
     * saveIfChanged tries again. In every matched case savingFile is cleared, which lets
     * startSaving accept that file again, and a queued nextFile is then loaded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyviria.radiomanelepro2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveMillis = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.cyviria.radiomanelepro2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.cyviria.radiomanelepro2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }
    /**
     * Handles results from AudioCacheLoader for two kinds of request: a plain load started by
     * loadFile, matched against currentFile or loadingFile, and a merge request started by
     * loadAndMerge, marked by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyviria.radiomanelepro2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cyviria.radiomanelepro2018.extra.MERGE_AND_DELETE", false);
                    boolean handled = false;
                    // Merge path. The map loaded for the old file takes in the current items,
                    // becomes the live map under currentFile, and the old file is removed from
                    // disk, from the registry and from future merges. Nothing happens if the old
                    // file is the current one or if no map is registered under its name.
                    if (mergeAndDelete) {
                        // Existing file has been loaded to get its cached items, then it is deleted
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap newCache = AudioCacheService.getCache(filename);
                            if (newCache != null) {
                                // Add the current items to the loaded map
                                newCache.listener = mapListener;
                                newCache.statusListener = statusListener;
                                // Skipped when both references point to the same map, which would
                                // merge a map into itself, or when there is no current map.
                                if (newCache != cache && cache != null) newCache.mergeFrom(cache);

                                cache = newCache;
                                // Register the merged map under the current file
                                registerCache(currentFile, cache);
                                // Delete the merged file on disk
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Do the delete on a background thread
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        // The delete result is ignored. The file is flagged as not
                                        // found just below, so it is not merged again whether or
                                        // not the delete worked.
                                        @Override public void onResult(final boolean success) {
                                        }
                                    });
                                    deleteTask.execute(new String[]{ path });
                                }
                                // Mark as not found so it is not merged again
                                markNotFound(AudioCacheService.this, filename);
                                // No longer required, release memory
                                if (caches != null) caches.remove(filename);
                                handled = true;
                            }
                        }
                        // Only a merge that went through counts as a change. Moving
                        // lastChangeMillis forward makes hasChanges true, so the merged map is
                        // written at the next saveIfChanged.
                        if (handled) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // With useExistingItems true, switchTo picks up the map registered under
                        // the name and merges in the items of the current map if that is a
                        // different instance.
                        switchTo(filename, true);
                        if (filename.equals(nextFile)) nextFile = "";
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.cyviria.radiomanelepro2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FILENAME");
                // Cancel and error for a plain load count only while that file is still in
                // loadingFile. Clearing it lets loadFile request the same file again.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.cyviria.radiomanelepro2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyviria.radiomanelepro2018.extra.MERGE_AND_DELETE", false);
                // For a merge request a missing file is flagged in preferences so loadAndMerge
                // will not ask for it again. No error is broadcast because the live map is
                // untouched.
                if (mergeAndDelete) {
                    // Existing cache doesn't exist anymore
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.cyviria.radiomanelepro2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyviria.radiomanelepro2018.extra.MERGE_AND_DELETE", false);
                // Errors on a merge request are dropped with no broadcast and no preferences flag,
                // so a later loadAndMerge may request the same file again.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
    /**
     * Handles results from AudioCacheUpdater, the worker that records a finished download in a
     * cache file other than the current one. A result counts against activeCount only while its
     * key is still in pendingDownloads. FileDownloaderReceiver removes the key before forwarding,
     * so the same download is not counted down twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyviria.radiomanelepro2018.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.cyviria.radiomanelepro2018.extra.AUTOPLAY", false);
                    // The autoplay intent is fired here, once the updater has stored the download.
                    // A cancelled PendingIntent is ignored so the bookkeeping below still runs.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyviria.radiomanelepro2018.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // When the key is not pending, the DOWNLOADED broadcast is still sent, but the
                    // active count is left alone.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, toPath);
                        activeCount--;
                        // When the last active download ends, the count is clamped at zero so
                        // extra terminal events cannot drive it negative. Any newer status change
                        // is then saved, and the foreground notification is removed.
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(key, toPath);
                }
            } else if ("com.cyviria.radiomanelepro2018.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.cyviria.radiomanelepro2018.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Handles events from FileDownloader. Each event carries the cache file name that was current
     * when the download started. An event is applied to the live map if that name is currentFile
     * or the map already tracks the URI, so downloads begun under another file still update items
     * held now.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = filename != null && filename.equals(currentFile);
            if ("com.cyviria.radiomanelepro2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // The URI goes into pendingDownloads so the later DOWNLOADED, CANCELLED or
                    // ERROR event is matched by isPending.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.cyviria.radiomanelepro2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.TO_PATH");

                        cache.setAvailable(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.cyviria.radiomanelepro2018.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyviria.radiomanelepro2018.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }

                        // Worked out before the URI leaves pendingDownloads, because isPending
                        // would be false afterwards. A download counts as active if it belongs to
                        // the current file or is still pending.
                        boolean activeChange = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (activeChange) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is also sent to AudioCacheUpdater
                    // so it is recorded in that file; this can run after the live-map update above
                    // when the current map also tracks the URI. All original extras, including
                    // AUTOPLAY and AUTOPLAY_INTENT, are copied, and then the file name, KEY and
                    // PATH are set to match what AudioCacheUpdaterReceiver reads back.
                    if (!isCurrentFile) {
                        // Needs to be stored in a different file
                        String toPath = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.cyviria.radiomanelepro2018.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.cyviria.radiomanelepro2018.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.cyviria.radiomanelepro2018.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.cyviria.radiomanelepro2018.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.cyviria.radiomanelepro2018.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isTracked(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.cyviria.radiomanelepro2018.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.cyviria.radiomanelepro2018.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.TO_PATH");

                    // The notification shows only the last path segment. Example: a TO_PATH of
                    // /data/audio/track.mp3 gives track.mp3. With no forward slash the last
                    // backslash is tried, with neither separator the whole path is shown, and a
                    // missing path leaves the text empty.
                    String file = "";
                    if (toPath != null) {
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) slash = toPath.lastIndexOf('\\');
                        if (slash >= 0) {
                            file = toPath.substring(slash + 1);
                        } else file = toPath;
                    }

                    // Send progress to notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(file)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posts under the same id that startForeground used, so the progress replaces
                    // the foreground notification's content instead of adding a second one. The
                    // byte counts are cast to int for setProgress. The shared builder keeps this
                    // text and progress until the next call changes them.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.cyviria.radiomanelepro2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isTracked(fromUri))) {
                    // The status is set on the map even when the download is not counted as
                    // active.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean activeChange = isCurrentFile || isPending(fromUri);
                    if (activeChange) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cyviria.radiomanelepro2018.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isTracked(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE from the downloader is forwarded as it is;
                    // otherwise the generic error with an empty FILE extra is sent.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cyviria.radiomanelepro2018.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.cyviria.radiomanelepro2018.extra.ERROR_MESSAGE", message);
                        broadcaster.sendBroadcast(errorIntent);
                    }
                    else broadcastError();

                    boolean activeChange = isCurrentFile || isPending(fromUri);
                    if (activeChange) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Static registry of maps by cache file name, created on the first registration. Being static,
     * it holds its maps for as long as the class stays loaded, across service instances.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * A null map removes the entry. A null or empty name is ignored and does not create the
     * registry.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) caches = new ConcurrentHashMap<>();
            if (cache != null) caches.put(filename, cache);
            else caches.remove(filename);
        }
    }
    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    /**
     * Starts as null, not empty, until onCreate sets it. Comparisons are written as
     * name.equals(savingFile), so a null here never matches.
     */
    private String savingFile; // File currently being saved, empty string when nothing currently being saved
    private String loadingFile; // File currently being loaded, empty string when nothing currently being loaded [differs from currentFile when loading new file]
    private String currentFile = ""; // File that is currently selected, empty string when nothing selected [differs from loadingFile when not yet loaded]
    private String nextFile = ""; // File that is to be loaded next, empty string when nothing to be loaded next

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so text and progress set for one
     * notification carry into the next.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheListener.AudioCacheStatusListener listener;
    LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Time of the last SAVED report for savingFile. hasChanges compares it with lastChangeMillis.
     */
    private long lastSaveMillis;
    /**
     * Set on every status change and when a load or merge completes.
     */
    private long lastChangeMillis;
    /**
     * URIs whose downloads this service is waiting on. It is null rather than empty when nothing
     * is pending; isPending and addPendingDownload both allow for that.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started by startDownload that have not yet reported a terminal event. While it is
     * above zero the service stays in the foreground.
     */
    private int activeCount;
    /**
     * Turns delete results from the map into DELETED or error broadcasts. It is attached again to
     * each map that becomes cache.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleteResult(String from, String path, boolean success) {
            if (success) broadcastDeleted(from, path);
            else broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * This initializer runs before onCreate, and onCreate then attaches statusListener, which the
     * constructor does not receive.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);
    private AudioCacheStatusListener statusListener = new AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            // Recording the time here is what makes hasChanges true, so each status change is
            // later written out by saveIfChanged.
            lastChangeMillis = System.currentTimeMillis();
            // Re-broadcast change to local app
            Intent intent = new Intent();
            intent.setAction("com.cyviria.radiomanelepro2018.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyviria.radiomanelepro2018.extra.STATUS", status.name());
            intent.putExtra("com.cyviria.radiomanelepro2018.extra.FILE", fromUri);
            broadcaster.sendBroadcast(intent);
            // The optional in-process listener is called after the local broadcast.
            if (listener != null) listener.onStatusChanged(fromUri, status);
        }
    };
    /**
     * Saves the live map under currentFile only when a change is newer than the last confirmed
     * save. With no current file, startSaving does nothing, so changes to an unnamed map stay in
     * memory.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            // Cache has changed so save to disk
            // If a save of the same file is still running, no second one is started
            startSaving(currentFile, cache);
        }
    }

    private static final String NO_FILE_EXISTS = "notfound_";
    /**
     * The flag key is the prefix plus the name, for example notfound_cache1 for a file named
     * cache1. apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean(NO_FILE_EXISTS + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before starting AudioCacheSaver, and puts only the
     * name in the intent. A second request for the file already in savingFile is dropped. The
     * outcome arrives in AudioCacheSaverReceiver, which clears savingFile.
     */
    private void startSaving(String filename, AudioCacheMap cacheToSave) {
        if (filename != null && filename.length() > 0 && cacheToSave != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cacheToSave);
                intent.putExtra("com.cyviria.radiomanelepro2018.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }
    /**
     * Makes the map for filename the live cache. On a registry hit, the found map is attached to
     * this service's listeners and, if asked, takes in the items of the previous map. On a miss a
     * fresh empty map is created, registered and loaded in the background, and useExistingItems
     * has no effect. In both cases currentFile is set last.
     */
    private void switchTo(String filename, boolean useExistingItems) {
        // If already loaded into memory, use that
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if (newCache == null) {
            // Create new map and trigger a background load from disk
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            // Reuse old map with this service's listeners
            newCache.listener = mapListener;
            newCache.statusListener = statusListener;
            if (useExistingItems && cache != null && newCache != cache) {
                // Add the older items to new map
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFile = filename;
    }

    /**
     * Example: a change at 5000 ms after a save at 4000 ms gives true, and a save reported at 6000
     * ms makes it false until the next change. Equal times count as no change.
     */
    private boolean hasChanges() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * The channel id audio_cache must match the channel created in onCreate on Android O and
     * later. Ongoing and alert-once settings keep the notification quiet while progress updates
     * repost it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the live map, whatever file name is given. SAVE_CACHE with another name
     * therefore writes the current items to that file.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(uri);
    }
    /**
     * These setters do nothing once onDestroy has set cache to null.
     */
    public final void setProgress2(String uri, int percent) {
        if (cache != null) {
            cache.setProgress(uri, percent);
        }
    }
    public final void setStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }
    public final void setAvailable(String uri, boolean available) {
        if (cache != null) {
            cache.setAvailable(uri, available);
        }
    }
    /**
     * Switching from one named file to another first registers and saves the old map, then falls
     * through to switchTo without merging, so the old items stay with the old file. When no file
     * was selected yet, the items gathered so far are merged into the new file's map instead.
     * Selecting the current file again does nothing.
     */
    public final void setCurrentFile(final String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) return;
                else {
                    if (currentFile != null && currentFile.length() > 0) {
                        registerCache(currentFile, cache);
                        saveCache(currentFile);
                    } else {
                        // Loads and adds to existing cache, rather than creating a new one
                        switchTo(filename, true);
                        return;
                    }
                }
            }
            // Also reached when cache is null, in which case nothing is saved first.
            switchTo(filename, false);
        }
    }
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }
    public final boolean downloadFile(String uri) {
        return startDownload(uri, false, false, null);
    }
    /**
     * Returns true when the item is already pending, already on disk, or has been handed to
     * FileDownloader. Returns false when cache is null, the URI is null or empty, or no network is
     * available.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(uri))
            return true; // Already queued, will happen soon, so assume all ok.

        if (cache != null && uri != null && uri.length() > 0) {
            // A record marked downloaded is trusted only if its file still exists. Otherwise the
            // code falls through and downloads it again.
            if (!overwrite && cache.isDownloaded(uri)) {
                // No point re-downloading the file since it's already cached
                String toPath = cache.getFilePath(uri);
                File file = new File(toPath);
                if (file.exists()) {
                    // It definitely exists so assume correct
                    cache.setStatus(uri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.cyviria.radiomanelepro2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.cyviria.radiomanelepro2018.extra.FROM_URI", uri);
                    intent.putExtra("com.cyviria.radiomanelepro2018.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            // Is a download allowed?
            if (NetworkUtils.isNetworkAvailable()) {
                // Start as a foreground service until we're finished
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count goes up before the foreground notification is shown and the downloader
                // is started, so the matching terminal event can bring it back to zero and leave
                // the foreground.
                activeCount++;
                startForeground(R.id.audio_download_notification, notification);
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                // The directory is created first so the downloader can write to the path built
                // next. mkdirs leaves an existing directory as it is.
                File audioDir = new File(cache.getDirectory());
                audioDir.mkdirs();
                String filePath = cache.buildFilePath(uri);
                cache.setFilePath(uri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cyviria.radiomanelepro2018.extra.FROM_URI", uri);
                intent.putExtra("com.cyviria.radiomanelepro2018.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.cyviria.radiomanelepro2018.extra.ACCEPT_HEADER", "audio/*"); // Refuse non-audio files
                intent.putExtra("com.cyviria.radiomanelepro2018.extra.AUTOPLAY", autoplay);
                // Tags the request with the file selected now. FileDownloaderReceiver compares
                // this with currentFile to decide whether the result belongs to the live map or
                // must be forwarded to AudioCacheUpdater.
                intent.putExtra("com.cyviria.radiomanelepro2018.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.cyviria.radiomanelepro2018.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.cyviria.radiomanelepro2018.extra.AUTOPLAY_INTENT", autoplayIntent);

                intent.putExtra("com.cyviria.radiomanelepro2018.extra.OVERWRITE", overwrite);
                // Alongside the audio Accept header, a text/html response is listed as
                // unacceptable.
                ArrayList<String> badMimeTypes = new ArrayList<String>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.cyviria.radiomanelepro2018.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

                startService(intent);

                // Record the request as pending so progress can be tracked
                addPendingDownload(uri);
                return true;
            }
            // Otherwise can not start the download - no network available
        }
        return false;
    }
    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The result comes back as a CANCELLED event
     * to FileDownloaderReceiver, which sets the status and releases the active count.
     */
    public final void cancelDownload(String uri) {
        // Check if valid file
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cache.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                // Cancel the download if it was waiting in the queue or downloading
                Intent intent = new Intent("com.cyviria.radiomanelepro2018.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.cyviria.radiomanelepro2018.extra.FROM_URI", uri);
                intent.putExtra("com.cyviria.radiomanelepro2018.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.cyviria.radiomanelepro2018.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }
    /**
     * Returns false when cache is null, the URI is empty, no network is available, or the item is
     * not marked downloaded. Otherwise it returns true in three cases: a background delete was
     * started, the file was already gone and the record is cleared at once, or no path is stored
     * and nothing changes.
     */
    public final boolean deleteFromCache(String uri) {
        // Check if valid file
        if (cache != null && uri != null && uri.length() > 0 && NetworkUtils.isNetworkAvailable() && cache.isDownloaded(uri)) {
            // Get path of local cached file
            final String toPath = cache.getFilePath(uri);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    // Start background delete of local file
                    final AudioCacheMap map = cache;
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(final boolean success) {
                            if (success) {
                                // Clear the record for the local file
                                map.setAvailable(uri, false);
                                // Change the status so observers see change - will be broadcast in its own right
                                map.setStatus(uri, CacheItem.Status.READY);
                                // Delete completed, file is no longer available
                                broadcastDeleted(uri, toPath);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    deleteTask.execute(new String[]{toPath});
                    return true;
                }
                // The file is already missing, so the record is cleared straight away and no
                // DELETED broadcast is sent.
                cache.setAvailable(uri, false);
                cache.setStatus(uri, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * After onDestroy this returns CacheItem.empty, and the other lookups return false or an empty
     * path.
     */
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }
    public final boolean isTracked(String uri) {
        return cache != null ? cache.isTracked(uri) : false;
    }
    public final boolean isDownloaded(String uri) {
        return cache != null ? cache.isDownloaded(uri) : false;
    }
    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cyviria.radiomanelepro2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyviria.radiomanelepro2018.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.cyviria.radiomanelepro2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyviria.radiomanelepro2018.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cyviria.radiomanelepro2018.extra.FILE", fromUri);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyviria.radiomanelepro2018.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyviria.radiomanelepro2018.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyviria.radiomanelepro2018.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyviria.radiomanelepro2018.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyviria.radiomanelepro2018.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyviria.radiomanelepro2018.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyviria.radiomanelepro2018.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyviria.radiomanelepro2018.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Used for both cancelled saves and cancelled loads.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyviria.radiomanelepro2018.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyviria.radiomanelepro2018.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyviria.radiomanelepro2018.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyviria.radiomanelepro2018.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cyviria.radiomanelepro2018.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyviria.radiomanelepro2018.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyviria.radiomanelepro2018.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Starts a background load of filename, and the result arrives in AudioCacheLoaderReceiver. A
     * second request for the file already in loadingFile is ignored. nextFile is cleared if it
     * named this file, so it is not loaded twice.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.cyviria.radiomanelepro2018.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(nextFile)) nextFile = "";
        }
    }
    /**
     * Loads an older cache file so its items can be merged into the live map and the file deleted.
     * It is skipped for the selected file and for any name flagged by markNotFound. loadingFile is
     * not touched, so this can run alongside a plain load.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            // If not already failed
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            boolean notFound = prefs != null ? prefs.getBoolean(NO_FILE_EXISTS + filename, false) : false;
            if (!notFound) {
                // Only bother loading if file is not currently selected
                if (!filename.equals(currentFile)) {
                    // Load the old cache items from disk, to be merged with the current cache
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.cyviria.radiomanelepro2018.extra.FILENAME", filename);
                    intent.putExtra("com.cyviria.radiomanelepro2018.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create notification channels if required
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance and secret lock-screen visibility keep the download notification
            // silent and hidden on the lock screen.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The EMPTY instance is replaced with a new map before the status listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(mapListener);
        cache.statusListener = statusListener;

        // Each receiver is registered only once. savingFile and loadingFile are set to empty
        // together with their receivers, so no stale name blocks a new save or load.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyviria.radiomanelepro2018.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyviria.radiomanelepro2018.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyviria.radiomanelepro2018.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyviria.radiomanelepro2018.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyviria.radiomanelepro2018.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyviria.radiomanelepro2018.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyviria.radiomanelepro2018.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyviria.radiomanelepro2018.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filter);
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyviria.radiomanelepro2018.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyviria.radiomanelepro2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyviria.radiomanelepro2018.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyviria.radiomanelepro2018.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyviria.radiomanelepro2018.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyviria.radiomanelepro2018.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyviria.radiomanelepro2018.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This runs after the saver receiver is gone and savingFile has been cleared, so
        // startSaving is not blocked by an earlier save, but its result is no longer heard here.
        saveIfChanged();
        // This cache instance should no longer change
        if (cache != null) {
            // The map may still be in the static registry. Detaching its listeners stops it
            // calling back into this service after it is destroyed.
            cache.statusListener = null;
            cache.listener = null;
        }
        cache = null;

        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when clients bind again.
        return true;
    }
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond getting the service started.
        if (action.equals("com.cyviria.radiomanelepro2018.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.cyviria.radiomanelepro2018.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // No filename passed so assume currently loaded file required
                if (currentFile != null && currentFile.length() > 0) filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.cyviria.radiomanelepro2018.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs even when hasChanges is false.
            if (!onlyIfChanged || hasChanges()) {
                // Save now, only saving in memory map to the specified file
                saveCache(filename);
            }
        } else if (action.equals("com.cyviria.radiomanelepro2018.AudioCache.action.LOAD_CACHE")) {
            // Load data from disk into map in memory for given file
            String filename = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // No filename passed so assume currently loaded file required
                if (currentFile != null && currentFile.length() > 0) filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.cyviria.radiomanelepro2018.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.cyviria.radiomanelepro2018.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD and DELETE ignore the boolean results of startDownload and deleteFromCache,
            // so callers learn the outcome only by broadcast.
            startDownload(
                    intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FROM_URI")
                    ,intent.getBooleanExtra("com.cyviria.radiomanelepro2018.extra.OVERWRITE", false)
                    ,intent.getBooleanExtra("com.cyviria.radiomanelepro2018.extra.AUTOPLAY", false)
                    ,intent.getParcelableExtra("com.cyviria.radiomanelepro2018.extra.AUTOPLAY_INTENT")
                );
        } else if (action.equals("com.cyviria.radiomanelepro2018.AudioCache.action.DELETE")) {
            deleteFromCache(intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FROM_URI"));
        }

        // Do not restart the service if it is killed
        return START_NOT_STICKY;
    }
}
