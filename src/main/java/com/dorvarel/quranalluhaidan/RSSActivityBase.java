/*
 * Shows one feed's entries from RSSFeedProvider and keeps them fresh. onCreate registers the
 * feed's URL as a channel, keeps the returned channel id and starts loader 0 on that channel's
 * entry list. refresh runs a FeedTask, which stores the fetched entries and the channel's
 * last_update; when it succeeds, the loader restarts and the adapter swaps in the new cursor. The
 * feedTask field allows only one read at a time. A tap passes the channel id and the list position
 * to the detail activity, which queries the same list.
 */
package com.dorvarel.quranalluhaidan;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.Date;

/**
 * A feed's entries, kept in RSSFeedProvider and refreshed from getFeedUrl(); a tap shows the
 * entry in getDetailActivityClass().
 */
public abstract class RSSActivityBase extends AndromoActivity implements RssListAdapter.OnItemClickListener,
        RssListAdapter.ItemBindingProvider, LoaderManager.LoaderCallbacks<Cursor> {

    static final String EXTRA_CHANNEL_ID = "com.dorvarel.quranalluhaidan.extra.CHANNEL_ID";
    static final String EXTRA_POSITION = "com.dorvarel.quranalluhaidan.extra.POSITION";
    static final String EXTRA_TITLE = "com.dorvarel.quranalluhaidan.extra.TITLE";
    /** A refresh that is not asked for skips a feed read less than five minutes ago. */
    private static final long REFRESH_INTERVAL_MILLIS = 5 * 60 * 1000L;

    protected RecyclerView recyclerView;
    private RssListAdapter adapter;
    private long channelId = -1;
    /**
     * Non-null only while a read is running. It is cleared in both onPostExecute and onCancelled,
     * so refresh can start again after either.
     */
    private FeedTask feedTask;

    protected abstract ContentMode getContentType();

    protected abstract String getFeedUrl();

    /** Whether a tap on an entry opens it. */
    protected abstract boolean isEnabled();

    protected abstract RssListAdapter createAdapter();

    protected abstract String getScreenName();

    protected abstract String getTitleText();

    protected abstract void startRefreshing();

    protected abstract void stopRefreshing();

    protected abstract Class<?> getDetailActivityClass();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getScreenName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);

        // The feed URL serves as both title and link of the channel row. The provider's insert
        // returns a URI whose last segment is the id that the loader, refresh and the detail
        // intent all use.
        ContentValues channel = new ContentValues();
        channel.put("title", getFeedUrl());
        channel.put("link", getFeedUrl());
        channelId = ContentUris.parseId(getContentResolver().insert(RSSFeedContract.Channels.CONTENT_URI, channel));
        // The loader starts before the first refresh, so entries already stored show at once, and
        // refresh then restarts it once new entries are in.
        getSupportLoaderManager().initLoader(0, null, this);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Not forced, so reopening the screen within five minutes of the last read does no network
        // work.
        refresh(false);
    }

    @Override
    protected void onDestroy() {
        if (feedTask != null)
            feedTask.cancel(false);
        super.onDestroy();
    }

    /** Reads the feed again; without force, only when it was last read over five minutes ago. */
    public void refresh(boolean force) {
        // A read is already running, so the request is dropped, even when forced.
        if (feedTask != null)
            return;
        if (!force) {
            // last stays null when the channel has no row or no readable last_update. The time
            // check then fails, and a channel never read is always fetched.
            Date last = null;
            Cursor cursor = getContentResolver().query(
                    ContentUris.withAppendedId(RSSFeedContract.Channels.CONTENT_URI, channelId),
                    new String[] {"last_update"}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    last = DateParser.parse(cursor.getString(0));
                cursor.close();
            }
            if (last != null && System.currentTimeMillis() - last.getTime() < REFRESH_INTERVAL_MILLIS)
                return;
        }
        // The subclass shows its refreshing state here, and onPostExecute ends it. A cancelled
        // task only clears feedTask.
        startRefreshing();
        feedTask = new FeedTask(getContentResolver(), channelId);
        feedTask.execute(getFeedUrl());
    }

    /** Reads the feed and stores its entries; answers whether that worked. */
    private final class FeedTask extends AsyncTask<String, Void, Boolean> {
        private final ContentResolver resolver;
        private final long channel;

        FeedTask(ContentResolver resolver, long channel) {
            this.resolver = resolver;
            this.channel = channel;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                FeedParser.Feed feed = FeedParser.fetch(urls[0]);
                for (FeedParser.Fields entry : feed.entries)
                    resolver.insert(RSSFeedContract.Entries.CONTENT_URI, entryValues(channel, entry));
                // last_update is written only after every entry is inserted. When the fetch throws
                // IOException, the old timestamp stays and the next non-forced refresh tries
                // again.
                ContentValues values = new ContentValues();
                values.put("last_update", DateParser.getCurrentDate());
                resolver.update(ContentUris.withAppendedId(RSSFeedContract.Channels.CONTENT_URI, channel), values, null, null);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean read) {
            // This runs on the main thread. It clears the guard before anything else, so a refresh
            // started from here is not dropped.
            feedTask = null;
            stopRefreshing();
            // Restarting loader 0 re-queries the channel's entry list, so the list shows what was
            // just inserted.
            if (read)
                getSupportLoaderManager().restartLoader(0, null, RSSActivityBase.this);
            else
                Toast.makeText(RSSActivityBase.this, R.string.unable_to_refresh, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onCancelled(Boolean read) {
            // After cancel(false) in onDestroy, AsyncTask calls this instead of onPostExecute.
            // Neither the loader nor a toast is then touched on a destroyed activity.
            feedTask = null;
        }
    }

    /** The provider's columns of a feed entry; the thumbnail is the entry's media or enclosure image. */
    static ContentValues entryValues(long channel, FeedParser.Fields entry) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channel);
        values.put("title", entry.get("title"));
        // Several field names are given for one column, covering the names that different feed
        // formats use for it, such as guid or id and pubDate or published.
        values.put("link", entry.get("link", "link@href"));
        values.put("guid", entry.get("guid", "id"));
        values.put("description", entry.get("description", "summary"));
        values.put("summary", entry.get("summary"));
        values.put("content", entry.get("encoded", "content"));
        values.put("author", entry.get("author", "creator", "name"));
        // An entry with none of the date fields gets has_date false and no pubdate.
        Date date = DateParser.parse(entry.get("pubDate", "published", "date", "updated"));
        if (date != null)
            values.put("pubdate", DateParser.format(date));
        else
            values.put("has_date", false);
        // updated is stored on its own column too, besides being one of the names tried for
        // pubdate.
        Date updated = DateParser.parse(entry.get("updated"));
        if (updated != null)
            values.put("updated", DateParser.format(updated));
        String enclosure = entry.get("enclosure@url");
        // The order for the thumbnail is thumbnail@url, then an image enclosure, then content
        // whose medium is image or whose type starts with image/. An empty string counts as not
        // found at each step.
        boolean imageEnclosure = entry.get("enclosure@type").startsWith("image/");
        String thumb = entry.get("thumbnail@url");
        if (thumb.length() == 0 && imageEnclosure)
            thumb = enclosure;
        if (thumb.length() == 0 && (entry.get("content@medium").equals("image") || entry.get("content@type").startsWith("image/")))
            thumb = entry.get("content@url");
        values.put("thumb", thumb);
        // An image enclosure only serves as a picture. For example, an enclosure of type
        // image/jpeg gives thumb its URL and media_link "", while one of type audio/mpeg keeps its
        // URL as media_link.
        values.put("media_link", imageEnclosure ? "" : enclosure);
        return values;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The same entrieslist URI is queried by the detail activity, so a list position here
        // points to the same entry there.
        Uri uri = Uri.parse("content://" + RSSFeedContract.AUTHORITY + "/entrieslist/" + channelId);
        return new CursorLoader(this, uri, new String[] {"_id", "title", "pubdate", "thumb"}, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader owns the cursor; the adapter swaps to each new one, and on reset to null so
        // the old cursor is no longer read.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(int position, long entryId) {
        // A negative position is a row that no longer has an adapter position. Entries open only
        // when the subclass enables taps and its content mode is SHOW_RSS_CONTENT.
        if (!isEnabled() || position < 0 || getContentType() != ContentMode.SHOW_RSS_CONTENT)
            return;
        Intent intent = new Intent(this, getDetailActivityClass());
        intent.putExtra(EXTRA_CHANNEL_ID, channelId);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_TITLE, getTitleText());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Forced, so the menu's refresh ignores the five-minute wait but still waits for a
            // running read.
            refresh(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
