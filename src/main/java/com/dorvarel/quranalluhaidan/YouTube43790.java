/*
 * A concrete screen on YouTubeActivityBase. It supplies the feed URL, the adapter, the layout and
 * the refresh indicator, and the base drives loading and refreshing through these hooks. A pull
 * calls refreshFeed(true). When a refresh stops, loader 1 is restarted with this activity as its
 * callbacks.
 */
package com.dorvarel.quranalluhaidan;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;

/**
 * Activity showing a YouTube channel's videos, refreshed by pull or by the menu.
 */
public class YouTube43790 extends YouTubeActivityBase {

    /**
     * Shared by every instance of this screen and used only to decide whether the parent is
     * reachable.
     */
    private static AndromoActivity.AndromoActivityHelper andromoHelper = new AndromoActivity.AndromoActivityHelper();

    private SwipeRefreshLayout refreshLayout;

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.YouTube43790_feed_url);
    }

    @Override
    protected final VideoCursorAdapter createAdapter() {
        return new VideoCursorAdapter(this);
    }

    @Override
    protected final void onRefreshStarted() {
        // The null check covers calls before setContentView has found the swipe container.
        if (refreshLayout != null)
            refreshLayout.setRefreshing(true);
    }

    /** The list is loaded again, so that it leaves out what this refresh found gone. */
    @Override
    protected final void onRefreshStopped() {
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
        // restartLoader drops the old loader's data and queries again.
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isParentReachable(this, "material");
    }

    /** The swipe container is looked up here, as the base starts its first refresh in onCreate. */
    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_main);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.YouTube43790_activity_title);
        // refreshLayout must already be set by setContentView, or this throws
        // NullPointerException.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFeed(true);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_options_menu, menu);
        // Returning super's result lets the base decide whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }
}
