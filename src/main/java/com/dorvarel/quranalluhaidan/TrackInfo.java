/*
 * Immutable holder of three tags; null arguments become "", so readers need no null checks.
 */
package com.dorvarel.quranalluhaidan;

/**
 * The tags of an audio file; a missing tag is "".
 */
public final class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = (artist != null) ? artist : "";
        this.album = (album != null) ? album : "";
        this.year = (year != null) ? year : "";
    }
}
