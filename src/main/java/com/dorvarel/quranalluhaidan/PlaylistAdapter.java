/*
 * Shows a Playlist in a RecyclerView, one row per AudioItem, and passes taps and long presses on
 * to the screen by adapter position. Each bind reads the item's title and date, asks the optional
 * CacheStore for its download status, marks the current track as activated and picks a status line
 * from the playback state or the cache. setPlaylist and setCacheSource redraw every row, since
 * either can change any label.
 */
package com.dorvarel.quranalluhaidan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;


/**
 * The episodes of a playlist: each row shows the title, the date and what the player and the
 * downloads cache do with it. A tap opens the episode, a long press its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView status;
        final ProgressBar progress;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            date = (TextView) view.findViewById(R.id.date);
            status = (TextView) view.findViewById(R.id.status);
            progress = (ProgressBar) view.findViewById(R.id.progress);
        }
    }

    /**
     * One shared instance serves every adapter; only its date binding is used.
     */
    private static final ItemBindingUtils DATES = new DefaultItemBindingUtils();

    /**
     * Public; assigning it directly skips the redraw that setPlaylist does.
     */
    public Playlist playlist;
    /**
     * May be null; rows then show no download state.
     */
    private CacheStore cacheSource;
    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener menuListener,
                           Playlist playlist, CacheStore cacheSource) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheSource(CacheStore cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty rather than failing.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position at click time because rows are reused and moved; it can be
                // RecyclerView.NO_POSITION while the list is changing.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        DATES.bindDate(holder.date, item.date);
        // Without a cache store every row counts as NONE, so only the playback state can label it.
        CacheItem.CacheStatus status = (cacheSource != null) ? cacheSource.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
        // The spinner shows only while the item is downloading.
        holder.progress.setVisibility(status == CacheItem.CacheStatus.DOWNLOADING ? View.VISIBLE : View.GONE);
        // Activated marks the current track whether it plays, is paused or is stopped.
        holder.itemView.setActivated(playlist.isCurrentTrack(position));
        String text = statusText(position, item, status);
        holder.status.setText(text);
        // An empty status hides the line rather than leaving it blank.
        holder.status.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /** What plays wins over what the cache does; a file kept in the cache says so. */
    private String statusText(int position, AudioItem item, CacheItem.CacheStatus status) {
        // The playlist's own state comes first: for example, the current track of a Paused
        // playlist shows the paused label even when the cache reports it QUEUED.
        if (playlist.isCurrentTrack(position) && playlist.playbackState == AudioService.PlaybackState.Playing)
            return context.getString(R.string.audio_status_playing);
        if (playlist.isCurrentTrack(position) && playlist.playbackState == AudioService.PlaybackState.Paused)
            return context.getString(R.string.audio_status_paused);
        switch (status) {
            case QUEUED:
                return context.getString(R.string.audio_status_queued);
            case DOWNLOADING:
                return context.getString(R.string.audio_status_downloading);
            case PLAYING:
            case STREAMING:
                return context.getString(R.string.audio_status_playing);
            case PAUSED:
                return context.getString(R.string.audio_status_paused);
            default:
                // Only an item the cache is not working on gets the downloaded label, and only
                // when a cache store is set.
                return (cacheSource != null && cacheSource.isDownloaded(item.uri))
                        ? context.getString(R.string.audio_status_downloaded) : "";
        }
    }
}
