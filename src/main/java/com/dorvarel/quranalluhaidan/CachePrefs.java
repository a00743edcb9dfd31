/*
 * Static reads of the cache settings: isMounted checks the external storage state, and the two
 * queue flags come from the default shared preferences of the saved application context.
 */
package com.dorvarel.quranalluhaidan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * Settings of the downloads cache: whether storage can be used, and the two queue settings of the
 * podcast preferences. AudioCacheService hands in the context when it is created; until then the
 * settings keep their defaults.
 */
final class CachePrefs {

    /** Keep downloaded episodes; when off, their marks are dropped on the next check. */
    static final String KEY_QUEUE = "keep_downloads";
    /** Put downloads that were queued and never finished back in the queue. */
    static final String KEY_AUTO_QUEUE = "resume_downloads";

    /**
     * Volatile so that a context set by init on one thread is seen by readers on other threads; it
     * stays null until init runs.
     */
    private static volatile Context context;

    private CachePrefs() {}

    static void init(Context c) {
        // The application context is kept rather than the caller's, so an activity or service
        // passed in is not held after it ends.
        context = c.getApplicationContext();
    }

    static boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isQueueEnabled() {
        return flag(KEY_QUEUE, true);
    }

    static boolean isAutoQueueEnabled() {
        return flag(KEY_AUTO_QUEUE, false);
    }

    private static boolean flag(String key, boolean defaultValue) {
        Context c = context;
        // Before init has run, the default comes back without storage being read, so callers get
        // true for keeping downloads and false for resuming them.
        if (c == null)
            return defaultValue;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        return preferences.getBoolean(key, defaultValue);
    }
}
