/*
 * Holds the per-URI CacheItem records behind the map's own monitor. Readers hand back a fresh
 * default record for an untracked URI, while writers create the record through edit. setStatus is
 * the only method that calls out, to statusListener, and it does so after releasing the lock.
 * mergeFrom copies records between maps under one lock at a time, and readFrom and writeTo move
 * the records to and from a JSON file.
 */
package com.cyviria.radiomanelepro2018;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache's records, by track URI. It is used from the main thread and from the helper
 * services' threads, so each access holds the map's lock. A cache file holds one JSON object
 * with a record per URI, written by writeTo and read by readFrom.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onDeleteResult(String fromUri, String path, boolean success);
    }

    /**
     * A shared placeholder map, with no listeners.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so that a listener set on one thread is seen on the others without taking the lock.
     */
    public volatile MapListener listener;
    public volatile AudioCacheListener.AudioCacheStatusListener statusListener;
    /**
     * Guarded by the map's monitor; the map itself is only ever copied, in mergeFrom.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    /**
     * The record of uri, made when it is not tracked yet. The caller holds the lock.
     */
    private CacheItem edit(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI first gets a default record (empty path, unavailable, READY, progress 0),
        // so any setter called on an unknown URI starts tracking it.
        if (item == null) items.put(uri, item = new CacheItem());
        return item;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The default record is not stored, so isTracked stays false and any change made to the
        // returned object is lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        // getItem takes the same lock again, which is allowed because Java monitors are reentrant.
        return getItem(uri).status;
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).available;
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    public synchronized void setAvailable(String uri, boolean available) {
        edit(uri).available = available;
    }

    public synchronized void setFilePath(String uri, String path) {
        edit(uri).filePath = path;
    }

    public synchronized void setProgress(String uri, int percent) {
        edit(uri).progress = percent;
    }

    /**
     * Tells statusListener of the change, outside the lock.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            edit(uri).status = status;
        }
        // Read once into a local, so a listener cleared by another thread between the check and
        // the call is never called as null.
        AudioCacheListener.AudioCacheStatusListener statusListener = this.statusListener;
        if (statusListener != null) statusListener.onStatusChanged(uri, status);
    }

    /**
     * Adds other's records to this map; where both track a URI, other's record wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> newer;
        // other's records are copied under other's lock and then put under this map's lock. The
        // two locks are never held at once, so merges running in both directions cannot deadlock.
        synchronized (other) {
            newer = new HashMap<>(other.items);
        }
        synchronized (this) {
            // putAll replaces this map's record for each URI found in both maps; for example, A at
            // READY here and QUEUED in other ends as QUEUED. The CacheItem objects themselves are
            // shared with other, not copied.
            items.putAll(newer);
        }
    }

    /**
     * The "audio" folder in the app's files folder.
     */
    public String getDirectory() {
        // Needs App to have been created, since getContext returns null before App.onCreate.
        return new File(App.getContext().getFilesDir(), "audio").getPath();
    }

    /**
     * A path in getDirectory() named after the URI's last path segment.
     */
    public String buildFilePath(String uri) {
        // Only the last segment is kept, so a URI whose path ends in /music/a.mp3 gives
        // audio/a.mp3, and two URIs ending in the same name share one file.
        return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getPath();
    }

    public static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        // The whole file is read into memory and decoded as UTF-8, the charset that writeTo uses.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        // Each key is a URI and each value an object with path, available, status and progress. A
        // missing field throws JSONException, an unknown status name throws
        // IllegalArgumentException, and in either case no map is returned.
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject record = json.getJSONObject(uri);
            // edit runs here without the lock, which is allowed because the new map is not yet
            // visible to any other thread.
            CacheItem item = map.edit(uri);
            item.filePath = record.getString("path");
            item.available = record.getBoolean("available");
            item.status = CacheItem.Status.valueOf(record.getString("status"));
            item.progress = record.getInt("progress");
        }
        return map;
    }

    public void writeTo(File file) throws IOException, JSONException {
        // The JSON is built under the lock and the file is written after the lock is released, so
        // disk work does not hold up other callers.
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("path", item.filePath)
                        .put("available", item.available)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        }
        // FileOutputStream truncates the file first, so a failure while writing leaves it partly
        // written.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
