/*
 * Shows the full text of feed entries in swipeable web pages. onCreate reads the title, channel id
 * and list position from the intent that RSSActivityBase builds, and queries the same entrieslist
 * URI the list uses. Page positions therefore match list positions, and the pager opens at the
 * tapped entry. The cursor stays open while the adapter builds pages from it, and onDestroy closes
 * it.
 */
package com.dorvarel.quranalluhaidan;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

/**
 * One feed entry's content in a web view; swiping pages through the channel's other entries, in
 * the order of the list.
 */
public class RSSClassicContentActivity extends AndromoActivity {

    private Cursor entries;

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_content);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(RSSActivityBase.EXTRA_TITLE);
        if (title != null)
            setTitle(title);
        long channel = getIntent().getLongExtra(RSSActivityBase.EXTRA_CHANNEL_ID, -1);
        // Column order matters: the adapter reads 0 title, 1 link, 2 description, 3 summary and 4
        // content by index.
        entries = getContentResolver().query(
                Uri.parse("content://" + RSSFeedContract.AUTHORITY + "/entrieslist/" + channel),
                new String[] {"title", "link", "description", "summary", "content"}, null, null, null);
        WebViewPager pager = (WebViewPager) findViewById(R.id.pager);
        pager.setAdapter(new EntryPagerAdapter());
        // Defaults to the first page when no position was passed.
        pager.setCurrentItem(getIntent().getIntExtra(RSSActivityBase.EXTRA_POSITION, 0));
    }

    @Override
    protected void onDestroy() {
        if (entries != null)
            entries.close();
        super.onDestroy();
    }

    /** One ExtendedWebView a page, showing the entry's title and its fullest text. */
    private final class EntryPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Without a cursor the pager has no pages, so instantiateItem, which reads the cursor
            // unchecked, is never called.
            return (entries != null) ? entries.getCount() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            entries.moveToPosition(position);
            // The body is the content, or else the summary, or else the description, whichever is
            // first non-empty.
            String body = entries.getString(4);
            if (TextUtils.isEmpty(body))
                body = !TextUtils.isEmpty(entries.getString(3)) ? entries.getString(3) : entries.getString(2);
            // The title is HTML-escaped, but the body goes in as HTML, because feed fields carry
            // markup.
            String html = "<html><body><h2>" + TextUtils.htmlEncode(entries.getString(0)) + "</h2>" + body + "</body></html>";
            ExtendedWebView page = new ExtendedWebView(RSSClassicContentActivity.this);
            // The entry's link is the base URL, so relative links and images in the body resolve
            // against it.
            page.loadDataWithBaseURL(entries.getString(1), html, "text/html", "utf-8", null);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page view is its own key object, which isViewFromObject checks by identity.
            container.removeView((View) object);
        }
    }
}
