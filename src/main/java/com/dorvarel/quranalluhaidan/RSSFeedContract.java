/*
 * Holds the provider's authority and the URIs of its channel and entry tables. The per-channel
 * entrieslist URI is built from AUTHORITY by the activities themselves.
 */
package com.dorvarel.quranalluhaidan;

import android.net.Uri;

/**
 * URIs of RSSFeedProvider.
 */
public final class RSSFeedContract {
    public static final String AUTHORITY = "com.dorvarel.quranalluhaidan.provider.RSSFeed";

    private RSSFeedContract() {}

    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class Entries {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
    }
}
