/*
 * An AudioService for short soundboard clips. It turns intents into playback calls by their action
 * string, shows a notification once a clip is prepared, and requests music audio focus. Playing
 * while a clip already plays first seeks back to the start, then runs the inherited play path.
 * Every session callback is empty, so apart from onBind this subclass acts only in onPrepared,
 * onStartCommand, updateAudioFocus and play.
 */
package com.dorvarel.quranalluhaidan;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    final int getPlaybackType() {
        return 1;
    }

    @Override
    final int getPlaybackMode() {
        return 2;
    }

    @Override
    protected final void onSessionStart() {}

    @Override
    protected final void onSessionPause() {}

    @Override
    protected final void onSessionStop() {}

    @Override
    protected final void onSourceChanged(String title) {}

    @Override
    protected final void onPlaybackComplete() {}

    @Override
    protected final void onTimeUpdate(String title, long time) {}

    @Override
    public final String getPlayAction() {
        // These strings must match the ones compared in onStartCommand, or an intent built from
        // them is ignored.
        return "com.dorvarel.quranalluhaidan.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.dorvarel.quranalluhaidan.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.dorvarel.quranalluhaidan.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.dorvarel.quranalluhaidan.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.dorvarel.quranalluhaidan.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new WeakServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setPlaybackState(PlaybackState.Playing);
        // Example: a clip titled Intro gives the text Intro followed by the playing string in
        // parentheses.
        String text = getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
        updateNotification(text);
        refreshState();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        String action = intent.getAction();
        // Only the first matching action runs; an unknown or null action does nothing. The URL,
        // PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions have no getter here.
        if ("com.dorvarel.quranalluhaidan.soundboard.action.PLAY".equals(action))
            play(intent);
        else if ("com.dorvarel.quranalluhaidan.soundboard.action.PAUSE".equals(action))
            pause(true);
        else if ("com.dorvarel.quranalluhaidan.soundboard.action.SKIP".equals(action))
            skip();
        else if ("com.dorvarel.quranalluhaidan.soundboard.action.STOP".equals(action))
            stop();
        else if ("com.dorvarel.quranalluhaidan.soundboard.action.REWIND".equals(action))
            rewind();
        else if ("com.dorvarel.quranalluhaidan.soundboard.action.URL".equals(action))
            loadUrl(intent);
        else if ("com.dorvarel.quranalluhaidan.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            pauseIfPlaying();
        else if ("com.dorvarel.quranalluhaidan.soundboard.action.PLAY_IF_PAUSED".equals(action))
            playIfPaused(intent);
        // Returned for every action, so the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    final void updateAudioFocus() {
        // focusState changes only when the request succeeds, so a refused request is tried again
        // on the next call.
        if (focusState != FocusState.Focused && focusHelper != null &&
                focusHelper.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Focused;
    }

    @Override
    final void play(Intent intent) {
        // for the soundboard audio, replay from the beginning if already playing
        if (playbackState == PlaybackState.Playing && controller != null &&
                controller.supports(PlayerCommandType.SEEK_TO))
            controller.seekTo(0);
        super.play(intent);
    }
}
