/*
 * Activity that shows an RSS feed list by giving RSSActivityBase its settings: the feed URL and
 * title from resources, a list adapter with a "16:9" setting, and RSSClassicContentActivity as the
 * detail screen. A swipe gesture calls refresh(true), and the base class turns the spinner on and
 * off through startRefreshing and stopRefreshing.
 */
package com.dorvarel.quranalluhaidan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;

/**
 * Activity showing the RSS feed list with pull-to-refresh.
 */
public class Rss83144 extends RSSActivityBase {

    /**
     * Static and created on first use, so every instance of this activity shares one
     * DefaultItemBindingUtils.
     */
    private static DefaultItemBindingUtils itemBindingUtils;

    private static AndromoActivity.AndromoActivityHelper andromoHelper = new AndromoActivity.AndromoActivityHelper();

    private boolean enabled = true;

    ContentMode contentType = ContentMode.SHOW_RSS_CONTENT;

    private SwipeRefreshLayout refreshLayout;

    @Override
    protected final ContentMode getContentType() {
        return contentType;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss83144_rss_feed_url);
    }

    @Override
    protected final boolean isEnabled() {
        return enabled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected final RssListAdapter createAdapter() {
        // The enabled flag is passed in along with the "16:9" setting.
        return new RssListAdapter(this, this, this, enabled, "16:9");
    }

    @Override
    protected final String getScreenName() {
        return "RSS";
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.Rss83144_activity_title);
    }

    @Override
    protected final void stopRefreshing() {
        // refreshLayout stays null when the layout has no swipe_container; then both refresh
        // callbacks do nothing.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void startRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isParentReachable(this, "material");
    }

    @Override
    protected final Intent createHomeIntent() {
        // CLEAR_TOP brings an existing instance of this activity to the front instead of stacking
        // a new one, and the HomeAsUp extra marks the intent as an up-navigation.
        Intent homeIntent = new Intent(this, Rss83144.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.putExtra("HomeAsUp", true);
        return homeIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Rss83144_activity_title);

        // The listener is attached only when the view is present, so pull-to-refresh stays off
        // without it.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public final void onRefresh() {
                            refresh(true);
                        }
                    }
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }


}
