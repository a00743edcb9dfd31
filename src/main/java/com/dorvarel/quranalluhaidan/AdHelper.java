/*
 * Limits interstitials to one per minute using one shared timestamp. onInterstitialEvent records
 * each show, close or failure. isInterstitialDue always allows the first ad, then allows another
 * only once 60000 ms of elapsed realtime have passed since the last event.
 */
package com.dorvarel.quranalluhaidan;

import android.os.SystemClock;

/**
 * Keeps the time of the last interstitial event, so that ads come at most once a minute.
 */
final class AdHelper {

    static final long MIN_INTERVAL_MILLIS = 60000L;

    private static long lastEvent;
    private static int events;

    private AdHelper() {}

    /** An interstitial was shown, closed or failed. */
    static synchronized void onInterstitialEvent() {
        lastEvent = SystemClock.elapsedRealtime();
        events++;
    }

    static synchronized boolean isInterstitialDue() {
        return events == 0 || SystemClock.elapsedRealtime() - lastEvent >= MIN_INTERVAL_MILLIS;
    }
}
