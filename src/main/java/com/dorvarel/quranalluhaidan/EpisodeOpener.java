/*
 * A Runnable that holds an activity and an intent and starts the intent when run, so the start can
 * be handed to code that calls it later.
 */
package com.dorvarel.quranalluhaidan;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the episode screen; run once the ad before it is done.
 */
final class EpisodeOpener implements Runnable {
    private final Activity activity;
    private final Intent intent;

    EpisodeOpener(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
