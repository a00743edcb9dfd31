/*
 * Robolectric tests for the launcher activity Rss83144, which loads an RSS feed through the
 * proxied TestServer into a RecyclerView with swipe-to-refresh. The tests cover newest-first rows,
 * refresh without duplicates, and error toasts that keep the existing list for unreadable, missing
 * or truncated feeds. They also check the row drawing hook that records the canvas bitmap limit
 * and the list divider. Opening an entry starts RSSClassicContentActivity, whose pager loads entry
 * HTML. Every load is followed by awaitIdleList, which is the only point of synchronisation.
 */
package com.dorvarel.quranalluhaidan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/** The launcher's feed list and the entry pages. */
@RunWith(RobolectricTestRunner.class)
public class RssReaderTest {
    /**
     * The app's feed URL is on another host; asProxy routes it here by the path /news/feed.xml.
     */
    private final TestServer server = new TestServer().asProxy();
    private Rss83144 activity;

    @After
    public void tearDown() {
        server.close();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * Pumps the main looper in 20 ms steps. It runs at least 5 rounds, then continues while the
     * spinner is showing, up to 500 rounds (about 10 s). Ten extra rounds then let posted adapter
     * updates land before the spinner is asserted off.
     */
    private void awaitIdleList() {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        for (int i = 0; i < 500 && (i < 5 || swipe.isRefreshing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Await.sleep(20);
        }
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Await.sleep(20);
        }
        assertFalse(swipe.isRefreshing());
    }

    private String title(int row) {
        return ((TextView) list().getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    private void startFromLauncher() {
        // Uses the package manager's launch intent, so the test also proves Rss83144 is the
        // launcher activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(Rss83144.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(Rss83144.class, launch).setup().get();
        awaitIdleList();
    }

    @Test
    public void listsTheFeedAndRefreshesWithoutDuplicates() {
        server.serve("/news/feed.xml", "application/rss+xml", TestServer.rss("News", 3));
        startFromLauncher();
        assertEquals(3, list().getAdapter().getItemCount());
        // The feed lists episode 3 first; its pubDate of 03 Jan 2024 is shown as Jan 3, 2024.
        assertEquals("Episode 3", title(0));
        assertEquals("Episode 1", title(2));
        assertEquals("Jan 3, 2024", ((TextView) list().getChildAt(0).findViewById(R.id.date)).getText().toString());

        MaxTextureSizeLinearLayout row = (MaxTextureSizeLinearLayout) list().getChildAt(0);
        // A canvas that claims hardware acceleration and a 4096-pixel bitmap limit. The row's
        // onDraw must copy the limit into BitmapLimits.maxWidth and then set willNotDraw.
        row.onDraw(new android.graphics.Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }
        });
        assertEquals(4096, BitmapLimits.maxWidth);
        assertTrue(row.willNotDraw());
        // Drawing onto a bitmap of the list's size positions the divider. Its bounds, read through
        // the decoration's mDivider field, must end at row 2's top, so that divider lies between
        // rows 1 and 2 and has height.
        list().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(list().getWidth(), list().getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
        android.graphics.Rect divider = ((android.graphics.drawable.Drawable) org.robolectric.util.ReflectionHelpers
                .getField(list().getItemDecorationAt(0), "mDivider")).getBounds();
        assertEquals(list().getChildAt(2).getTop(), divider.bottom);
        assertTrue(divider.height() > 0);

        server.serve("/news/feed.xml", "application/rss+xml", TestServer.rss("News", 4));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        awaitIdleList();
        // Four entries, not seven, so the three episodes already stored were matched instead of
        // added again.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Episode 4", title(0));
    }

    @Test
    public void unreadableFeedStopsTheSpinnerAndKeepsTheList() {
        server.serve("/news/feed.xml", "application/rss+xml", TestServer.rss("News", 2));
        startFromLauncher();
        // HTML served where RSS is expected cannot be parsed; the refresh must toast
        // unable_to_refresh and keep both entries.
        server.serve("/news/feed.xml", "text/html", "<html><body>Moved</p></body></html>");
        activity.refresh(true);
        awaitIdleList();
        assertEquals(activity.getString(R.string.unable_to_refresh), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list().getAdapter().getItemCount());

        // With the path gone the server answers 404, and the list still keeps its two entries.
        server.remove("/news/feed.xml");
        activity.refresh(true);
        awaitIdleList();
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void aFeedCutOffMidItemAddsNoEntry() {
        server.serve("/news/feed.xml", "application/rss+xml", TestServer.rss("News", 2));
        startFromLauncher();
        String feed = TestServer.rss("News", 3);
        // Cuts the text just before episode 3's description, inside its item. The toast appears
        // and the count stays at 2, so the partial item is not stored.
        server.serve("/news/feed.xml", "application/rss+xml", feed.substring(0, feed.indexOf("About episode 3")));
        activity.refresh(true);
        awaitIdleList();
        assertEquals(activity.getString(R.string.unable_to_refresh), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void tappingAnEntryOpensItAndSwipingShowsTheNext() {
        server.serve("/news/feed.xml", "application/rss+xml", TestServer.rss("News", 3));
        startFromLauncher();
        // Row 1 is Episode 2, so the detail opens on page index 1 with ep2's link as the base URL.
        list().getChildAt(1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), open.getComponent().getClassName());

        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
        WebViewPager pager = (WebViewPager) detail.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pages(pager).contains("http://quranalluhaidan.example/ep2"));
        // Moving to page 2, the oldest entry, makes the pager build ep1's page.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pages(pager).contains("http://quranalluhaidan.example/ep1"));
        String html = shadowOf((WebView) pager.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h2>Episode") && html.contains("About episode"));
    }

    /**
     * Gathers the base URL of each WebView child's last loadDataWithBaseURL call. Only pages the
     * pager has built appear, and a set ignores their order.
     */
    private static Set<String> pages(WebViewPager pager) {
        Set<String> pages = new HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++)
            pages.add(shadowOf((WebView) pager.getChildAt(i)).getLastLoadDataWithBaseURL().baseUrl);
        return pages;
    }
}
