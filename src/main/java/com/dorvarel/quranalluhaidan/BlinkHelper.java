/*
 * Carries one Runnable, fixed when the object is built, for callers to post or run.
 */
package com.dorvarel.quranalluhaidan;

/**
 * Holds the step that makes a view blink, shown and hidden in turn.
 */
final class BlinkHelper {
    final Runnable step;

    BlinkHelper(Runnable step) {
        this.step = step;
    }
}
