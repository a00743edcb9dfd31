/*
 * Exercises RSSFeedProvider through the application's ContentResolver. The tests cover channel
 * inserts that return an existing id for a repeated title, and entry inserts that return the
 * existing row when a guid and title match, or when a title and date match. Other checks cover
 * per-channel listing through entrieslist/<id>, newest pubdate first, and change notifications
 * that fire only when the updated field moves. Further tests cover update, delete, MIME types, and
 * trimming of oversized channels when a provider instance is created.
 */
package com.dorvarel.quranalluhaidan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RSSFeedProviderTest {
    /**
     * The contract constants cover only the channels and entries collections, so per-channel lists
     * and the unknown path are built from this base.
     */
    private static final String BASE = "content://com.dorvarel.quranalluhaidan.provider.RSSFeed/";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * A repeated title makes insert return the first channel's URI, so the parsed id is the same
     * for both calls.
     */
    private long channel(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("link", "http://example.com/" + title);
        return ContentUris.parseId(resolver.insert(RSSFeedContract.Channels.CONTENT_URI, values));
    }

    /**
     * A null guid leaves the column out entirely, so the provider must match the entry by other
     * fields.
     */
    private static ContentValues entry(long channel, String title, String guid, String pubdate) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channel);
        values.put("title", title);
        if (guid != null)
            values.put("guid", guid);
        values.put("pubdate", pubdate);
        return values;
    }

    private Uri insert(ContentValues values) {
        return resolver.insert(RSSFeedContract.Entries.CONTENT_URI, values);
    }

    /**
     * The array is sized from getCount and filled in cursor order, which is the provider's sort
     * order; only the title column is requested.
     */
    private String[] titles(long channel) {
        try (Cursor cursor = resolver.query(Uri.parse(BASE + "entrieslist/" + channel), new String[] {"title"}, null, null, null)) {
            String[] titles = new String[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++)
                titles[i] = cursor.getString(0);
            return titles;
        }
    }

    @Test
    public void storesChannelsAndEntriesWithoutDuplicates() {
        long channel = channel("news");
        assertEquals(channel, channel("news"));
        assertNotEquals(channel, channel("other"));

        Uri first = insert(entry(channel, "One", "g1", "2024-01-01 10:00:00"));
        // Same guid, title and date: the provider returns the first row's URI instead of adding a
        // second row.
        assertEquals(first, insert(entry(channel, "One", "g1", "2024-01-01 10:00:00")));
        insert(entry(channel, "Three", null, "2024-01-03 10:00:00"));
        insert(entry(channel, "Two", null, "2024-01-02 10:00:00"));
        insert(entry(channel("other"), "Elsewhere", null, "2024-01-05 10:00:00"));

        // Sorted by pubdate, not insert order: Three (Jan 3), Two (Jan 2), One (Jan 1). Elsewhere
        // belongs to the other channel and is excluded.
        org.junit.Assert.assertArrayEquals(new String[] {"Three", "Two", "One"}, titles(channel));
    }

    @Test
    public void anEntryWithoutAChannelIsStoredUnderChannelZero() {
        ContentValues values = new ContentValues();
        values.put("title", "Loose");
        insert(values);
        // An entry inserted with no channel_id is listed under channel 0.
        org.junit.Assert.assertArrayEquals(new String[] {"Loose"}, titles(0));
    }

    @Test
    public void entriesMatchByGuidAndTitleElseByTitleThumbAndDate() {
        long channel = channel("news");
        Uri byGuid = insert(entry(channel, "One", "g1", "2024-01-01 10:00:00"));
        // A matching guid with a different title still creates a new row, so the guid alone does
        // not identify an entry.
        assertNotEquals(byGuid, insert(entry(channel, "Renamed", "g1", "2024-01-01 10:00:00")));

        Uri byTitle = insert(entry(channel, "Two", null, "2024-01-02 10:00:00"));
        // Without a guid, the same title with a different pubdate counts as a different entry.
        assertNotEquals(byTitle, insert(entry(channel, "Two", null, "2024-02-02 10:00:00")));
        ContentValues undated = entry(channel, "Two", null, "2024-03-02 10:00:00");
        // With has_date false the March pubdate is not compared, so the title alone matches the
        // January 2 row and its URI comes back.
        undated.put("has_date", false);
        assertEquals(byTitle, insert(undated));
    }

    @Test
    public void updatedEntryIsOverwrittenAndNotifiedOnlyWhenItChanged() {
        long channel = channel("news");
        ContentValues values = entry(channel, "One", "g1", "2024-01-01 10:00:00");
        values.put("updated", "2024-01-01 11:00:00");
        Uri uri = insert(values);
        // Drops the notifications from the first insert, so the size check below sees only what
        // the re-inserts trigger.
        shadowOf(resolver).getNotifiedUris().clear();

        values.put("description", "new text");
        insert(values);
        // An unchanged updated value sends no notification, even though the description differs.
        assertEquals(0, shadowOf(resolver).getNotifiedUris().size());
        values.put("updated", "2024-01-01 12:00:00");
        insert(values);
        // A newer updated value notifies the entry's own URI, and the description read afterwards
        // is the new text.
        assertEquals(uri, shadowOf(resolver).getNotifiedUris().get(0).uri);
        try (Cursor cursor = resolver.query(uri, new String[] {"description"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("new text", cursor.getString(0));
        }
    }

    @Test
    public void updatesDeletesAndTypesById() {
        long channel = channel("news");
        Uri uri = insert(entry(channel, "One", null, "2024-01-01 10:00:00"));
        ContentValues read = new ContentValues();
        read.put("has_been_read", true);
        // Item URIs address exactly one row each for update and delete; afterwards the channel's
        // list is empty.
        assertEquals(1, resolver.update(uri, read, null, null));
        assertEquals(1, resolver.delete(uri, null, null));
        assertEquals(0, titles(channel).length);

        // Collections and per-channel lists report the dir type, while single ids report the item
        // type.
        assertEquals("vnd.android.cursor.dir/vnd.andromo.rssfeed.channel", resolver.getType(RSSFeedContract.Channels.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.andromo.rssfeed.channel", resolver.getType(Uri.parse(BASE + "channels/1")));
        assertEquals("vnd.android.cursor.dir/vnd.andromo.rssfeed.entry", resolver.getType(RSSFeedContract.Entries.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.andromo.rssfeed.entry", resolver.getType(uri));
        assertEquals("vnd.android.cursor.dir/vnd.andromo.rssfeed.entry", resolver.getType(Uri.parse(BASE + "entrieslist/1")));
        try {
            resolver.query(Uri.parse(BASE + "unknown"), null, null, null, null);
            // An unmatched path must make query throw IllegalArgumentException; reaching fail
            // means it returned normally.
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void openingTrimsAChannelOverTwoHundredEntriesToItsNewestHundred() {
        long channel = channel("news");
        // One second apart: minutes are i/60 and seconds i%60. For example, i = 200 gives
        // 10:03:20, the newest entry, and i = 0 gives 10:00:00.
        for (int i = 0; i < 201; i++)
            insert(entry(channel, "Entry " + i, "g" + i, String.format("2024-01-01 10:%02d:%02d", i / 60, i % 60)));

        // Building a fresh provider runs its onCreate; the trim is expected to be visible only
        // after this point.
        Robolectric.buildContentProvider(RSSFeedProvider.class).create();

        String[] titles = titles(channel);
        // 201 entries exceed the limit of 200, so only the newest 100 remain: Entry 200 first,
        // down to Entry 101.
        assertEquals(100, titles.length);
        assertEquals("Entry 200", titles[0]);
        assertEquals("Entry 101", titles[99]);
    }
}
