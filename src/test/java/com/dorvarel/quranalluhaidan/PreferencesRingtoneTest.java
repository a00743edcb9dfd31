/*
 * Robolectric tests for two pieces of the podcast settings. The first checks that the play_mode
 * list on the PodcastPreferences screen drives PodcastPreferences.getPlayMode. The second starts
 * SetRingtoneService with an intent of prefixed extras and checks the result. For a remote item
 * with a cached download, the service copies it into the public Ringtones folder, adds a media row
 * flagged as a ringtone, makes it the default and broadcasts its URI. For a stream it broadcasts
 * an error instead.
 */
package com.dorvarel.quranalluhaidan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import host.MediaStoreStandIn;

/** The podcast preferences and setting an episode as the ringtone. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesRingtoneTest {
    /**
     * Every extra name and broadcast action exchanged with the service is this prefix plus a
     * suffix, so renaming one in the service means renaming it here.
     */
    private static final String PREFIX = "com.dorvarel.quranalluhaidan.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @SuppressWarnings("deprecation")
    public void playModeIsWhatThePreferencesScreenSets() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListPreference playMode = (ListPreference) screen.findPreference("play_mode");
        // With nothing stored yet, the mode reads as STREAM; setValue persists the choice, so the
        // static getter returns DOWNLOAD straight after.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(context));
        playMode.setValue("DOWNLOAD");
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(context));
    }

    /**
     * The folder extra is an empty string and the type is TYPE_RINGTONE; only the item differs
     * between the two uses.
     */
    private Intent setRingtone(AudioItem item) {
        return new Intent(context, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "").putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void downloadedEpisodeBecomesTheRingtoneAndAStreamCannot() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreStandIn store = MediaStoreStandIn.register();
        String uri = "http://quranalluhaidan.example/audio/episode1.mp3";
        // The file sits where AudioCacheMap.EMPTY maps the remote URI, which is where the service
        // finds the downloaded copy; the three bytes let the saved ringtone be compared byte for
        // byte.
        File copy = new File(AudioCacheMap.EMPTY.createPath(uri));
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), new byte[] {1, 2, 3});

        context.startService(setRingtone(new AudioItem(uri, "Episode 1", "", AudioItem.Type.REMOTE)));
        // Blocks until RINGTONE_SET arrives; its URI extra names the new media row and must equal
        // the system default ringtone.
        Uri ringtone = Uri.parse(Await.broadcast(PREFIX + "RINGTONE_SET").getStringExtra(PREFIX + "URI"));
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        ContentValues row = store.row(ringtone);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        File saved = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), saved.getParentFile());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(saved.toPath()));

        // A STREAM item has no cached file, so the service answers on ERROR with the
        // unable_to_set_ringtone text instead of RINGTONE_SET.
        context.startService(setRingtone(new AudioItem("http://radio.example:8000/live", "Live", "", AudioItem.Type.STREAM)));
        assertEquals(context.getString(R.string.unable_to_set_ringtone),
                Await.broadcast(PREFIX + "ERROR").getStringExtra(PREFIX + "ERROR_MESSAGE"));
    }
}
