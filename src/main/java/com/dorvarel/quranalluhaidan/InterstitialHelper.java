/*
 * Adapts one AdNetwork.Interstitial to InterstitialHelperBase. initAds creates it once and starts
 * a load, and showAd refuses until it is loaded and pauses playing audio before showing. When the
 * ad closes, the listener resumes the audio, tells the base class and loads the next ad.
 */
package com.dorvarel.quranalluhaidan;

import android.app.Activity;
import android.content.Context;

import adnetwork.AdNetwork;

/**
 * The app's interstitial ads: audio that plays is paused while one shows and goes on when it is
 * closed, and the waiting action runs once it is closed or could not show.
 */
final class InterstitialHelper extends InterstitialHelperBase {

    private AdNetwork.Interstitial ad;

    private final AdNetwork.Listener listener = new AdNetwork.Listener() {
        @Override
        public void onLoaded() {
        }

        @Override
        public void onFailed() {
            InterstitialHelper.this.onFailed();
        }

        @Override
        public void onClosed() {
            resumeAudioIfPaused();
            InterstitialHelper.this.onClosed();
            // Loads the next ad at once, so a later showAd can find one ready.
            ad.load();
        }
    };

    @Override
    protected boolean initAds(Context context) {
        if (ad == null)
            ad = new AdNetwork.Interstitial(listener);
        if (!ad.isLoaded())
            ad.load();
        return true;
    }

    @Override
    protected boolean isLoaded(Activity activity) {
        return ad != null && ad.isLoaded();
    }

    @Override
    protected boolean showAd(Activity activity) {
        if (!isLoaded(activity))
            return false;
        onBeforeShow(activity);
        pauseAudioIfPlaying(activity);
        return ad.show(activity);
    }

    @Override
    protected void release() {
        // Only drops the reference; isLoaded then answers false and showAd does nothing until
        // initAds runs again.
        ad = null;
    }

    @Override
    protected InterstitialTiming getTiming() {
        return InterstitialTiming.RUN_ON_CLOSED_OR_FAILED;
    }
}
