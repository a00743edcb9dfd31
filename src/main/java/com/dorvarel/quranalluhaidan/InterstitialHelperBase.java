/*
 * Pairs interstitial ads with two side jobs: pausing and later resuming audio playback, and
 * running an action the caller supplies. The static part works through AudioService intents.
 * pauseAudioIfPlaying registers a receiver and sends PAUSE_IF_PLAYING, the receiver keeps the item
 * carried by the next Paused broadcast, and resumeAudioIfPaused sends that item back with
 * PLAY_IF_PAUSED, so pause must come before resume. The instance part stores the action in
 * showInterstitial and runs it before showing, after showing, on close or on failure, as getTiming
 * decides, calling AdHelper.onInterstitialEvent at each point. Subclasses supply the ad calls and
 * report back through onClosed and onFailed.
 */
package com.dorvarel.quranalluhaidan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    /**
     * Held from showInterstitial until it runs; runPendingAction nulls it, so one call to
     * showInterstitial runs it at most once.
     */
    private Runnable pendingAction;
	/**
	 * Static, so it is shared by every caller; null means no receiver is registered, and the
	 * register and unregister methods rely on this.
	 */
	private static AudioServiceReceiver stateReceiver;
    /**
     * Set from the startService result; resumeAudioIfPaused does nothing unless it is true.
     */
    private static boolean serviceExists;
    /**
     * Context saved by the pause call for the later resume call; cleared after resuming, or at
     * once if the service could not be started.
     */
    private static Context appContext;

	/**
	 * True between the pause request and the first Paused broadcast; the receiver keeps an item
	 * only while this is set.
	 */
	static boolean awaitingItem;
	static AudioItem pendingItem;

	/**
	 * Pauses audio if it is playing and waits for the paused item so that
	 * it can be resumed later.
	 */
	protected static void pauseAudioIfPlaying(Context context) {
		Intent actionIntent;

		appContext = context;
		
		// The receiver is registered before the request is sent so that the Paused broadcast the
		// request causes can still be caught.
		registerStateReceiver(context);
		
		awaitingItem = true;
		
		actionIntent = new Intent("com.dorvarel.quranalluhaidan.audio.action.PAUSE_IF_PLAYING", null,
		    context, AudioService.class);
		// startService returns null when the service cannot be found, and then the state set above
		// is rolled back.
		serviceExists = (context.startService(actionIntent) != null);

		if (!serviceExists) {
			appContext = null;
			awaitingItem = false;
			unregisterStateReceiver(context);
		}
	}

	static void registerStateReceiver(Context context) {
		IntentFilter filter;
		
		if (stateReceiver == null) {
			filter = new IntentFilter("com.dorvarel.quranalluhaidan.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter);
		}
	}
	
	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			stateReceiver = null;
		}
	}

	/**
	 * Acts only after a pause call that reached the service. The receiver is unregistered first,
	 * so no later broadcast can replace pendingItem. If no item arrived (nothing was playing),
	 * only the waiting flag is cleared. appContext is cleared in every case, so a second call does
	 * nothing.
	 */
	protected static void resumeAudioIfPaused() {
		Context context;
		Intent actionIntent;
		
		context = appContext;
		if ( (context != null) && serviceExists) {
			unregisterStateReceiver(context);

			if (pendingItem != null) {
				actionIntent = new Intent(
				    "com.dorvarel.quranalluhaidan.audio.action.PLAY_IF_PAUSED", null, context,
				        AudioService.class);
				actionIntent.putExtra("com.dorvarel.quranalluhaidan.extra.AUDIO_ITEM", pendingItem);
				context.startService(actionIntent);
				pendingItem = null;
			} else {
				awaitingItem = false;
			}
		}		
		appContext = null;
	}

    /**
     * Maps the STATE extra to a PlaybackState by name and handles only Paused, and only while
     * awaitingItem is set, so only the first Paused state after a pause request is kept.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String stateString;
	
			if (intent != null) {
				if ("com.dorvarel.quranalluhaidan.broadcast.STATE_CHANGED".equals(intent.getAction())) {	
					stateString = intent.getStringExtra("com.dorvarel.quranalluhaidan.extra.STATE");
			
					switch (AudioService.PlaybackState.valueOf(stateString)) {			
					case Paused:
						if (awaitingItem) {
							pendingItem = intent.getParcelableExtra(
							    "com.dorvarel.quranalluhaidan.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
						break;
	
					}
				}
			}
		}
	}

    protected abstract boolean initAds(Context context);

    protected abstract boolean isLoaded(Activity activity);
    
    boolean ready = true;

    protected abstract boolean showAd(Activity activity);

    protected abstract void release();

    /**
     * Example: with RUN_ON_CLOSED and showAd returning true, the action waits for onClosed. If
     * showAd returns false, the action runs here whatever the timing; with RUN_BEFORE_SHOWING it
     * has already run and been nulled, so only the event call repeats.
     */
    public final boolean showInterstitial(Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;

        //Run pending action before showing the ad if timing = RUN_BEFORE_SHOWING
        if (getTiming() == InterstitialTiming.RUN_BEFORE_SHOWING) {
            runPendingAction();

            AdHelper.onInterstitialEvent();
        }

        boolean adShown = showAd(activity);

        // Run pending action after showing the ad if timing == RUN_AFTER_SHOWING or the ad isn't shown
        if (!adShown
                || (getTiming() == InterstitialTiming.RUN_AFTER_SHOWING)) {
            runPendingAction();

            AdHelper.onInterstitialEvent();
        }

        return adShown;
    }

    // Calls Runnable if it is not null and then sets it to null
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    // Called when the ad is closed
    protected final void onClosed() {
        if ((getTiming() == InterstitialTiming.RUN_ON_CLOSED)
                || (getTiming() == InterstitialTiming.RUN_ON_CLOSED_OR_FAILED)) {

            runPendingAction();
        }

        AdHelper.onInterstitialEvent();
    }

    // Hook for subclasses; does nothing by default
    protected void onBeforeShow(Activity activity) {}
    
    /**
     * With RUN_ON_CLOSED, a failure runs nothing, and the action stays stored until the next
     * showInterstitial replaces it.
     */
    protected final void onFailed() {
        if (getTiming() == InterstitialTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }

        AdHelper.onInterstitialEvent();
    }

    protected abstract InterstitialTiming getTiming();
}
