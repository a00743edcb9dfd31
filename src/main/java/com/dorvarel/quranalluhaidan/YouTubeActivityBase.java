/*
 * Shows one video feed in a RecyclerView; a subclass supplies the feed URL and the adapter. The
 * feed's row in a content provider gives the channel id, and a cursor loader reads that channel's
 * videos. When the row is found and the refresh is forced or stale, refreshFeed starts
 * YouTubeService and registers a receiver for its result. That receiver stamps the feed's last
 * update time and hides the refresh indicator. The start receiver is registered in onCreate and
 * onResume, and onPause removes both receivers and stops the service. refreshFeed must run before
 * the loader starts so the channel id is set.
 */
package com.dorvarel.quranalluhaidan;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoActivity implements LoaderManager.LoaderCallbacks {
	protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
	protected VideoCursorAdapter adapter;
	
	/**
	 * Non-null while a refresh waits for its result; refreshFeed returns at once while it is set,
	 * so only one refresh runs at a time.
	 */
	private YouTubeResponseReceiver responseReceiver;
	private YouTubeStartReceiver startReceiver;
	private MenuItem refreshItem;
	/**
	 * Remembers a showRefreshing call made before the menu item exists; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean refreshPending;
	
    int themeId = -1;	
	
	/**
	 * Stays -1 until refreshFeed reads the feed row, and the loader filters videos by it.
	 */
	private long channelId = -1;
	
	/**
	 * Each screen's own feed, set in onCreate.
	 */
	private String feedUrl;

	public YouTubeActivityBase() {		
		responseReceiver = null;
		refreshItem = null;
		refreshPending = false;
	}
	
	private void registerStartReceiver() {
		// The null check stops onCreate and the onResume that follows from registering twice.
		if (startReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.dorvarel.quranalluhaidan.intent.action.FEED_STARTING");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        startReceiver = new YouTubeStartReceiver();
	        registerReceiver(startReceiver, filter);
		}
	}

    protected abstract String getFeedUrl();
	
	public final void refreshFeed(boolean force) {
		if (responseReceiver != null)
			return;
		
		// With a null or empty URL there is no feed row and no service, and the channel id stays
		// unchanged.
		if (feedUrl == null || feedUrl.equals(""))
			return;
		
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
    	values.put("title", feedUrl);
        values.put("link", feedUrl);
    	// The row stores the URL as both title and link; the id at the end of the returned URI
    	// becomes the channel id.
    	Uri result = resolver.insert(FeedContract.FeedTable.CONTENT_URI, values);
		
		boolean tryUpdate = false;
		String nowText = DateParser.getCurrentDate();
		
		Cursor cursor = resolver.query(result, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			channelId = ContentUris.parseId(result);
			if (force == true) {
				tryUpdate = true;
			} else {
				String last_update_text = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
				if (last_update_text == null || last_update_text.equals("")) {
					tryUpdate = true;
				} else {
					Date last_update = DateParser.parse(last_update_text);
					if (last_update == null)
						tryUpdate = true;
					else {
						Calendar last_calendar = Calendar.getInstance();
						last_calendar.setTime(last_update);
						// Worked example: a last update of 10:00 becomes 10:05. At 10:03 compareTo
						// is positive and no refresh runs; at 10:06 it is negative and one does.
						// diff stays -1 when either date fails to parse, which also triggers a
						// refresh.
						last_calendar.add(Calendar.MINUTE, 5);
						Date last = last_calendar.getTime();
						Date today = DateParser.parse(nowText);
						int diff = -1;
						if (last != null && today != null)
							diff = last.compareTo(today);
						if (diff < 0)
							tryUpdate = true;
					}
				}			
			}
		}
		if (cursor != null)
			cursor.close();
		
		if (tryUpdate == true) {
			// A forced refresh skips the onRefreshStarted hook.
			if (force == false)
				onRefreshStarted();
	        IntentFilter filter = new IntentFilter("com.dorvarel.quranalluhaidan.intent.action.FEED_PROCESSED");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        responseReceiver = new YouTubeResponseReceiver();
	        // Registered before startService so the finished broadcast cannot arrive with no
	        // receiver.
	        registerReceiver(responseReceiver, filter);
	        
			ContentValues last_checked_values = new ContentValues();
			// Blanking last_update makes the feed count as stale if this refresh never finishes.
			last_checked_values.put("last_update", "");
			resolver.update(FeedContract.FeedTable.CONTENT_URI, last_checked_values, "_id=?", new String[] { channelId + "" });
	        
			Intent serviceIntent = new Intent(this, YouTubeService.class);
			serviceIntent.putExtra("URL", feedUrl);
			serviceIntent.putExtra("CHANNEL_ID", channelId);
			serviceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
			startService(serviceIntent);
		} else
			unregisterResponseReceiver();
	}

    protected abstract VideoCursorAdapter createAdapter();

    protected abstract void onRefreshStopped();

    protected abstract void onRefreshStarted();
	
    protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
    }
    
    protected final void showRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else
			refreshPending = true;
    }
    
    protected final void hideRefreshing() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		onRefreshStopped();
		refreshPending = false;
    }

	@Override
    public void onBackPressed() {
	    super.onBackPressed();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// Must run before refreshFeed, which returns early without a URL.
    	feedUrl = getFeedUrl();

        if (themeId == -1)
        	themeId = ThemeUtils.getThemeId(this);     

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = createAdapter();
        if (adapter != null)
        	recyclerView.setAdapter(adapter);
        
        registerStartReceiver();
        // Sets channelId before initLoader below calls onCreateLoader to build its selection.
        refreshFeed(false);
        
        if (feedUrl != null && !feedUrl.equals(""))
        	getSupportLoaderManager().initLoader(1, null, this);
        
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String project[] = { "_id", "title", "video_id", "description",
			"pubdate", "thumb" };
		String where = "channel_id = ?";
		String channelIdString = Long.toString(channelId);
		String parameters[] = { channelIdString };
		
		String lastRefresh = null;
		// Stored under the channel id; when present, only videos with last_update at or after that
		// stored string are shown.
		SharedPreferences lastRefreshPrefs = getSharedPreferences("com.dorvarel.quranalluhaidan.YouTubeRefreshDates", 0);
		if (lastRefreshPrefs != null)
			lastRefresh = lastRefreshPrefs.getString(channelIdString, null);
		if (lastRefresh != null) {
			where += " AND last_update >= ?";
			// Example: channel 7 with a stored date gives channel_id = ? AND last_update >= ?,
			// bound to 7 and that date.
			parameters = new String[] { channelIdString, lastRefresh };
		}
		
    	Uri baseUri = FeedContract.VideoTable.CONTENT_URI;
        return new android.support.v4.content.CursorLoader(this, baseUri, project, where, parameters, null);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        refreshItem = menu.findItem(R.id.refresh);
        if (refreshPending)
        	showRefreshing();
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


	@Override
    public void onLoadFinished(Loader loader, final Object rawData) {
		final Cursor data = (Cursor)rawData;
		switch (loader.getId()) {
        case 1:
    		// Only loader 1 exists; its cursor replaces the adapter's.
    		adapter.swapCursor(data);
        	break;
		}
    }

	@Override
    public void onLoaderReset(Loader loader) {
        // Passes null so the adapter stops showing the old cursor's rows.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean processed = true;
        switch (item.getItemId()) {
	       	case R.id.refresh:
	       		// The menu refresh always forces, bypassing the five-minute check.
	       		refreshFeed(true);
	       		break;
	       	default:
	       		processed = super.onOptionsItemSelected(item);
	       		break;
        }

    	return processed;
    }

    @Override
    protected void onPause() {
		super.onPause();
		// Undoes onResume: both receivers are removed, the indicator hides, and the service stops.
		// onResume registers again and refreshes if stale.
		if (startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		
		unregisterResponseReceiver();
		hideRefreshing();
		stopService(new Intent(this, YouTubeService.class));
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
		registerStartReceiver();
		refreshFeed(false);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            if (intent.getAction().equals("com.dorvarel.quranalluhaidan.intent.action.FEED_STARTING")) {
        		showRefreshing();
            } else if (url != null && url.equals(feedUrl)) {
            	if (starting)
            		showRefreshing();
            	else {
            		hideRefreshing();
            		unregisterResponseReceiver();
            		String updateDateString = DateParser.getCurrentDate();
        			ContentResolver resolver = getContentResolver();
        			ContentValues values = new ContentValues();
        			values.put("last_update", updateDateString);
        			resolver.update(FeedContract.FeedTable.CONTENT_URI, values, "_id=?", new String[] { channelId + "" });
            	}
            }
        }
    }

    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            // Shows the indicator only when the starting feed's URL matches this screen's.
            if (url != null && url.equals(feedUrl))
        		showRefreshing();
        }
    }
}
