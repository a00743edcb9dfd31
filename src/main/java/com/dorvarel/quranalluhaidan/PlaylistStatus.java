/*
 * Lists each stage of loading, expanding and saving a playlist with its outcomes, plus UNKNOWN.
 */
package com.dorvarel.quranalluhaidan;

/**
 * Where a playlist manager stands with the playlist; persisted under "STATUS".
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
