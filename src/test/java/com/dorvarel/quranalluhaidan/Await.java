/*
 * Polls Robolectric's record of sent broadcasts from test code while the app's background threads
 * keep adding to it. broadcast idles the main looper, takes a snapshot through broadcasts and
 * retries every 20 ms for up to 10 s. sent checks a single snapshot and does not wait, so callers
 * that assert a broadcast is absent must first give the workers time.
 */
package com.dorvarel.quranalluhaidan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/** Waits, running the main looper, for what the app's background threads send. */
final class Await {
    /**
     * Copies the recorded intents and retries whenever a worker appends during the copy; callers
     * can then iterate the copy without further conflict.
     */
    static List<Intent> broadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            try {
                return new ArrayList<>(shadowOf(app).getBroadcastIntents());
            } catch (ConcurrentModificationException e) {
                // a worker thread sent one meanwhile
            }
        }
    }

    static Intent broadcast(String action) {
        return broadcast(action, 0);
    }

    /** The broadcast of the action after the first {@code skip} of them. */
    static Intent broadcast(String action, int skip) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            int seen = 0;
            for (Intent intent : broadcasts()) {
                // The post-increment compares before counting: with skip 1, the first match checks
                // 0 and the second checks 1 and is returned.
                if (action.equals(intent.getAction()) && seen++ == skip)
                    return intent;
            }
            if (System.currentTimeMillis() > end)
                fail("no broadcast " + action);
            sleep(20);
        }
    }

    static boolean sent(String action) {
        for (Intent intent : broadcasts())
            if (action.equals(intent.getAction()))
                return true;
        return false;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
