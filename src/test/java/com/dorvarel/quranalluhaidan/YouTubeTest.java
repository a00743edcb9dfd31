/*
 * Tests YouTube43790 against an Atom channel feed served through the proxied TestServer. The list
 * must show the newest video first. A second launch right away must make no new request, while a
 * menu refresh 1.1 s later fetches again and shows only the new feed's videos. Clicking a row must
 * start a VIEW intent for that video's watch URL. requests counts every fetch that the refresh
 * rule allows.
 */
package com.dorvarel.quranalluhaidan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A channel's video list. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    private final TestServer server = new TestServer().asProxy();
    private YouTube43790 activity;

    @After
    public void tearDown() {
        server.close();
    }

    /** A channel feed of the videos from..count, video i published on January i. */
    private void serveChannel(int from, int count) {
        // The published date appends i directly after "2024-01-0", so only single-digit values of
        // i give a valid day.
        StringBuilder feed = new StringBuilder("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:yt=\"yt\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\"><title>Channel</title>");
        for (int i = from; i <= count; i++)
            feed.append("<entry><yt:videoId>v").append(i).append("</yt:videoId><title>Video ").append(i)
                    .append("</title><published>2024-01-0").append(i).append("T10:00:00+00:00</published>")
                    .append("<media:group><media:description>About ").append(i).append("</media:description>")
                    .append("</media:group></entry>");
        // Each call replaces the whole feed; for example, serveChannel(2, 4) no longer contains
        // video 1.
        server.serve("/feeds/videos.xml", "application/atom+xml", feed.append("</feed>").toString());
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String title(int row) {
        return ((TextView) list().getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    private void start(int expected) {
        activity = Robolectric.buildActivity(YouTube43790.class).setup().get();
        // Waits for exactly the expected number of bound rows, since the load finishes after setup
        // returns.
        PodcastTest.await(() -> list().getChildCount() == expected);
    }

    @Test
    public void listsTheChannelRefreshesAtMostEveryFiveMinutesAndOpensVideos() {
        serveChannel(1, 3);
        start(3);
        assertEquals("Video 3", title(0));
        assertEquals("Video 1", title(2));
        assertEquals(1, server.requests.get());

        start(3);
        // A second activity launched at once is shown from stored entries, so the request count
        // stays at 1.
        assertEquals(1, server.requests.get());

        Await.sleep(1100);
        serveChannel(2, 4);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        PodcastTest.await(() -> list().getChildCount() == 3 && title(0).equals("Video 4"));
        assertEquals(2, server.requests.get());
        // The new list is Video 4, 3 and 2; video 1, absent from the new feed, is not listed.
        assertEquals("Video 2", title(2));

        list().getChildAt(1).performClick();
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        // Row 1 is Video 3, so the intent opens the watch URL with video id v3.
        assertEquals("http://www.youtube.com/watch?v=v3", watch.getDataString());
    }
}
