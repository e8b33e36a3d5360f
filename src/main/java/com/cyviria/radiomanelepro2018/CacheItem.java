/*
 * Holds one track's mutable record, whose fields AudioCacheMap reads and writes directly under its
 * lock, and names the statuses a track can take.
 */
package com.cyviria.radiomanelepro2018;

/**
 * A track's record in the audio cache: the path of its file, whether that file is available, its
 * status and its download progress.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public boolean available;
    public Status status = Status.READY;
    public int progress;

    /**
     * The record of a track that is not tracked: no file, not available, READY.
     */
    public static CacheItem empty() {
        // Returns a new object on each call, so a caller who changes it cannot alter the default
        // another caller sees.
        return new CacheItem();
    }
}
