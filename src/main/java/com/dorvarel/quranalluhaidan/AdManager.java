/*
 * Drives every screen's ads from static state. loadBanner appends a banner to the screen's slot
 * and makes sure the one shared InterstitialHelper exists. showThen puts that interstitial in
 * front of an action, using AdHelper for the once-a-minute limit. resume asks the helper to load
 * again. The helper is created on first use and kept for the whole process, so all screens share
 * the same one.
 */
package com.dorvarel.quranalluhaidan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import adnetwork.AdNetwork;

/**
 * The screens' ads: a banner in the contentAdLayout slot, which fades away when there is none,
 * and an interstitial before some actions, at most once a minute.
 */
final class AdManager {

    private static InterstitialHelper interstitial;

    private AdManager() {}

    /** The interstitial, loading an ad when it has none. */
    private static InterstitialHelper interstitial(Activity activity) {
        if (interstitial == null)
            interstitial = new InterstitialHelper();
        // initAds runs on every access, not only when the helper is first created.
        interstitial.initAds(activity);
        return interstitial;
    }

    /** Fills the slot with a banner, and has an interstitial ready for the screen's actions. */
    static void loadBanner(Activity activity, final LinearLayout slot) {
        interstitial(activity);
        if (slot == null)
            return;
        slot.addView(new AdNetwork.Banner(activity));
        ((AdNetwork.Banner) slot.getChildAt(slot.getChildCount() - 1)).load(new AdNetwork.Listener() {
            @Override
            public void onLoaded() {
                slot.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailed() {
                if (slot instanceof SlidingPanel)
                    ((SlidingPanel) slot).hide();
                else
                    slot.setVisibility(View.GONE);
            }

            @Override
            public void onClosed() {
            }
        });
    }

    /** Runs the action, after an interstitial when one is due and ready. */
    static void showThen(Activity activity, Runnable action) {
        // The action always runs. It runs at once when no ad is ready or less than a minute has
        // passed; otherwise it is passed to showInterstitial.
        if (interstitial(activity).ready && AdHelper.isInterstitialDue())
            interstitial.showInterstitial(activity, action);
        else
            action.run();
    }

    /** Back on a screen: an interstitial used up meanwhile is loaded again. */
    static void resume() {
        // Passes null for the activity, and does nothing until loadBanner or showThen has created
        // the helper.
        if (interstitial != null)
            interstitial.initAds(null);
    }
}
