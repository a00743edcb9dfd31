/*
 * Runs the radio screen. onCreate asks Radio84656_PlaylistManager to load the saved playlist file.
 * If the manager answers that none was loaded, expandPlaylist builds the stations from the arrays
 * and saves them, and either answer hands the playlist to the adapter. Between onStart and onStop
 * the activity is bound to AudioService and receives broadcasts, and adoptServicePlaylist lines
 * the loaded playlist up with what the service is already playing. The details path runs
 * showDetails, then an info task, then handleLoadResult, then the track info dialog, with the
 * track info fields shared between the code that fills them and the dialog that shows them.
 */
package com.dorvarel.quranalluhaidan;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

/**
 * The radio: its stations, from the Radio84656_track_* arrays through
 * Radio84656_PlaylistManager, played and stopped through AudioService, with each station's
 * status from its Shoutcast server on a long press.
 */
public class Radio84656 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static final String PLAYLIST_FILENAME = "Radio84656_playlist.json";
    private static final String MANAGER = "com.dorvarel.quranalluhaidan.Radio84656.PlaylistManager.";
    private static final String EXTRA = "com.dorvarel.quranalluhaidan.PlaylistManager.extra.";
    /**
     * Ids for the managed dialogs built in onCreateDialog: the info dialog and the progress dialog
     * shown while info loads.
     */
    static final int DIALOG_TRACKINFO = 2;
    static final int DIALOG_GETTING_TRACKINFO = 3;
    /**
     * These serve as menu group ids that pick the action, while each menu item's id carries the
     * track position.
     */
    private static final int CONTEXT_MENU_PLAY = 1, CONTEXT_MENU_STOP = 2, CONTEXT_MENU_DETAILS = 3;

    /**
     * Filled by handleLoadResult and read by updateTrackInfoViews. They persist, so a dialog
     * created later shows the last result.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Compared with a stream's URI in showDetails. It is volatile, so a write from another thread
     * is seen on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Kept so that cancelling the progress dialog or destroying the activity can cancel the
     * running info task.
     */
    private InfoTask<?, ?> trackInfoTask;
    private View trackInfoView;
    private Playlist playlist;
    private PlaylistAdapter adapter;
    private AudioService audioService;
    private final Handler handler = new Handler();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service only through a reference, and the service is read from
            // it on connect. Adopting here covers a playlist that arrived before the bind
            // finished.
            audioService = (AudioService) ((WeakServiceBinder<?>) binder).serviceRef.get();
            adoptServicePlaylist();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /** The playlist manager's answers, and the player's state. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A load from the saved file and a fresh expansion end the same way: the manager's
            // current playlist replaces the shown one and is lined up with the service.
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist loaded = Radio84656_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    adapter.setPlaylist(playlist);
                    adoptServicePlaylist();
                }
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved file could be loaded, so the stations are built from the resource
                // arrays instead.
                expandPlaylist();
            } else {
                // Any other registered action is the service's STATE_CHANGED broadcast.
                refreshControls();
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.radio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return new AndromoActivity.AndromoActivityHelper().isParentReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio84656_activity_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, null);
        recyclerView.setAdapter(adapter);
        // A load already running is not started again; its answer still arrives once the receiver
        // is registered in onStart.
        if (!Radio84656_PlaylistManager.isLoading(this)) {
            Intent load = new Intent(MANAGER + "action.LOAD", null, this, Radio84656_PlaylistManager.class);
            startService(load.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME));
        }
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Builds the stations from the arrays; the manager saves them for the next start. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The manager is given a playlist under this id first, then asked to fill it from the four
        // arrays and save it under the same filename that LOAD reads, so later starts take the
        // load path.
        builder.id = "Radio84656/radio_playlist";
        Radio84656_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Radio84656_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio84656_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio84656_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio84656_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio84656_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service when it is not running, so audioService is set once
        // the connection callback runs.
        bindService(new Intent(AudioService.ACTION + "START", null, this, AudioService.class), connection,
                Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST + "STATE_CHANGED");
        for (String answer : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"})
            filter.addAction(MANAGER + "broadcast." + answer);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered only while started, so answers sent while stopped are missed; the connect and
        // adopt on the next start bring the controls up to date.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
        unbindService(connection);
        // Unbinding does not call onServiceDisconnected, so the reference is cleared here. Every
        // use checks it for null.
        audioService = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the task's thread.
        if (trackInfoTask != null)
            trackInfoTask.cancel(true);
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A service that plays this playlist keeps its station: the loaded copy takes on its current
     * track and playback state before the service is handed it. The controls follow.
     */
    private void adoptServicePlaylist() {
        // Only when the service plays a playlist that matches this one. The service is handed the
        // freshly loaded copy after it takes over the current index and playback state, so
        // playback stays on the same station.
        if (isPlayingThisPlaylist()) {
            playlist.setCurrentIndex(audioService.getPlaylist().getCurrentIndex());
            playlist.playbackState = audioService.getPlaybackState();
            audioService.setPlaylist(playlist);
        }
        refreshControls();
    }

    private void play(int position) {
        // An unbound service, an unloaded playlist or an out-of-range position does nothing.
        if (audioService == null || playlist == null || !playlist.isValidIndex(position))
            return;
        // The service is given this playlist before the play intent, so TRACK_INDEX refers to an
        // index in it.
        audioService.setPlaylist(playlist);
        audioService.setAutoStart(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(AudioService.EXTRA + "TRACK_INDEX", position);
        intent.putExtra(AudioService.EXTRA + "PLAYER_TYPE", 3);
        startService(intent);
    }

    private void stop() {
        // Stops only the service's playback of this playlist, never another playlist's.
        if (isPlayingThisPlaylist())
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }

    @Override
    public void onItemClick(int position) {
        play(position);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.play)
            play((playlist != null) ? Math.max(playlist.getCurrentIndex(), 0) : 0);
        else if (view.getId() == R.id.stop)
            stop();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item == null)
            return;
        menu.setHeaderTitle(item.title);
        // Stop is offered only for the station the service is playing from this playlist, and only
        // while it is not stopped; any other row offers play.
        boolean playing = isPlayingThisPlaylist() && playlist.isCurrentTrack(position) && !audioService.isStopped();
        menu.add(playing ? CONTEXT_MENU_STOP : CONTEXT_MENU_PLAY, position, 0,
                playing ? R.string.audio_context_menu_stop : R.string.audio_context_menu_play);
        menu.add(CONTEXT_MENU_DETAILS, position, 0, R.string.audio_context_menu_details);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getGroupId()) {
            case CONTEXT_MENU_PLAY:
                // The item id is the playlist position that onCreateItemContextMenu stored.
                play(item.getItemId());
                return true;
            case CONTEXT_MENU_STOP:
                stop();
                return true;
            case CONTEXT_MENU_DETAILS:
                // A position that no longer has an item gives null, which showDetails ignores.
                showDetails(playlist.getItem(item.getItemId()));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * A stream's status comes from its Shoutcast server, unless its status page was found bad
     * before; a file's tags from the file. The progress dialog shows meanwhile.
     */
    private void showDetails(AudioItem item) {
        if (item == null)
            return;
        // A stream whose status page was found bad before is not fetched again. PlayTrackRunnable
        // is posted instead, and no progress dialog is shown.
        if (item.type.isStream() && item.uri.equals(lastBadHtml)) {
            handler.post(new PlayTrackRunnable(this, item));
            return;
        }
        // Shown before any task starts. Cancelling it cancels whichever task trackInfoTask holds.
        showDialog(DIALOG_GETTING_TRACKINFO);
        if (item.type.isStream()) {
            ShoutcastInfoTask task = new ShoutcastInfoTask(new PlaybackListener(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback(this, item));
            trackInfoTask = task;
            try {
                // Asset paths are relative to the playlist folder when it has one: folder "radio"
                // and uri "a.mp3" open "radio/a.mp3".
                task.execute(getAssets().openFd((playlist.folder.length() > 0) ? playlist.folder + "/" + item.uri : item.uri));
            } catch (IOException e) {
                // An asset that cannot be opened leads to PlayTrackRunnable, the same as a stream
                // with a known bad page.
                handler.post(new PlayTrackRunnable(this, item));
            }
        } else {
            RemoteInfoTask task = new RemoteInfoTask(new TrackInfoCallback(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /** The load of track info is over. */
    void resetLoadingState() {
        trackInfoTask = null;
    }

    /** Play is offered while nothing plays here, stop while a station plays. */
    void refreshControls() {
        // Playing means the service holds this playlist and is not stopped. The play and stop
        // buttons are enabled opposite to each other, and the title shows only while playing.
        boolean playing = isPlayingThisPlaylist() && !audioService.isStopped();
        findViewById(R.id.play).setEnabled(!playing);
        findViewById(R.id.stop).setEnabled(playing);
        ((TextView) findViewById(R.id.track_title)).setText(playing ? audioService.getCurrentTitle() : "");
        // Rebinds every row, so per-row state follows the service.
        adapter.notifyDataSetChanged();
    }

    /** Shows the track-info fields in the dialog's views, hiding the empty sections. */
    void updateTrackInfoViews() {
        // The dialog's view exists only after onCreateDialog has inflated it, and that method
        // calls this again, so values set earlier still reach it.
        if (trackInfoView == null)
            return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
        String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        int[][] ids = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int i = 0; i < texts.length; i++) {
            // Each section's heading, line and text are hidden together when its text is null or
            // empty. Clearing artist, album and year to "" therefore hides those three.
            boolean shown = texts[i] != null && texts[i].length() > 0;
            for (int id : ids[i])
                trackInfoView.findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
            ((TextView) trackInfoView.findViewById(ids[i][2])).setText(texts[i]);
        }
    }

    /** A station's status; an unreadable or bad status page ends in the error toast. */
    void handleLoadResult(AudioItem item, LoadResult result) {
        resetLoadingState();
        // An absent or empty result shows the error instead of the dialog. The task reference is
        // already cleared at this point.
        if (result == null || result == LoadResult.empty()) {
            handler.post(new TrackInfoErrorRunnable(this));
            return;
        }
        removeDialog(DIALOG_GETTING_TRACKINFO);
        String lineBreak = System.getProperty("line.separator");
        // The stream name, when there is one, goes under the station title after a blank line:
        // "Station", break, break, "Stream".
        trackInfoTitle = (result.getStreamName().length() > 0)
                ? item.title + lineBreak + lineBreak + result.getStreamName() : item.title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // A non-zero serverStatus counts as online. The listener counts and the bitrate fill the
        // string resources' format arguments, one line each.
        trackInfoShoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineBreak + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                + lineBreak + getString(R.string.metadata_peak_listeners, result.peakListeners)
                + lineBreak + getString(R.string.metadata_max_listeners, result.maxListeners)
                + lineBreak + getString(R.string.metadata_bitrate, result.bitrate);
        trackInfoDescription = item.description;
        // Updates a dialog that already exists. A managed dialog is created once per id, so later
        // results reach it only through this call.
        updateTrackInfoViews();
        showingTrackInfo = true;
        refreshControls();
        // Shows the dialog built earlier for this id, or builds it through onCreateDialog the
        // first time.
        showDialog(DIALOG_TRACKINFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACKINFO) {
            // Kept in trackInfoView, so later results can update this same view through
            // updateTrackInfoViews.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            updateTrackInfoViews();
            DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK only clears the flag. The dialog itself closes as an AlertDialog button
                    // does.
                    showingTrackInfo = false;
                }
            };
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, close).create();
        }
        if (id == DIALOG_GETTING_TRACKINFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Back or an outside touch stops the running fetch and clears its reference. A
                    // late result from a task that is already running may still reach
                    // handleLoadResult.
                    if (trackInfoTask != null)
                        trackInfoTask.cancel(true);
                    resetLoadingState();
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }
}
