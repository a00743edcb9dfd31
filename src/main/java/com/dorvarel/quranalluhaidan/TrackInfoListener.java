/*
 * Callback passed to tag-reading tasks such as RemoteInfoTask.
 */
package com.dorvarel.quranalluhaidan;

/**
 * Told the tags read from a track; null when none could be read.
 */
public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
