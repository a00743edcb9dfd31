/*
 * Constants for reaching FeedProvider: its authority and one URI per table. Appending a row id to
 * either URI, as ContentUris does, gives the URI of a single row, which the provider matches as
 * feeds/# or videos/#.
 */
package com.dorvarel.quranalluhaidan;

import android.net.Uri;

/**
 * URIs of FeedProvider: the video feeds (title, link, last_update) and their videos (channel_id,
 * video_id, title, description, pubdate, thumb, last_update).
 */
public final class FeedContract {
    public static final String AUTHORITY = "com.dorvarel.quranalluhaidan.provider.Feed";

    private FeedContract() {}

    public static final class FeedTable {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/feeds");
    }

    public static final class VideoTable {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");
    }
}
