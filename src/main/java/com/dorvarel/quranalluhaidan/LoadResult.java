/*
 * Holds one unchanging snapshot of a stream server's status; every field is final and set only in
 * the constructor.
 */
package com.dorvarel.quranalluhaidan;

/**
 * A Shoutcast server's status, as its /7.html page gives it: current listeners, stream status,
 * peak listeners, maximum listeners, unique listeners, bitrate and the title that plays.
 */
public final class LoadResult {
    /**
     * One shared all-zero instance with an empty title, handed out by empty() so that an
     * unreadable status still gives a non-null result.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the stream is on the air. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Read through getStreamName, unlike the counts, which are public fields.
     */
    private final String streamName;

    public LoadResult(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String streamName) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamName = streamName;
    }

    /** The result of a stream without a readable status. */
    public static LoadResult empty() {
        return EMPTY;
    }

    /** What the stream plays now. */
    public String getStreamName() {
        return streamName;
    }
}
