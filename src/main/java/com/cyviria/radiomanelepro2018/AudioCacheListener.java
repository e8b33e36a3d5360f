/*
 * Declares the callback through which an AudioCacheMap reports each status set on a track, with
 * the track's URI.
 */
package com.cyviria.radiomanelepro2018;

/**
 * Implemented by the audio cache service. Its nested listener hears each status change of a
 * track in the cache.
 */
public interface AudioCacheListener {
    interface AudioCacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
