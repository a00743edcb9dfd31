/*
 * Shows one episode, taken from the playlist Podcast5887_PlaylistManager holds and the index in
 * the starting intent, and finishes at once when either is missing. While started, it is bound to
 * AudioService and listens for its position broadcasts, showing the time only when the service's
 * playlist and current track are this episode. Play hands the service this playlist and starts the
 * track by its index; pause and stop act only while this episode is the one playing.
 */
package com.dorvarel.quranalluhaidan;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;


/**
 * One episode of the podcast: its title, date and description, played, paused and stopped
 * through AudioService, with the position it is at. The list hands over its playlist through
 * Podcast5887_PlaylistManager and the episode's index as TRACK_INDEX.
 */
public class Podcast5887_Episode extends AndromoActivity implements View.OnClickListener {

    private Playlist playlist;
    private int index;
    private AudioService audioService;
    private TextView timeView;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds only a weak reference, so the service may come back as null; the
            // uses below check audioService first.
            audioService = (AudioService) ((WeakServiceBinder<?>) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver positionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other tracks or playlists are ignored, so the time never shows
            // another track's position.
            if (isPlayingThisEpisode())
                timeView.setText(TimeFormat.format(intent.getIntExtra(AudioService.EXTRA + "SEEK_POSITION", 0)));
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playlist = Podcast5887_PlaylistManager.getCurrentPlaylist();
        // Falls back to the first track when the extra is missing.
        index = getIntent().getIntExtra("TRACK_INDEX", 0);
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        // A missing playlist or an out-of-range index closes the screen before any view is filled.
        if (item == null) {
            finish();
            return;
        }
        setTitle(item.title);
        ((TextView) findViewById(R.id.title)).setText(item.title);
        new DefaultItemBindingUtils().bindDate((TextView) findViewById(R.id.date), item.date);
        ((TextView) findViewById(R.id.description_text)).setText(item.description);
        timeView = (TextView) findViewById(R.id.time_current);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; onStop undoes both the bind
        // and the receiver.
        bindService(new Intent(AudioService.ACTION + "START", null, this, AudioService.class), connection,
                Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST + "POSITION_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(positionReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The service reference is dropped here because unbinding does not call
        // onServiceDisconnected.
        unregisterReceiver(positionReceiver);
        unbindService(connection);
        audioService = null;
    }

    private boolean isPlayingThisEpisode() {
        // matches compares ids, so a reloaded copy of this playlist in the service still counts as
        // this one.
        return audioService != null && playlist.matches(audioService.getPlaylist())
                && audioService.getPlaylist().isCurrentTrack(index);
    }

    @Override
    public void onClick(View view) {
        // Taps that come before the service is bound are ignored.
        if (audioService == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            // Play always replaces the service's playlist with this one, even when another
            // playlist was playing.
            audioService.setPlaylist(playlist);
            audioService.setAutoStart(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Names the track by its index in this playlist.
            intent.putExtra(AudioService.EXTRA + "TRACK_INDEX", index);
            intent.putExtra(AudioService.EXTRA + "PLAYER_TYPE", 2);
            startService(intent);
        } else if (id == R.id.pause && isPlayingThisEpisode()) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop && isPlayingThisEpisode()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }
}
