/*
 * Robolectric tests for the Radio84656 activity. They cover its two station rows, playback in
 * AudioService started by a row click, the stop button, and surviving recreation while playing.
 * They also cover Radio84656_PlaylistManager, whose current playlist the list follows after a
 * PLAYLIST_LOADED broadcast. The Details context item fetches a status page from TestServer,
 * acting as the HTTP proxy, into a dialog. start sets controller and radio, which every helper
 * reads, so it must run first. tearDown closes the server, which also clears the proxy properties.
 */
package com.dorvarel.quranalluhaidan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import host.HostContextImpl;

/** The radio's stations, their status and its playlist manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RadioTest {
    /**
     * asProxy makes the app's HTTP status lookups reach this server; the server is closed after
     * every test.
     */
    private final TestServer server = new TestServer().asProxy();
    private ActivityController<Radio84656> controller;
    private Radio84656 radio;

    @After
    public void tearDown() {
        server.close();
    }

    private void start() {
        // Every media source reports a duration of 600000 ms and no preparation delay, so the
        // shadow player can prepare the station URLs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        controller = Robolectric.buildActivity(Radio84656.class).setup();
        radio = controller.get();
        // The list and the service come up after setup returns, so this waits for both station
        // rows and a reachable AudioService before any test step.
        PodcastTest.await(() -> list().getChildCount() == 2 && service() != null);
    }

    private RecyclerView list() {
        return (RecyclerView) radio.findViewById(R.id.recycler);
    }

    private static AudioService service() {
        // May be null until the service exists, which start waits for.
        return HostContextImpl.service(AudioService.class);
    }

    private String title(int row) {
        return ((TextView) list().getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    /**
     * Builds the row's context menu directly and takes its last item, which must be the Details
     * entry, then hands it to the activity as a real selection would.
     */
    private void details(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        list().getChildAt(row).createContextMenu(menu);
        MenuItem details = menu.getItem(menu.size() - 1);
        assertEquals(radio.getString(R.string.audio_context_menu_details), details.getTitle().toString());
        radio.onContextItemSelected(details);
    }

    @Test
    public void stationsPlayAndStopAndFollowTheManager() {
        start();
        assertEquals("Quran Radio", title(0));
        assertEquals("Tafsir Radio", title(1));
        assertTrue(Radio84656_PlaylistManager.getCurrentPlaylist().getItem(1).type.isStream());

        list().getChildAt(1).performClick();
        PodcastTest.await(() -> service().isPlaying());
        // A click on row 1 makes the service play the Tafsir station's stream URL.
        assertEquals("http://tafsir.quranalluhaidan.example:8000/tafsir", service().getCurrentItem().uri);
        assertTrue(radio.findViewById(R.id.stop).isEnabled());
        radio.findViewById(R.id.stop).performClick();
        PodcastTest.await(() -> service().isStopped());

        // finish followed by start builds a new activity; the manager must still report FRESH.
        radio.finish();
        start();
        assertEquals(PlaylistStatus.FRESH, Radio84656_PlaylistManager.getStatus(radio));
        // Swaps in a one-track stream playlist; only the PLAYLIST_LOADED broadcast makes the
        // activity rebuild its list, down to one row.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("Radio84656/radio_playlist", "Radio");
        Radio84656_PlaylistManager.setCurrentPlaylist(other.addTracks(new String[] {"http://other.example/live"},
                new String[] {"Other station"}, new String[] {""}, new String[] {"stream"}).build());
        radio.sendBroadcast(new Intent("com.dorvarel.quranalluhaidan.Radio84656.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        PodcastTest.await(() -> list().getChildCount() == 1 && title(0).equals("Other station"));
    }

    @Test
    public void recreatedWhileAStationPlaysItShowsAndStopsIt() {
        start();
        list().getChildAt(0).performClick();
        PodcastTest.await(() -> service().isPlaying());

        // The service keeps playing across recreate, so the new activity must show row 0 as
        // Playing, put its title in the track view and re-enable stop.
        radio = controller.recreate().get();
        PodcastTest.await(() -> list().getChildCount() == 2 && radio.findViewById(R.id.stop).isEnabled());
        assertEquals("Playing", ((TextView) list().getChildAt(0).findViewById(R.id.status)).getText().toString());
        assertEquals("Quran Radio", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
        radio.findViewById(R.id.stop).performClick();
        PodcastTest.await(() -> service().isStopped());
    }

    @Test
    public void detailsShowTheStatusOrTheErrorThenTheTitleOnly() {
        start();
        // The dialog shows the first value as listeners, the fifth as unique listeners and the
        // sixth as bitrate, as the assertions below trace: 37, 31 and 128.
        server.serve("/7.html", "text/html", "<html><body>37,1,120,500,31,128,Surah Al-Kahf</body></html>");
        details(0);
        PodcastTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains("Status: online") && status.contains("Listeners: 37 (31 unique)")
                && status.contains("Bitrate: 128 kbps"));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

        // A body without the comma list makes the lookup fail, which shows the
        // unable_to_get_track_info toast.
        server.serve("/7.html", "text/html", "<html><body>Server busy</body></html>");
        details(1);
        PodcastTest.await(() -> radio.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        // After a failure, the next Details request for the same station shows title and
        // description with the status hidden, and the request count proves no new fetch was made.
        int requests = server.requests.get();
        details(1);
        PodcastTest.await(() -> radio.showingTrackInfo);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
        assertEquals("Tafsir Radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Lessons of tafsir", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(requests, server.requests.get());
    }
}
