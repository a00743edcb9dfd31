/*
 * Binds a feed's entries from a cursor into rows, one row per cursor position. swapCursor sets or
 * replaces the cursor, and each bind moves that shared cursor to the row's position and reads its
 * columns by name. The title, date and thumbnail are drawn by the ItemBindingUtils that the
 * provider gives on each bind. Taps reach the click listener only when the adapter was built
 * enabled.
 */
package com.dorvarel.quranalluhaidan;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a feed's entries, from a cursor with _id, title, pubdate and thumb.
 */
public class RssListAdapter extends RecyclerView.Adapter<RssListAdapter.EntryHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position, long entryId);
    }

    /** Gives the binding of the rows. */
    public interface ItemBindingProvider {
        /**
         * Asked again on every bind, so a different binding applies to the next rows drawn.
         */
        ItemBindingUtils getItemBindingUtils();
    }

    /**
     * Holds one row's views, found once when the row is inflated. VideoCursorAdapter reuses it
     * too, and it always reports itself decorable to SelectiveDividerItemDecoration.
     */
    static final class EntryHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Decorable {
        final TextView title;
        final TextView date;
        final ImageView thumbnail;

        EntryHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            date = (TextView) view.findViewById(R.id.date);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        }

        @Override
        public boolean isDecorable() {
            return true;
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener listener;
    private final ItemBindingProvider bindingProvider;
    private final boolean enabled;
    /**
     * Width divided by height, parsed once from the constructor's string.
     */
    private final float aspectRatio;
    private Cursor cursor;

    /** aspectRatio is "width:height" of the thumbnails, as "16:9". */
    public RssListAdapter(Activity activity, OnItemClickListener listener, ItemBindingProvider bindingProvider,
                          boolean enabled, String aspectRatio) {
        this.inflater = LayoutInflater.from(activity);
        this.listener = listener;
        this.bindingProvider = bindingProvider;
        this.enabled = enabled;
        // "16:9" gives 16 / 9 ≈ 1.78. A string with no colon leaves one element, so sides[1]
        // throws. A zero height gives Infinity or NaN instead of an exception.
        String[] sides = aspectRatio.split(":");
        this.aspectRatio = Float.parseFloat(sides[0]) / Float.parseFloat(sides[1]);
    }

    /**
     * The old cursor is not closed here, and every row is redrawn.
     */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no cursor yet the list is empty, so the adapter can be attached before the data
        // loads.
        return (cursor != null) ? cursor.getCount() : 0;
    }

    @Override
    public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EntryHolder(inflater.inflate(R.layout.rss_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final EntryHolder holder, int position) {
        // All rows share one cursor, so it must be positioned before each read.
        // getColumnIndexOrThrow throws if the query left out a column.
        cursor.moveToPosition(position);
        // Captured now, because the cursor will have moved by the time the row is tapped.
        final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        ItemBindingUtils binding = bindingProvider.getItemBindingUtils();
        binding.bindTitle(holder.title, cursor.getString(cursor.getColumnIndexOrThrow("title")));
        binding.bindDate(holder.date, cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        binding.bindThumbnail(holder.thumbnail, cursor.getString(cursor.getColumnIndexOrThrow("thumb")), aspectRatio);
        // The flag is checked again in the click listener, so a disabled row also ignores taps.
        holder.itemView.setEnabled(enabled);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is read at tap time, so it reflects moves since binding, and
                // it can be RecyclerView.NO_POSITION during a layout change; id stays the bound
                // entry's.
                if (enabled)
                    listener.onItemClick(holder.getAdapterPosition(), id);
            }
        });
    }
}
