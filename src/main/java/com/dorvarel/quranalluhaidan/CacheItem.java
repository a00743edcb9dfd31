/*
 * A mutable record of one cached file, whose public fields a CacheStore fills in and reads. A new
 * item starts with an empty path, is not downloaded, has status NONE and keeps no playback
 * position.
 */
package com.dorvarel.quranalluhaidan;

/**
 * What the downloads cache knows of one remote file: where its copy is, whether that copy is
 * complete, what is happening to it and the playback position kept for it.
 */
public final class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String path = "";
    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    /** Playback position in milliseconds; -1 when none is kept. */
    public int progress = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
