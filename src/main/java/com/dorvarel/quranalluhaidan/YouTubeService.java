/*
 * Handles one intent at a time on IntentService's worker thread. It broadcasts FEED_STARTING,
 * fetches and parses the feed, and inserts one row per entry with the channel id and a single
 * refresh timestamp. It may record that timestamp, then broadcasts FEED_PROCESSED. A failed fetch
 * is only logged, so FEED_PROCESSED goes out in every case and the action does not tell success
 * from failure.
 */
package com.dorvarel.quranalluhaidan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;

import java.io.IOException;
import java.util.Date;

/**
 * Reads a channel's video feed (URL) into FeedProvider under its CHANNEL_ID, each video stamped
 * with this refresh's time. With REMOVE_ITEMS_NOT_IN_FEED that time is kept in the
 * YouTubeRefreshDates preferences under the channel id, so that the videos the feed no longer has,
 * stamped earlier, are left out. Answers FEED_STARTING and FEED_PROCESSED with the URL.
 */
public class YouTubeService extends IntentService {

    /**
     * Package-visible, so readers of the refresh dates can open the same preferences file.
     */
    static final String REFRESH_DATES = "com.dorvarel.quranalluhaidan.YouTubeRefreshDates";
    private static final String ACTION = "com.dorvarel.quranalluhaidan.intent.action.";

    public YouTubeService() {
        super("YouTubeService");
    }

    private void broadcast(String action, String url) {
        sendBroadcast(new Intent(ACTION + action).addCategory(Intent.CATEGORY_DEFAULT).putExtra("URL", url));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // When the extra is missing, the rows are stored under channel -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        broadcast("FEED_STARTING", url);
        // Taken once before fetching, so every row of this run has the same value, and the value
        // stored below equals it exactly.
        String refreshTime = DateParser.getCurrentDate();
        try {
            FeedParser.Feed feed = FeedParser.fetch(url);
            for (FeedParser.Fields entry : feed.entries) {
                ContentValues values = new ContentValues();
                values.put("channel_id", channelId);
                values.put("video_id", entry.get("videoId"));
                values.put("title", entry.get("title"));
                values.put("description", entry.get("description"));
                Date published = DateParser.parse(entry.get("published", "updated"));
                // When DateParser.parse gives null, pubdate is stored as "" rather than null.
                values.put("pubdate", (published != null) ? DateParser.format(published) : "");
                values.put("thumb", entry.get("thumbnail@url"));
                values.put("last_update", refreshTime);
                // One insert per entry; the provider decides whether an existing video is
                // replaced.
                getContentResolver().insert(FeedContract.VideoTable.CONTENT_URI, values);
            }
            // Written only after every entry is inserted, and never after a failed fetch, so the
            // previous time stays in place. commit is synchronous, so the time is stored before
            // FEED_PROCESSED.
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false))
                getSharedPreferences(REFRESH_DATES, 0).edit().putString(String.valueOf(channelId), refreshTime).commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast("FEED_PROCESSED", url);
    }
}
