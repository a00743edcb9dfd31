/*
 * Lists the moments at which an interstitial's waiting action may run.
 */
package com.dorvarel.quranalluhaidan;

/**
 * When the action waiting behind an interstitial ad runs.
 */
public enum InterstitialTiming {
    RUN_BEFORE_SHOWING, RUN_AFTER_SHOWING, RUN_ON_CLOSED, RUN_ON_CLOSED_OR_FAILED
}
