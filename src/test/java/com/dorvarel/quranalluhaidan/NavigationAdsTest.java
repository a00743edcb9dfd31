/*
 * Checks the Rss83144 home screen: its options menu and store links, the ad slot's visibility and
 * saved state, and how AdManager.showThen runs an action with or without an ad. AdNetwork's fill
 * flag is static, so a test that turns it on relies on tearDown to turn it off again. playTrack
 * binds AudioService, gives it a one-track playlist and starts playback. The ad test can then see
 * the audio pause while the ad shows and resume once it is closed.
 */
package com.dorvarel.quranalluhaidan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adnetwork.AdNetwork;

/** Navigation, store links, ads and the ad slot. */
@RunWith(RobolectricTestRunner.class)
public class NavigationAdsTest {
    private final TestServer server = new TestServer().asProxy();
    private AudioService audio;

    @After
    public void tearDown() {
        // Static fill state could otherwise carry into later tests.
        AdNetwork.setFill(false);
        server.close();
    }

    private Rss83144 home() {
        return Robolectric.buildActivity(Rss83144.class).setup().get();
    }

    /**
     * Selects every item with the given title and returns the next started intent, which
     * Robolectric takes off its queue, so each call sees only what that selection started; with no
     * match it returns whatever is queued, possibly null.
     */
    private Intent choose(Rss83144 activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title))
                activity.onOptionsItemSelected(menu.getItem(i));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void navigationListsTheScreensAndOpensStoreLinks() {
        Rss83144 activity = home();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        assertTrue(titles.toString(), titles.containsAll(List.of("Refresh", "Rate this app", "More apps")));
        assertFalse(titles.contains("News"));
        assertFalse(new AndromoActivity.AndromoActivityHelper().isParentReachable(activity, "material"));

        // With nothing able to handle the market: URI, Rate this app falls back to the http store
        // page.
        Intent fallback = choose(activity, "Rate this app");
        assertEquals("http://play.google.com/store/apps/details?id=com.dorvarel.quranalluhaidan", fallback.getDataString());
        assertEquals(Intent.ACTION_VIEW, fallback.getAction());
        assertEquals("http://play.google.com/store/apps/developer?id=Dorvarel", choose(activity, "More apps").getDataString());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Page";
        // Registering a handler for the market: URI makes Rate this app use that URI instead of
        // the fallback.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dorvarel.quranalluhaidan")), store);
        assertEquals("market://details?id=com.dorvarel.quranalluhaidan", choose(activity, "Rate this app").getDataString());
    }

    @Test
    public void noBannerFadesTheSlotAwayAndItStaysGone() {
        Rss83144 activity = home();
        SlidingPanel slot = (SlidingPanel) activity.findViewById(R.id.contentAdLayout);
        assertEquals(View.GONE, slot.getVisibility());

        // A newly built panel that restores the saved state stays GONE too.
        SlidingPanel restored = new SlidingPanel(activity, null);
        Parcelable state = slot.onSaveInstanceState();
        restored.onRestoreInstanceState(state);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void showThenRunsTheActionAtOnceWithoutAnAd() {
        Rss83144 activity = home();
        // Idling ten minutes of looper time runs every task the activity posted within that span,
        // delayed ones included, before showThen is asked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        boolean[] ran = {false};
        AdManager.showThen(activity, () -> ran[0] = true);
        assertTrue(ran[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void shownAdPausesAudioAndRunsTheActionWhenClosed() {
        // Fill is set before the activity is built, so its ad slot comes up VISIBLE.
        AdNetwork.setFill(true);
        Rss83144 activity = home();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        playTrack(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));

        boolean[] ran = {false};
        AdManager.showThen(activity, () -> ran[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        // While the ad dialog shows, the action waits and the audio is paused; the positive button
        // closes the dialog, runs the action and resumes playback.
        assertFalse(ran[0]);
        assertTrue(audio.isPaused());

        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran[0]);
        assertTrue(audio.isPlaying());
    }

    private void playTrack(Context context) {
        String uri = "http://quranalluhaidan.example/audio/al-fatiha.mp3";
        // Registers the track as lasting 3,600,000 ms, one hour, with no preparation delay, so the
        // shadow player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        context.bindService(new Intent(context, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a WeakServiceBinder whose serviceRef yields the service itself,
                // which the ad test later queries for paused and playing.
                audio = (AudioService) ((WeakServiceBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected runs only when the main looper is idled, so without this step audio
        // would still be null below.
        shadowOf(Looper.getMainLooper()).idle();
        audio.setPlaylist(new Playlist.PlaylistExpander("one", "One").addTracks(new String[] {uri},
                new String[] {"Al-Fatiha"}, new String[] {""}, new String[] {"remote"}).build());
        context.startService(new Intent(audio.getPlayAction(), null, context, AudioService.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isPlaying());
    }
}
