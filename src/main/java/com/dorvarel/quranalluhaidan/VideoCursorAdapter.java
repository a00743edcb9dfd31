/*
 * Reuses the feed rows' layout and holder for a channel's videos. swapCursor sets the data, and
 * each bind positions the shared cursor and reads columns by name. It fills the row through a
 * DefaultItemBindingUtils of its own. Thumbnails always get a 16:9 box, and every row is tappable,
 * with no enabled flag.
 */
package com.dorvarel.quranalluhaidan;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A channel's videos, from a cursor with _id, title, video_id, pubdate and thumb, in rows like the
 * feed entries'; a tap opens the video's page, in the YouTube app or a browser.
 */
public class VideoCursorAdapter extends RecyclerView.Adapter<RssListAdapter.EntryHolder> {

    private final Context context;
    /**
     * Created once per adapter, unlike the feed adapter, which asks a provider on each bind.
     */
    private final ItemBindingUtils binding = new DefaultItemBindingUtils();
    private Cursor cursor;

    public VideoCursorAdapter(Context context) {
        this.context = context;
    }

    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (cursor != null) ? cursor.getCount() : 0;
    }

    @Override
    public RssListAdapter.EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RssListAdapter.EntryHolder(LayoutInflater.from(context).inflate(R.layout.rss_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RssListAdapter.EntryHolder holder, int position) {
        cursor.moveToPosition(position);
        binding.bindTitle(holder.title, cursor.getString(cursor.getColumnIndexOrThrow("title")));
        binding.bindDate(holder.date, cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        // 16f / 9f ≈ 1.78, the same ratio the feed adapter parses from "16:9".
        binding.bindThumbnail(holder.thumbnail, cursor.getString(cursor.getColumnIndexOrThrow("thumb")), 16f / 9f);
        // Read now, because the cursor moves on before any tap.
        final String videoId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW on the watch page lets the system choose a handler. With none
                // installed, startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
                context.startActivity(intent);
            }
        });
    }
}
