package com.dorvarel.quranalluhaidan;

/**
 * What a tap on a feed entry shows.
 */
public enum ContentMode {
    /** The entry's own content, in the app's detail screen. */
    SHOW_RSS_CONTENT
}
