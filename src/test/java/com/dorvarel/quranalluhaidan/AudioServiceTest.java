/*
 * Robolectric tests that bind AudioService or SoundboardService and give it a two-track playlist
 * of remote tracks. Each test drives the service with started-service intents and checks its
 * state, the STATE_CHANGED broadcasts and the foreground notification text. Playback runs on
 * ShadowMediaPlayer, so each track's length and preparation delay are registered per URI. Time
 * moves only when the main looper is idled.
 */
package com.dorvarel.quranalluhaidan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The player services, bound and started as the screens do it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.dorvarel.quranalluhaidan.audio.action.";
    private static final String EXTRA = "com.dorvarel.quranalluhaidan.extra.";
    private static final String STATE_CHANGED = "com.dorvarel.quranalluhaidan.broadcast.STATE_CHANGED";
    private final Context context = RuntimeEnvironment.getApplication();
    private AudioService service;

    /**
     * Registers a 10000 ms track with no preparation delay. Calling it again for the same index
     * replaces that entry, as the preparing test does with a 500 ms delay.
     */
    private static String track(int i) {
        String uri = "http://quranalluhaidan.example/audio/track" + i + ".mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        return uri;
    }

    /**
     * Sets the shared service field; bind idles so the connection fills it before setPlaylist.
     */
    private <T extends AudioService> T bind(Class<T> type) {
        context.bindService(new Intent(ACTION + "START", null, context, type), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((WeakServiceBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
        // The four arrays are parallel: titles One and Two, empty third entries and type remote
        // for both.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("two", "Two tracks");
        service.setPlaylist(builder.addTracks(new String[] {track(1), track(2)}, new String[] {"One", "Two"},
                new String[] {"", ""}, new String[] {"remote", "remote"}).build());
        return type.cast(service);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, Intent extras) {
        // The intent targets the bound service's class, so one helper serves both services; idling
        // runs the command before the assertions.
        Intent intent = new Intent(ACTION + action, null, context, service.getClass());
        if (extras != null)
            intent.putExtras(extras);
        context.startService(intent);
        idle();
    }

    private Intent lastState() {
        // The last STATE_CHANGED among all broadcasts seen, or null if none was sent.
        Intent last = null;
        for (Intent intent : Await.broadcasts())
            if (STATE_CHANGED.equals(intent.getAction()))
                last = intent;
        return last;
    }

    private void finishTrack() {
        // 10500 ms passes the 10000 ms length set in track(), so the current track ends and its
        // completion handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
    }

    @Test
    public void playsPausesResumesMovesOnAndStops() {
        bind(AudioService.class);
        send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", 0));

        assertEquals("Playing", lastState().getStringExtra(EXTRA + "STATE"));
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.controller.player.isPlaying());
        // The notification text is the title, then the state in parentheses.
        String text = shadowOf(service).getLastForegroundNotification().extras.getString("android.text");
        assertEquals("One (Playing)", text);

        // NEXT from the first track moves to the second and keeps playing.
        send("NEXT", null);
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        send("PAUSE", null);
        assertFalse(service.controller.player.isPlaying());
        assertEquals("Paused", lastState().getStringExtra(EXTRA + "STATE"));
        // PLAY_IF_PAUSED is sent with the paused item itself, and playback resumes.
        send("PLAY_IF_PAUSED", new Intent().putExtra(EXTRA + "AUDIO_ITEM", service.getCurrentItem()));
        assertTrue(service.controller.player.isPlaying());

        send("STOP", null);
        assertTrue(service.isStopped());
        assertEquals("Stopped", lastState().getStringExtra(EXTRA + "STATE"));
    }

    @Test
    public void aPauseWhilePreparingHoldsOnceTheTrackIsReady() {
        bind(AudioService.class);
        // Preparation now takes 500 ms, so the PAUSE below arrives while the state is still
        // Preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track(1)), new ShadowMediaPlayer.MediaInfo(10000, 500));
        send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", 0));
        assertEquals("Preparing", lastState().getStringExtra(EXTRA + "STATE"));
        send("PAUSE", null);

        // 1000 ms covers the 500 ms preparation. Once prepared, the player stays paused instead of
        // starting, and the state and notification both say Paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.controller.prepared);
        assertFalse(service.controller.player.isPlaying());
        assertEquals("Paused", lastState().getStringExtra(EXTRA + "STATE"));
        assertEquals("One (Paused)", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
    }

    @Test
    public void repeatModeDecidesWhatFollowsTheLastTrack() {
        bind(AudioService.class);
        // Starts on the last track, index 1, so every finish below tests what follows the end.
        send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", 1));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays Two.
        finishTrack();
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from Two to One.
        finishTrack();
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, One finishes into Two. Two then finishes with nothing after it, so the service
        // stops with Two still current.
        finishTrack();
        finishTrack();
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isStopped());
    }

    @Test
    public void pauseIfPlayingBroadcastsPausedWithTheItem() {
        bind(AudioService.class);
        // With nothing playing, PAUSE_IF_PLAYING sends no state broadcast at all.
        send("PAUSE_IF_PLAYING", null);
        assertEquals(null, lastState());

        send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", 0));
        send("PAUSE_IF_PLAYING", null);
        Intent paused = lastState();
        assertEquals("Paused", paused.getStringExtra(EXTRA + "STATE"));
        // The Paused broadcast carries the current AudioItem as CURRENT_ITEM.
        assertEquals("One", ((AudioItem) paused.getParcelableExtra(EXTRA + "CURRENT_ITEM")).title);
    }

    @Test
    public void soundboardRestartsItsSoundOnPlay() {
        bind(SoundboardService.class);
        String play = "com.dorvarel.quranalluhaidan.soundboard.action.PLAY";
        // The soundboard has its own action prefix; PLAY with an index plays that sound.
        context.startService(new Intent(play, null, context, SoundboardService.class).putExtra(EXTRA + "TRACK_INDEX", 0));
        idle();
        assertTrue(service.controller.player.isPlaying());

        // 3000 ms of looper time moves the player's position to 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(3000, service.getPosition());
        // Playing the same index again restarts it from 0 rather than continuing.
        context.startService(new Intent(play, null, context, SoundboardService.class).putExtra(EXTRA + "TRACK_INDEX", 0));
        idle();
        assertEquals(0, service.getPosition());
        assertTrue(service.controller.player.isPlaying());

        // An unknown action adds no broadcast, and playback goes on.
        int broadcasts = Await.broadcasts().size();
        context.startService(new Intent("com.dorvarel.quranalluhaidan.soundboard.action.UNKNOWN", null, context, SoundboardService.class));
        idle();
        assertEquals(broadcasts, Await.broadcasts().size());
        assertTrue(service.isPlaying());
    }
}
