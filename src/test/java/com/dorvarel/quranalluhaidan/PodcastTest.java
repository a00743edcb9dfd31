/*
 * Exercises the Podcast5887 screen against a local feed of three episodes: the list it shows, the
 * context-menu actions on each row, the player controls and menu, the episode screen and the
 * details dialog. Each test calls start, which builds the activity and uses await until four rows
 * are bound and AudioService can be reached through HostContextImpl. Work runs on the app's
 * threads and the main looper, so every later check that depends on it goes through await, which
 * advances the looper clock and sleeps in turns. setUp serves the feed and episode 3, mounts
 * external storage and gives every media source a fixed length.
 */
package com.dorvarel.quranalluhaidan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import host.HostContextImpl;

/** The podcast list, its episode screen and its track info. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PodcastTest {
    private static final String EPISODE3 = "http://quranalluhaidan.example/audio/episode3.mp3";
    private final Context context = RuntimeEnvironment.getApplication();
    private final TestServer server = new TestServer().asProxy();
    private Podcast5887 activity;

    @Before
    public void setUp() {
        // Only episode 3's audio is served, so downloading episode 2 fails, as
        // aFailedDownloadShowsItsMessage expects.
        server.serve("/podcast/feed.xml", "application/rss+xml", TestServer.rss("Recitations", 3))
                .serve("/audio/episode3.mp3", "audio/mpeg", new byte[2048], 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 600,000 ms is ten minutes for any source, so playback lasts well beyond the three
        // seconds the episode test advances.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Runs the main looper, its clock and the app's threads until the condition holds; 20 s at most. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // Each round runs 20 ms of looper time, then sleeps 10 ms of real time so background
        // threads can progress; the final assertion fails the test if 20 s pass without the
        // condition.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Await.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void start() {
        activity = Robolectric.buildActivity(Podcast5887.class).setup().get();
        // Four rows: the three feed episodes and the Al-Fatiha track.
        await(() -> list().getChildCount() == 4 && service() != null);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static AudioService service() {
        return HostContextImpl.service(AudioService.class);
    }

    private View row(int position) {
        // Throws NullPointerException if the row at that position is not laid out, since no holder
        // is returned for it.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String status(int position) {
        return ((TextView) row(position).findViewById(R.id.status)).getText().toString();
    }

    /** Long-presses the row and chooses the entry titled by the string. */
    private void choose(int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title)))
                chosen = menu.getItem(i);
        assertNotNull(activity.getString(title), chosen);
        activity.onContextItemSelected(chosen);
    }

    @Test
    public void listsTheFeedAndLoadsItAgainWithoutFetching() {
        start();
        assertEquals("Episode 3", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Al-Fatiha", ((TextView) row(3).findViewById(R.id.title)).getText().toString());
        // refreshMenuItem is read reflectively; when it exists, its action view must not be
        // expanded.
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
        assertFalse(refresh != null && MenuItemCompat.isActionViewExpanded(refresh));
        int requests = server.requests.get();

        // Finishing and starting again must send no request to the server, so the second screen
        // gets its list without fetching the feed.
        activity.finish();
        start();
        assertEquals(requests, server.requests.get());
    }

    @Test
    public void streamsDownloadsDeletesAndControlsThePlayer() {
        start();
        // Row 1 is Episode 2; the shadow media player plays it using the length set in setUp.
        choose(1, R.string.audio_context_menu_stream);
        await(() -> service().isPlaying() && "Playing".equals(status(1)));
        assertEquals("Episode 2", service().getCurrentItem().title);

        activity.findViewById(R.id.pause).performClick();
        await(() -> service().isPaused());
        activity.findViewById(R.id.stop).performClick();
        await(() -> service().isStopped());

        choose(0, R.string.audio_context_menu_download);
        // Row 0 is Episode 3, whose audio is served, so its download completes and the row shows
        // Downloaded.
        await(() -> "Downloaded".equals(status(0)));
        choose(0, R.string.audio_context_menu_delete);
        await(() -> activity.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", status(0));
    }

    @Test
    public void aFailedDownloadShowsItsMessage() {
        start();
        choose(1, R.string.audio_context_menu_download);
        // The toast for the failed download carries the requested path.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("/audio/episode2.mp3"));
    }

    @Test
    public void menuAndButtonsFollowWhatThePlayerPlays() {
        start();
        // Gives the service a different, empty playlist; next, next, prev then leave the list's
        // own playlist at index 0, and going to the current track reports that there is none.
        service().setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.prev).performClick();
        Playlist playlist = ((PlaylistAdapter) list().getAdapter()).playlist;
        assertEquals(0, playlist.getCurrentIndex());

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // The repeat-all menu item saves ALL_TRACKS under REPEAT_MODE; each later tap on the
        // indicator moves on, from all tracks to off and then to repeating the current song.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.dorvarel.quranalluhaidan.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        TintableImageView play = (TintableImageView) activity.findViewById(R.id.play);
        // The play button is tinted with the primary color and switches to the accent color while
        // pressed.
        assertEquals(new PorterDuffColorFilter(activity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN),
                play.getColorFilter());
        play.setPressed(true);
        assertEquals(new PorterDuffColorFilter(activity.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN),
                play.getColorFilter());
        assertTrue(activity.findViewById(R.id.track_title).isFocused());

        shadowOf(activity).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreenWhichPlaysIt() {
        start();
        // Row 2 is Episode 1, since the feed is listed newest first, and its index travels to the
        // episode screen as TRACK_INDEX.
        row(2).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast5887_Episode.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("TRACK_INDEX", -1));

        Podcast5887_Episode episode = Robolectric.buildActivity(Podcast5887_Episode.class, open).setup().get();
        assertEquals("Episode 1", ((TextView) episode.findViewById(R.id.title)).getText().toString());
        assertEquals("About episode 1", ((TextView) episode.findViewById(R.id.description_text)).getText().toString());
        await(() -> service() != null);
        // Idling after the service appears lets pending main-thread work run before play is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        episode.findViewById(R.id.play).performClick();
        await(() -> service().isPlaying());
        assertEquals("http://quranalluhaidan.example/audio/episode1.mp3", service().getCurrentItem().uri);
        // Three seconds of looper time make the elapsed-time label read 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
    }

    private TextView dialogText(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Closes the info dialog that shows, as its OK button does, and asks for another one. */
    private void details(int position) {
        Dialog shown = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is closed, through its positive button, so the await
        // below sees the new dialog rather than the old one.
        if (shown != null && shown.isShowing())
            ((android.support.v7.app.AlertDialog) shown).getButton(Dialog.BUTTON_POSITIVE).performClick();
        choose(position, R.string.audio_context_menu_details);
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
    }

    @Test
    public void detailsShowStreamStatusAndFileTags() {
        start();
        // Replaces the current playlist with two stream tracks and episode 3; the broadcast below
        // makes the screen read it, and the first row's title shows once it has.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("Podcast5887/podcast_playlist_280725_137436_5887", "");
        Podcast5887_PlaylistManager.setCurrentPlaylist(builder.addTracks(
                new String[] {"http://radio.example:8000/live", "http://radio.example:8002/live", EPISODE3},
                new String[] {"Live", "Other live", "Episode 3"}, new String[] {"On the air", "Also on the air", ""},
                new String[] {"stream", "stream", "remote"}).build());
        activity.sendBroadcast(new Intent("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        await(() -> "Live".equals(((TextView) row(0).findViewById(R.id.title)).getText().toString()));

        // A comma-separated status page: the test expects 12 listeners, 10 unique, 128 kbps and
        // the title from the last field.
        server.serve("/7.html", "text/html", "<html><body>12,1,40,500,10,128,Surah Al-Baqarah</body></html>");
        details(0);
        String status = dialogText(R.id.shoutcast_text).getText().toString();
        assertTrue(status, status.contains("Status: online") && status.contains("Listeners: 12 (10 unique)")
                && status.contains("Bitrate: 128 kbps"));
        assertTrue(dialogText(R.id.title_text).getText().toString().endsWith("Surah Al-Baqarah"));

        // A page without status fields hides the stream-status text for row 1, and its title stays
        // the track's own.
        server.serve("/7.html", "text/html", "<html><body>Not a status page</body></html>");
        details(1);
        assertEquals("Other live", dialogText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
        int requests = server.requests.get();
        // Opening the same row's details again sends no further request to the server.
        details(1);
        assertEquals("Also on the air", dialogText(R.id.description_text).getText().toString());
        assertEquals(requests, server.requests.get());

        // Tags registered for episode 3's URI, with an empty header map, appear as artist, album
        // and year in its dialog.
        DataSource file = DataSource.toDataSource(EPISODE3, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muhammad Al-Luhaidan");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz Amma");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        details(2);
        assertEquals("Muhammad Al-Luhaidan", dialogText(R.id.artist_text).getText().toString());
        assertEquals("Juz Amma", dialogText(R.id.album_text).getText().toString());
        assertEquals("2024", dialogText(R.id.year_text).getText().toString());
    }
}
