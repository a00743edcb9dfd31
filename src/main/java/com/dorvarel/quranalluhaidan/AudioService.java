/*
 * Foreground playback service with one MediaPlayer at a time, held in a PlayerController.
 * playbackState is the source of truth: each handler sets the state first, then calls
 * refreshState, which starts or pauses a prepared player to match and broadcasts STATE_CHANGED.
 * playCurrent builds a new player for the playlist's current item and prepares it asynchronously.
 * onPrepared applies any pending seek and chooses between Playing and Paused. Tracks change
 * through play intents, skip, previous, or the playlist's moveToNext after completion. Losing
 * audio focus pauses playback and regaining it resumes. While playing, a one-second handler loop
 * broadcasts the position.
 */
package com.dorvarel.quranalluhaidan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind it (action START) to hand it their
 * playlist and start it with the actions of getPlayAction() and the others; it answers with
 * STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts
 * and shows what plays in a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NoFocus, Focused }

    enum PlayerCommandType { SEEK_TO }

    static final String ACTION = "com.dorvarel.quranalluhaidan.audio.action.";
    static final String EXTRA = "com.dorvarel.quranalluhaidan.extra.";
    static final String BROADCAST = "com.dorvarel.quranalluhaidan.broadcast.";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio";

    /** The screen kind that plays; sent back as PLAYER_TYPE in the state broadcasts. */
    public int playerType;

    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusHelper;
    PlayerController controller;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * When false, a newly prepared track stays Paused instead of starting.
     */
    private boolean autoStart = true;
    /**
     * Set by setDataSource: true only when a remote or stream item plays from its address rather
     * than from a downloaded copy.
     */
    private boolean streaming;
    /**
     * True only when the last pause came from a focus loss; regaining focus resumes playback only
     * in that case.
     */
    private boolean pausedByFocusLoss;
    /**
     * Milliseconds asked for by the last play intent, -1 for none. play applies it at once to a
     * track that is already prepared; otherwise onPrepared applies it.
     */
    private int pendingSeek = -1;
    /**
     * The last text broadcast; setNowPlayingText compares against it so the same text is not sent
     * twice.
     */
    private String nowPlayingText = "";
    private final Handler handler = new Handler();

    /**
     * Reschedules itself each second while the state is Playing, and stops at the first run that
     * finds any other state.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                onTimeUpdate(getCurrentTitle(), getPosition());
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /** The MediaPlayer of the current track, and what it can be asked to do. */
    static final class PlayerController {
        final MediaPlayer player;
        private final boolean seekable;
        /**
         * Set by the prepared listener. Until then supports() refuses seeks and refreshState
         * leaves the player alone, because MediaPlayer cannot start or seek before it is prepared.
         */
        boolean prepared;

        PlayerController(MediaPlayer player, boolean seekable) {
            this.player = player;
            this.seekable = seekable;
        }

        boolean supports(PlayerCommandType command) {
            // A seek needs a non-stream item and a prepared player; playCurrent builds stream
            // controllers as unseekable.
            return command == PlayerCommandType.SEEK_TO && seekable && prepared;
        }

        void seekTo(int position) {
            player.seekTo(position);
        }
    }

    /** Asks for audio focus and hands its changes to the service. */
    final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
            focusState = FocusState.NoFocus;
        }

        @Override
        public void onAudioFocusChange(int change) {
            // Regaining focus resumes only a pause caused by a focus loss, never one the user
            // asked for. A "can duck" loss is ignored. Any other loss, transient or permanent,
            // pauses with byUser false.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (pausedByFocusLoss && isPaused())
                    resume();
            } else if (change != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                focusState = FocusState.NoFocus;
                if (isPlaying())
                    pause(false);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper();
        nowPlayingText = getString(R.string.no_track);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new WeakServiceBinder around this service, through which bound
        // screens call setPlaylist and the other public methods.
        return new WeakServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        focusHelper.abandonFocus();
        stopForeground(true);
        super.onDestroy();
    }

    /** The audio usage the player declares (AudioAttributes.USAGE_*). */
    int getPlaybackType() {
        return AudioAttributes.USAGE_MEDIA;
    }

    /** The kind of content the player declares (AudioAttributes.CONTENT_TYPE_*): recitation. */
    int getPlaybackMode() {
        return AudioAttributes.CONTENT_TYPE_SPEECH;
    }

    /** Playback began or went on after a pause: the position is reported every second. */
    protected void onSessionStart() {
        // Removing first means repeated starts never leave two position loops running.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    protected void onSessionPause() {
        handler.removeCallbacks(positionUpdater);
        // Sends one last POSITION_CHANGED so screens show where the pause happened.
        onTimeUpdate(getCurrentTitle(), getPosition());
    }

    protected void onSessionStop() {
        handler.removeCallbacks(positionUpdater);
    }

    protected void onSourceChanged(String title) {
        Intent intent = broadcast("TRACK_CHANGED");
        // TRACK_INDEX is -1 when no playlist is set.
        intent.putExtra(EXTRA + "TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : -1);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    /** The track ended: the playlist's repeat and shuffle modes say what plays next. */
    protected void onPlaybackComplete() {
        // When moveToNext returns false nothing plays next and the state stays Stopped;
        // onCompletion then drops the foreground notification.
        if (playlist != null && playlist.moveToNext(Playlist.ChangeReason.COMPLETED))
            playCurrent();
    }

    protected void onTimeUpdate(String title, long time) {
        // The position is narrowed to int milliseconds; it is -1 while no player is prepared.
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", (int) time));
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from restarting the service after it is killed. A null
        // intent is ignored.
        if (intent == null)
            return START_NOT_STICKY;
        String action = intent.getAction();
        // SKIP and NEXT do the same thing; unknown actions are ignored.
        if (getPlayAction().equals(action))
            play(intent);
        else if (getPauseAction().equals(action))
            pause(true);
        else if (getStopAction().equals(action))
            stop();
        else if (getSkipAction().equals(action) || getNextAction().equals(action))
            skip();
        else if (getPreviousAction().equals(action))
            previous();
        else if (getRewindAction().equals(action))
            rewind();
        else if ((ACTION + "URL").equals(action))
            loadUrl(intent);
        else if ((ACTION + "PAUSE_IF_PLAYING").equals(action))
            pauseIfPlaying();
        else if ((ACTION + "PLAY_IF_PAUSED").equals(action))
            playIfPaused(intent);
        return START_NOT_STICKY;
    }

    /**
     * Plays the TRACK_INDEX track of the playlist, from SEEK_TO when given. The track already
     * loaded goes on where it is; without an index the current track, or the first, plays.
     */
    void play(Intent intent) {
        // PLAYER_TYPE keeps its old value when the extra is absent. SEEK_TO is reset on every
        // play, to -1 when the extra is absent.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        pendingSeek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        // A missing or out-of-range index falls back to the current index, or to 0 when the
        // playlist has none: -1 becomes 0.
        if (!playlist.isValidIndex(index))
            index = Math.max(playlist.getCurrentIndex(), 0);
        // Same index, same item and a live controller: no new player is built. A seek asked for
        // while the track is still preparing stays in pendingSeek for onPrepared. A Paused or
        // Stopped track resumes; a Preparing one is left for onPrepared to start.
        if (controller != null && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (pendingSeek >= 0 && controller.supports(PlayerCommandType.SEEK_TO))
                controller.seekTo(pendingSeek);
            if (!isPlaying() && playbackState != PlaybackState.Preparing)
                resume();
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        // The old player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer preparedPlayer) {
                // prepared is set before the service's onPrepared runs, so the seek check in
                // onPrepared can pass.
                controller.prepared = true;
                AudioService.this.onPrepared(preparedPlayer);
            }
        });
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // AudioAttributes exist from API 21; older versions take only a stream type.
        if (Build.VERSION.SDK_INT >= 21)
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(getPlaybackType())
                    .setContentType(getPlaybackMode()).build());
        else
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Live streams get an unseekable controller.
        controller = new PlayerController(player, !currentItem.type.isStream());
        // The new title and TRACK_CHANGED go out before loading, so screens see the new track even
        // when loading fails.
        setNowPlayingText(currentItem.title);
        onSourceChanged(currentItem.title);
        try {
            setDataSource(player, currentItem);
            // The focus result is recorded but does not block playback: a refused request only
            // leaves focusState at NoFocus.
            updateAudioFocus();
            setPlaybackState(PlaybackState.Preparing);
            refreshState();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    /** An asset, the downloaded copy of a remote file, or else the network address. */
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            // Asset URIs are relative to the playlist's folder when it has one: folder "audio" and
            // uri "001.mp3" open "audio/001.mp3".
            String folder = (playlist.folder != null) ? playlist.folder : "";
            AssetFileDescriptor fd = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // MediaPlayer no longer needs the descriptor once setDataSource has returned.
            fd.close();
            return;
        }
        // Remote and stream items first look for a downloaded copy at the path AudioCacheMap
        // derives from their address. EMPTY serves only to compute that path, which does not
        // depend on any map contents.
        File copy = item.isRemote() ? new File(AudioCacheMap.EMPTY.createPath(item.uri)) : null;
        if (copy != null && copy.exists()) {
            player.setDataSource(copy.getPath());
        } else {
            // Without a copy the URI itself is used. streaming becomes true only for the remote
            // kinds, so local paths leave it false.
            player.setDataSource(item.uri);
            streaming = item.isRemote();
        }
    }

    /** The track is ready: it starts, from SEEK_TO when that was asked, unless paused meanwhile. */
    public void onPrepared(MediaPlayer player) {
        // Only a positive seek is applied, since 0 is already the start; the request is cleared
        // either way.
        if (pendingSeek > 0 && controller.supports(PlayerCommandType.SEEK_TO))
            controller.seekTo(pendingSeek);
        pendingSeek = -1;
        // A pause that arrived during preparation wins over autoStart.
        boolean start = autoStart && playbackState != PlaybackState.Paused;
        setPlaybackState(start ? PlaybackState.Playing : PlaybackState.Paused);
        // The notification is posted through startForeground, so the service becomes foreground as
        // soon as a track is ready.
        updateNotification(getCurrentTitle() + " (" + getString(start
                ? R.string.audio_notification_playing : R.string.audio_notification_paused) + ")");
        refreshState();
        if (start)
            onSessionStart();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Stopped is set before onPlaybackComplete, which may start the next track and move the
        // state on to Preparing. The notification is dropped only if nothing followed.
        setPlaybackState(PlaybackState.Stopped);
        refreshState();
        onPlaybackComplete();
        if (playbackState == PlaybackState.Stopped)
            stopForeground(true);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail(new IOException("MediaPlayer error " + what + "/" + extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(Exception e) {
        e.printStackTrace();
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        refreshState();
        stopForeground(true);
        sendError(getString(R.string.unable_to_play, getCurrentTitle()));
    }

    private void sendError(String message) {
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /** Paused by the user, or by a loss of audio focus, which its return undoes. */
    void pause(boolean byUser) {
        // Only Playing or Preparing can be paused. A pause during Preparing takes effect when
        // onPrepared finds the Paused state.
        if (playbackState != PlaybackState.Playing && playbackState != PlaybackState.Preparing)
            return;
        // A user pause clears the focus flag so that regained focus does not restart playback.
        pausedByFocusLoss = !byUser;
        setPlaybackState(PlaybackState.Paused);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        refreshState();
        onSessionPause();
    }

    private void resume() {
        pausedByFocusLoss = false;
        // Focus is requested again on every resume, since it may have been lost while paused.
        updateAudioFocus();
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshState();
        onSessionStart();
    }

    void stop() {
        // Unlike pause, stop drops the player, so the next play builds a new one through
        // playCurrent.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        refreshState();
        stopForeground(true);
        focusHelper.abandonFocus();
        onSessionStop();
    }

    void skip() {
        if (playlist != null && playlist.moveToNext(Playlist.ChangeReason.MANUAL))
            playCurrent();
    }

    private void previous() {
        if (playlist != null && playlist.moveToPrevious())
            playCurrent();
    }

    void rewind() {
        // Goes through seekTo's check, so it does nothing for streams or before preparation.
        seekTo(0);
    }

    /** Plays the address in the URL extra alone, titled by the TITLE extra. */
    void loadUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA + "URL");
        if (url == null)
            return;
        String title = intent.getStringExtra(EXTRA + "TITLE");
        // Builds a one-track playlist titled by TITLE or, when that is missing, by the address
        // itself. The track is typed "remote" with an empty description.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(url, (title != null) ? title : url);
        setPlaylist(builder.addTracks(new String[] {url}, new String[] {builder.title},
                new String[] {""}, new String[] {"remote"}).build());
        // This replaces the old playlist, so later skips see only this track.
        playlist.setCurrentIndex(0);
        playCurrent();
    }

    void pauseIfPlaying() {
        if (isPlaying())
            pause(true);
    }

    /** Goes on with AUDIO_ITEM if that is what is paused. */
    void playIfPaused(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
        // areSame compares type and URI. A missing extra resumes only when currentItem is also
        // null.
        if (isPaused() && AudioItem.areSame(item, currentItem))
            resume();
    }

    void updateAudioFocus() {
        // A null focusHelper and a refused request both leave NoFocus.
        if (focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Focused;
        else
            focusState = FocusState.NoFocus;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The state is copied into the playlist, which keeps its own copy.
        if (playlist != null)
            playlist.playbackState = state;
    }

    /** Makes the player follow playbackState and tells the screens. */
    void refreshState() {
        // Only a prepared player is touched. During Preparing the broadcast still goes out, and
        // onPrepared calls this again once the player is ready.
        if (controller != null && controller.prepared) {
            if (playbackState == PlaybackState.Playing && !controller.player.isPlaying())
                controller.player.start();
            else if (playbackState == PlaybackState.Paused && controller.player.isPlaying())
                controller.player.pause();
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", playbackState.name());
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        sendBroadcast(intent);
    }

    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every update from API 26; creating it again with the same ID
        // keeps the existing channel.
        if (Build.VERSION.SDK_INT >= 26)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        // Marked ongoing only while the state is Playing.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(isPlaying());
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void setNowPlayingText(String text) {
        // Only a real change is broadcast; an equal title sends nothing.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
        }
    }

    private void releasePlayer() {
        if (controller != null) {
            // Clearing the controller also makes getPosition, isStreaming and refreshState treat
            // the service as having no player.
            controller.player.release();
            controller = null;
        }
    }

    public void seekTo(int position) {
        if (controller != null && controller.supports(PlayerCommandType.SEEK_TO)) {
            controller.seekTo(position);
            // Screens get the new position at once instead of at the next one-second tick. A
            // refused seek sends nothing.
            onTimeUpdate(getCurrentTitle(), position);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, SEQUENTIAL is reported.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored without a playlist, and a later setPlaylist does not carry it over.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    /** Milliseconds into the track, or -1 without one. */
    public int getPosition() {
        return (controller != null && controller.prepared) ? controller.player.getCurrentPosition() : -1;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from a file on the device. */
    public boolean isStreaming() {
        // False once the player is released, even though streaming keeps its last value.
        return streaming && controller != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTitle() {
        return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
    }

    public boolean hasNowPlaying() {
        // A loaded track counts only while the state is not Stopped, so a finished or stopped
        // track reports nothing.
        return currentItem != null && playbackState != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }
}
