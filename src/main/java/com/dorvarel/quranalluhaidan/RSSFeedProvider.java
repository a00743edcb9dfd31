/*
 * Keeps RSS channels and their entries in an SQLite database and serves them through content URIs:
 * all channels, one channel, all entries, one entry and one channel's entries, plus an icon
 * pattern that no method handles. insertInternal deduplicates, matching channels by title and link
 * and entries by guid or by title and thumb, and turns a repeated entry into an update that
 * notifies observers only for certain changed fields. getDatabaseHelper builds the DatabaseHelper
 * lazily; its constructor sets the static cacheDir and trims long channels, and cacheDir later
 * holds the thumbnail paths that openFile opens through each entry's _data column.
 */
package com.dorvarel.quranalluhaidan;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider {

    /**
     * Shared by every instance and set in the DatabaseHelper constructor from
     * Context.getExternalCacheDir; clearCachedFiles empties it and insertInternal builds thumbnail
     * paths inside it, so both depend on the helper having been constructed first.
     */
    private static File cacheDir;

    private static final UriMatcher uriMatcher;
    static {
        // Every switch below handles only the codes it lists and throws IllegalArgumentException
        // for the rest.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Channel codes: 1 is the channel list, 2 one channel whose numeric id is path segment 1,
        // 7 that channel's icon.
        uriMatcher.addURI("com.dorvarel.quranalluhaidan.provider.RSSFeed", "channels", 1);
        uriMatcher.addURI("com.dorvarel.quranalluhaidan.provider.RSSFeed", "channels/#", 2);
        uriMatcher.addURI("com.dorvarel.quranalluhaidan.provider.RSSFeed", "channels/#/icon", 7);

        // Entry codes: 3 is the entry list, 4 one entry by id, 5 the entries of the channel whose
        // id is path segment 1.
        uriMatcher.addURI("com.dorvarel.quranalluhaidan.provider.RSSFeed", "entries", 3);
        uriMatcher.addURI("com.dorvarel.quranalluhaidan.provider.RSSFeed", "entries/#", 4);
        uriMatcher.addURI("com.dorvarel.quranalluhaidan.provider.RSSFeed", "entrieslist/#", 5);
    }

    /**
     * Used for querying an Channel
     */
    private static HashMap<String, String> channelProjectionMap;
    static {
        // Every rssfeed_channel column maps to itself; query sets this map only for code 1, where
        // SQLiteQueryBuilder refuses a requested column outside these four and a null projection
        // selects exactly them.
        channelProjectionMap = new HashMap<String, String>();
        channelProjectionMap.put("_id", "_id");
        channelProjectionMap.put("title", "title");
        channelProjectionMap.put("last_update", "last_update");
        channelProjectionMap.put("link", "link");
    }

    /**
     * Used for querying an Entry
     */
    private static HashMap<String, String> entryProjectionMap;
    static {
        // Maps all sixteen rssfeed_entry columns to themselves and is set by query for codes 3 and
        // 5; codes 2 and 4 set no map, so their projections are passed through as given.
        entryProjectionMap = new HashMap<String, String>();
        entryProjectionMap.put("_id", "_id");
        entryProjectionMap.put("channel_id", "channel_id");
        entryProjectionMap.put("title", "title");
        entryProjectionMap.put("description", "description");
        entryProjectionMap.put("summary", "summary");
        entryProjectionMap.put("content", "content");
        entryProjectionMap.put("guid", "guid");
        entryProjectionMap.put("link", "link");
        entryProjectionMap.put("pubdate", "pubdate");
        entryProjectionMap.put("updated", "updated");
        entryProjectionMap.put("author", "author");
        entryProjectionMap.put("thumb", "thumb");
        entryProjectionMap.put("has_been_read", "has_been_read");
        entryProjectionMap.put("last_update", "last_update");
        entryProjectionMap.put("media_link", "media_link");
        entryProjectionMap.put("_data", "_data");
    }

    /**
     * Owns the schema at version 4 and the on-disk housekeeping: onUpgrade migrates or rebuilds
     * the tables, and trimOldEntries prunes each channel's oldest entries together with their
     * thumbnail files.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {
    	
    	DatabaseHelper(Context context) {
            super(context, "rssfeed.db", null, 4 /* database version */);
            
            // cacheDir must be set before trimOldEntries, because the getWritableDatabase call
            // inside it can run onUpgrade, whose rebuild path calls clearCachedFiles on cacheDir.
            cacheDir = context.getExternalCacheDir();            
            
            // Opening the database here means onCreate or onUpgrade and the trim all run when the
            // helper is built, which getDatabaseHelper does on its first call.
            trimOldEntries();
        }

        /**
         * Both tables put an AUTOINCREMENT _id at column 0, which the readers calling getLong(0)
         * rely on; channel title and link are each UNIQUE, so a second channel reusing either
         * value cannot be inserted.
         */
        @Override
        public final void onCreate(SQLiteDatabase db) {
            
        	/* Create table for channel */
            db.execSQL("CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE,link TEXT UNIQUE,last_update TEXT);");

            /* Create table for entry */
            db.execSQL("CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,title TEXT,description TEXT,summary TEXT,content TEXT,link TEXT,pubdate TEXT,updated TEXT,author TEXT,thumb TEXT,has_been_read boolean,media_link TEXT,guid TEXT,last_update TEXT,_data TEXT);");

        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            assert newVersion == 4; // make sure version number is what we expect
            // A target other than 4, or a starting version outside 1 to 4, drops both tables,
            // deletes the cached files and recreates the empty schema, losing every channel and
            // entry.
            if (newVersion != 4 || oldVersion <= 0 || oldVersion > 4) {
                db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
                db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
                clearCachedFiles();
                onCreate(db);
                return;
            }

            // each step falls through to the next one
            switch (oldVersion) {
                // Starting at version 1 runs all three ALTERs, at 2 the last two, at 3 only the
                // last; a version-2 database thus gains guid and last_update. Each SQLException,
                // such as for a column that already exists, is swallowed so the following steps
                // still run.
                case 1:
                    try {
                        db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
                    } catch (SQLException e) {
                    }
                case 2:
                    try {
                        db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
                    } catch (SQLException e) {
                    }
                case 3:
                    try {
                        db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
                    } catch (SQLException e) {
                    }
            }

        }

        /**
         * Deletes each name listed directly in cacheDir without descending into subdirectories;
         * File.delete just returns false for a directory that is not empty. Nothing happens when
         * cacheDir is not an existing directory.
         */
        private static void clearCachedFiles() {
            if (cacheDir.isDirectory()) {
                final String[] list = cacheDir.list();
                for (int i = 0, listLength = list.length; i < listLength; i++) {
                    new File(cacheDir, list[i]).delete();
                }
            }
        }

        /**
         * Trimming starts only above this count but then keeps 100: a channel with 250 entries
         * loses its 150 oldest, while one with exactly 200 is left alone.
         */
        private static final int MAX_ENTRIES_PER_CHANNEL = 200;

        /**
         * For each channel with more than MAX_ENTRIES_PER_CHANNEL entries,
         * removes all but the newest 100 entries and their cached files.
         */
        private void trimOldEntries() {
            SQLiteDatabase db = getWritableDatabase();

            // -- get all channels from database --
            String sql = "SELECT * FROM rssfeed_channel";
            Cursor channels = db.rawQuery(sql, null);
            Cursor smallRelSet = null;
            if (channels != null) {
                if (channels.moveToFirst()) {
                    do {
                        // _id is the first column of rssfeed_channel, hence index 0.
                        long id = channels.getLong(0);

                        // -- count the entries of this channel --
                        SQLiteStatement checkStatement = db.compileStatement(
                                "SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + id);

                        long relEntriesCount = checkStatement.simpleQueryForLong();
                        checkStatement.close();
                        // In the subquery LIMIT -1 means no limit and OFFSET 100 skips the first
                        // 100 rows by descending pubdate, leaving every older entry; pubdate is
                        // TEXT, so the order follows the string order of the stored values.
                        if (relEntriesCount > MAX_ENTRIES_PER_CHANNEL) {
                            // -- get all but the newest 100 entries --
                            smallRelSet = db.rawQuery(
                                    "SELECT * FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id="
                                    + id + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)", null);
                            // -- remove their cached files --
                            if (smallRelSet.moveToFirst()) {
                                do {
                                    String imgUrl;
                                    int dataColumn = smallRelSet.getColumnIndex("_data");
                                    if (dataColumn != -1) {
                                        imgUrl = smallRelSet.getString(dataColumn);
                                    } else {
                                        // continue inside a do-while jumps to the moveToNext test,
                                        // so a row without a _data column is skipped rather than
                                        // ending the loop.
                                        continue;
                                    }
                                    
                                    // Entries inserted without a thumb have an empty _data, and a
                                    // File with an empty path reports exists() as false, so
                                    // nothing is deleted for them.
                                    final File localUriFile = new File(imgUrl);
                                    if (localUriFile.exists()) {
                                        localUriFile.delete();
                                    }
                                } while (smallRelSet.moveToNext());
                            }                                
                            // Files are removed before the DELETE, which repeats the same
                            // subquery, because once the rows are gone their _data paths can no
                            // longer be read.
                            smallRelSet.close();
                            // -- remove these entries --
                            db.execSQL("DELETE FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id="
                                    + id + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)");
                        }
                    } while (channels.moveToNext());
                }
                channels.close();

                if (smallRelSet != null) {
                    smallRelSet.close();
                }
            }                
        }
    }

    /**
     * One helper per provider instance, built on the first getDatabaseHelper call and reused
     * afterwards.
     */
    private DatabaseHelper databaseHelper;

    @Override
    public final SQLiteOpenHelper getDatabaseHelper(final Context context) {        
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(context);
        }        
        return databaseHelper;
    }

    /**
     * Tries to find a channel by title and link.
     *
     * @param db
     *            the SQLiteDatabase
     * @param title
     *            an channel title to retrieve
     * @param link
     *            the channel link
     * @return the id of the channel in the database or null if no channel was found
     */
    private static Long findChannelId(SQLiteDatabase db, final String title, final String link) {
        // Because title and link are each UNIQUE, at most one row can match both; its _id is read
        // from column 0.
        Long channel_id = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM rssfeed_channel WHERE title=? AND link=?",
                    new String[]{
                        title, link
                    });
            if (cursor.moveToFirst()) {
                channel_id = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return channel_id;
    }

    private static boolean hasChangedFields(Map<String, String> dbEntries,
                                            ContentValues values,
                                            List<String> fields) {
        // Checks every listed field without stopping early: two nulls count as equal, null against
        // a value counts as changed, otherwise equals decides. The stored side from the find
        // methods is a String from Cursor.getString, so a new value of another type, such as an
        // Integer, never equals it; an author omitted on both inserts is null on both sides and
        // unchanged.
        boolean changed = false;
        for (String field : fields) {
            Object existingObject = dbEntries.get(field);
            Object newObject = values.get(field);

            if ((existingObject == null) || (newObject == null)) {
                if (existingObject != newObject) {
                    changed = true;
                }
            } else if (!existingObject.equals(newObject)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Tries to find a entry by guid.
     *
     * @param db
     *            the SQLiteDatabase
     * @param channel_id
     *            belonging to the entry
     * @param guid
     *            an guid to retrieve
     * @param title
     *            the entry title to retrieve (optional)
     * @return the columns of the entry or null if no entry was found
     */
    private static Map<String, String> findEntryByGuid(SQLiteDatabase db,
                                                       final long channel_id,
                                                       final String guid,
                                                       final String title) {
        Map<String, String> result = null;
        Cursor cursor = null;
        try {
            // A null or empty guid skips the query and returns null; since insertInternal defaults
            // a missing guid to an empty string, such entries are matched only by
            // findEntryByTitle.
            if ((guid != null) && (guid.length() > 0)) {
                ArrayList<String> arguments = new ArrayList<String>();
                arguments.add(guid);
                // channel_id is bound as text; SQLite applies the column's INTEGER affinity to the
                // bound value, so it still matches the stored number.
                arguments.add(Long.toString(channel_id));
                String query = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
                if (title != null) {
                    arguments.add(title);
                    query += " AND title=?";
                }

                cursor = db.rawQuery(query, arguments.toArray(new String[arguments.size()]));
                if (cursor.moveToFirst()) {
                    Long entry_id = cursor.getLong(0);

                    result = new HashMap<String, String>();
                    result.put("_id", Long.toString(entry_id));
                    result.put("updated",
                            cursor.getString(cursor.getColumnIndexOrThrow("updated")));
                    // Column 0 is _id, already stored above, so copying starts at 1; every other
                    // column lands under its own name as a string, and the loop rewrites the
                    // updated key with the same value.
                    for (int i = 1; i < cursor.getColumnCount(); i++) {
                        result.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Tries to find a entry by title and thumb.
     *
     * @param db
     *            the SQLiteDatabase
     * @param channel_id
     *            belonging to the entry
     * @param title
     *            an title to retrieve
     * @param pubdate
     *            the entry pubdate to retrieve (optional)
     * @param thumb
     *            the entry thumb to retrieve
     * @return the columns of the entry or null if no entry was found
     */
    private static Map<String, String> findEntryByTitle(SQLiteDatabase db,
                                                        final long channel_id,
                                                        final String title,
                                                        final String pubdate,
                                                        final String thumb) {
        Map<String, String> result = null;
        Cursor cursor = null;
        try {
            ArrayList<String> arguments = new ArrayList<String>();
            arguments.add(title);
            arguments.add(Long.toString(channel_id));
            arguments.add(thumb);

            String query = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
            // Without pubdate only title, channel and thumb must match; insertInternal passes null
            // when has_date is false, so a re-sent item with the same title and thumb but a new
            // pubdate is found rather than inserted again.
            if (pubdate != null) {
                arguments.add(pubdate);
                query += " AND pubdate=?";
            }

            cursor = db.rawQuery(query, arguments.toArray(new String[arguments.size()]));
            if (cursor.moveToFirst()) {
                Long entry_id = cursor.getLong(0);

                result = new HashMap<String, String>();
                result.put("_id", Long.toString(entry_id));
                result.put("updated",
                        cursor.getString(cursor.getColumnIndexOrThrow("updated")));
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    result.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public final Uri insertInternal(Uri url, ContentValues initialValues) {
        // has_date is a control flag, not a column: it defaults to true when absent, decides
        // whether pubdate takes part in the title lookup, and is removed from the copy below so
        // the insert does not name a column the table lacks.
        Boolean hasDate = (initialValues != null) ? initialValues.getAsBoolean("has_date") : null;
        if (hasDate == null) {
            hasDate = true;
        }

		ContentValues values;
	    // Working on a copy leaves the caller's ContentValues unchanged while defaults are added.
	    values = initialValues != null ? new ContentValues(initialValues) : new ContentValues();
        if (values.containsKey("has_date")) {
            values.remove("has_date");
        }

        int match = uriMatcher.match(url);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Uri newUrl;
        Long id;
        final String errorString;

        switch (match) {
            case 1: /* channels */
                /** Default values */
                if (values.containsKey("title") == false) {
                    // A missing title becomes the system untitled string, so two channels inserted
                    // without title or link receive identical values and the second call returns
                    // the first channel's URI.
                    Resources r = Resources.getSystem();
                    values.put("title", r.getString(android.R.string.untitled));
                }
                if (values.containsKey("link") == false) {
                    values.put("link", "");
                }
                if (values.containsKey("last_update") == false) {
                    values.put("last_update", "");
                }

                /**
                 *  Find out if this channel already exists, else a new channel can be
                 *  inserted without an double entry.
                 */
                String channelTitle = (String) values.get("title");
                String channelLink = (String) values.get("link");
                id = findChannelId(db, channelTitle, channelLink);

                // An existing channel is returned as it is: its stored fields, such as
                // last_update, are not updated and no observers are notified.
                if (id != null) {
                    // Return uri with the id of the existing channel
                    return ContentUris.withAppendedId(RSSFeedContract.Channels.CONTENT_URI, id);
                }

                /* Inserts a new channel. */
                id = db.insert("rssfeed_channel", "title", values);

                /* The channel was inserted correctly. */
                if (id >= 0) {
                    newUrl = ContentUris.withAppendedId(RSSFeedContract.Channels.CONTENT_URI, id);
                    /* Notify the ContentObservers. */
                    assert newUrl != null;
                    notifyChange(newUrl);
                    return newUrl;
                }
                // Reached when insert returns -1, for example for a channel with a new link but a
                // title already stored, which the UNIQUE title column rejects.
                errorString = "could not insert content values: ";
                throw new IllegalStateException(errorString + values);

            /************************* entries ********************************/

            case 3: /* entries */
                /** Default values */
                if (values.containsKey("channel_id") == false) {
                    // Without channel_id the entry is filed under channel 0.
                    values.put("channel_id", 0);
                }
                if (values.containsKey("title") == false) {
                    Resources r = Resources.getSystem();
                    values.put("title", r.getString(android.R.string.untitled));
                }
                if (values.containsKey("description") == false) {
                    values.put("description", "");
                }
                if (values.containsKey("summary") == false) {
                    values.put("summary", "");
                }
                if (values.containsKey("content") == false) {
                    values.put("content", "");
                }
                if (values.containsKey("link") == false) {
                    values.put("link", "");
                }
                if (values.containsKey("pubdate") == false) {
                    values.put("pubdate", DateParser.getCurrentDate());
                }
                if (values.containsKey("updated") == false) {
                    values.put("updated", "");
                }
                if (values.containsKey("thumb") == false) {
                    values.put("thumb", "");
                }
                if (values.containsKey("has_been_read") == false) {
                    values.put("has_been_read", false);
                }
                // Read after the defaults, so an absent updated yields the empty string and
                // isUpdate false.
                boolean isUpdate = !values.get("updated").equals("");
                if (values.containsKey("media_link") == false) {
                    values.put("media_link", "");
                }
                if (values.containsKey("guid") == false) {
                    values.put("guid", "");
                }
                // A missing or empty last_update is stamped with the current date on each insert,
                // and last_update is one of the fields compared in the second list near the end.
                if (values.containsKey("last_update") == false || values.get("last_update").equals("")) {
                    values.put("last_update", DateParser.getCurrentDate());
                }

                /* Find out if this entry already exists, else a new entry can be
                inserted without an double entry. */
                Long channel_id = values.getAsLong("channel_id");

                String title = (String) values.get("title");
                String guid = (String) values.get("guid");
                String thumb = (String) values.get("thumb");

                Map<String, String> existingEntry;

                // The guid lookup also requires the same title, so a known guid with a changed
                // title falls through to findEntryByTitle and, if that finds nothing either, is
                // inserted as a new row.
                existingEntry = findEntryByGuid(db,  channel_id,  guid,  title);

                if (existingEntry == null) {
                    String date = null;
                    if (hasDate) {
                        date = (String) values.get("pubdate");
                    }

                    existingEntry = findEntryByTitle(db, channel_id, title, date, thumb);
                }

                if (existingEntry == null) {
                    // Try to insert
                    try {
                        id = db.insert("rssfeed_entry", "title", values);
                        // This throw is caught by the catch below like any other exception in the
                        // block, so a failed entry insert returns null instead of propagating.
                        if (id < 0) {
                            throw new IllegalStateException("could not insert content values: " + values);
                        }

                        // Inserted successfully
                        newUrl = ContentUris.withAppendedId(RSSFeedContract.Entries.CONTENT_URI, id);

                        /* Path of the thumbnail in the cache directory. */
                        File path;
                        // The path needs the row id, so it is written by a second update after the
                        // insert; id 42 gives thumb_42.bmp in cacheDir. Only the path is recorded
                        // here, and openFile later opens whatever file stands at it.
                        if (thumb != null && !thumb.equals("")) {
                            if (!cacheDir.exists()) {
                                cacheDir.mkdirs();
                            }
                            path = new File(cacheDir, "thumb_" + id.toString() + ".bmp");
                            values.put("_data", path.getPath());
                        } else {
                            values.put("_data", "");
                        }
                        db.update("rssfeed_entry", values, "_id=?",
                                new String[] {String.valueOf(id)});
                        /* Notify the ContentObservers. */
                        assert newUrl != null;
                        notifyChange(newUrl);
                        return newUrl;
                    } catch (Exception ex) {
                        ex.getMessage();
                        id = null;
                    }
                } else {
                    // The entry already exists, so it is treated as an update
                    final String existingId = existingEntry.get("_id");
                    id = null;
                    if (existingId != null) {
                        id = Long.parseLong(existingId);
                    }

                    // With a non-empty updated from the caller the row is rewritten with all
                    // values unconditionally, and observers hear of it only if the stored updated
                    // text differs: stored A and new B notifies, equal values rewrite silently.
                    if (isUpdate && (id != null)) {
                        // It's an update
                        String updateDate = existingEntry.get("updated");
                        final String newUpdateDate = (String) values.get("updated");

                        Uri feedUri = ContentUris.withAppendedId(RSSFeedContract.Entries.CONTENT_URI, id);
                        db.update("rssfeed_entry", values, "_id=?", new String[] {String.valueOf(id)});
                        assert (feedUri != null);

                        // Notify observers only if updated date has changed
                        if ((updateDate == null) || !updateDate.equals(newUpdateDate)) {
                            /* Notify the ContentObservers. */
                            notifyChange(feedUri);
                        }
                        return feedUri;
                    }

                    // Only changes in these fields notify the observers
                    boolean changed = hasChangedFields(existingEntry,  values,  Arrays.asList("title", "pubdate", "updated", "thumb", "media_link"));
                    if (changed || hasChangedFields(existingEntry, values,  Arrays.asList("description", "summary", "content", "link", "author", "last_update"))) {
                        Uri entryUri = ContentUris.withAppendedId(RSSFeedContract.Entries.CONTENT_URI, id);
                        db.update("rssfeed_entry", values, "_id=?", new String[] {String.valueOf(id)});
                        assert (entryUri != null);

                        if (changed) {                                
                            /* Notify the ContentObservers. */
                            notifyChange(entryUri);
                        }

                        return entryUri;
                    }
                }

                /* Nothing changed, no need to update; a failed insert gives null. */
                return (id != null) ? ContentUris.withAppendedId(RSSFeedContract.Entries.CONTENT_URI, id) : null;
                
            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }
    }

    @Override
    public final int deleteInternal(Uri url, String where, String[] whereArgs) {
        SQLiteDatabase db = openHelper.getWritableDatabase();

        int count;
        // For codes 2 and 4 path segment 1 is the digits matched by #, and a caller's where is
        // ANDed in parentheses: channels/5 with title=? deletes where _id=5 AND (title=?).
        // Deleting a channel leaves its entries, and deleting an entry leaves its thumbnail file.
        switch (uriMatcher.match(url)) {
            case 1:
                count = db.delete("rssfeed_channel", where, whereArgs);
                break;

            case 2:
                String channelId = url.getPathSegments().get(1);

                if (TextUtils.isEmpty(where)) {
                    where = "";
                } else {
                    where = " AND (" + where + ")";
                }
                count = db.delete("rssfeed_channel", "_id=" + channelId + where, whereArgs);
                break;

            case 3:
                count = db.delete("rssfeed_entry", where, whereArgs);
                break;

            case 4:
                String segment = url.getPathSegments().get(1);

                if (TextUtils.isEmpty(where)) {
                    where = "";
                } else {
                    where = " AND (" + where + ")";
                }
                count = db.delete("rssfeed_entry", "_id=" + segment + where, whereArgs);                
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }

        // The URL is notified whatever the count, including zero.
        notifyChange(url);
        return count;
    }

    @Override
    public final int updateInternal(Uri url, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        int count;
        // Ids and where clauses are composed as in deleteInternal: entries/9 with has_been_read=?
        // updates where _id=9 AND (has_been_read=?).
        switch (uriMatcher.match(url)) {
            case 1:
                count = db.update("rssfeed_channel", values, where, whereArgs);
                break;

            case 2:
                String channelId = url.getPathSegments().get(1);
                // Get the channel ID from the URI
                count = db.update(
                        "rssfeed_channel",
                        values,
                        "_id=" + channelId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;

            case 3:
                count = db.update("rssfeed_entry", values, where, whereArgs);
                break;            
                
            case 4:
                String segment = url.getPathSegments().get(1);
                // Get the entry ID from the URI
                count = db.update(
                        "rssfeed_entry",
                        values,
                        "_id=" + segment
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;
                
            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }

        /* Notify the ContentObservers. */
        notifyChange(url);
        return count;
    }

    @Override
    public String getType(Uri url) {
        // Code 5 reports the same directory type as code 3, since both return lists of entries;
        // code 7 has no type and throws.
        switch (uriMatcher.match(url)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.andromo.rssfeed.channel";
            case 2:
                return "vnd.android.cursor.item/vnd.andromo.rssfeed.channel";
            case 3:
                return "vnd.android.cursor.dir/vnd.andromo.rssfeed.entry";
            case 4:
                return "vnd.android.cursor.item/vnd.andromo.rssfeed.entry";
                
            case 5:
                return "vnd.android.cursor.dir/vnd.andromo.rssfeed.entry";                

            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }
    }    
    
    @Override
    public ParcelFileDescriptor openFile(final Uri url, final String mode) throws FileNotFoundException {
        // Only single-entry URIs are served: openFileHelper queries that entry's _data column and
        // opens the file at that path, so a missing or empty path surfaces as
        // FileNotFoundException, rethrown here without the original message.
        if (uriMatcher.match(url) == 4) {
            try {
                return openFileHelper(url, mode);
            } catch (final FileNotFoundException e) {
                throw new FileNotFoundException();
            }
        }

        throw new IllegalArgumentException("openFile only supported for entry id");
    }

    /**
     * Get requested values from database
     */
    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy;

        // Codes 2 and 4 restrict by the id in path segment 1 and code 5 by channel_id; lists of
        // entries default to pubdate DESC, and a non-empty sortOrder from the caller replaces that
        // default.
        switch (uriMatcher.match(url)) {
            case 1:
                qb.setTables("rssfeed_channel");
                qb.setProjectionMap(channelProjectionMap);
                orderBy = null;
                break;

            case 2:
                qb.setTables("rssfeed_channel");
                qb.appendWhere("_id=" + url.getPathSegments().get(1));
                orderBy = null;
                break;

            case 3:
                qb.setTables("rssfeed_entry");
                qb.setProjectionMap(entryProjectionMap);
                orderBy = "pubdate DESC";
                break;

            case 4:
                qb.setTables("rssfeed_entry");
                qb.appendWhere("_id=" + url.getPathSegments().get(1));
                orderBy = null;
                break;
                
            case 5:
                qb.setTables("rssfeed_entry");
                qb.appendWhere("channel_id=" + url.getPathSegments().get(1));
                qb.setProjectionMap(entryProjectionMap);
                orderBy = "pubdate DESC";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }

        // If no sort order is specified use the default
        String effectiveOrderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            effectiveOrderBy = orderBy;
        } else {
            effectiveOrderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = openHelper.getReadableDatabase();		
		final String groupBy = null;
		final String having = null;
		// SQLiteQueryBuilder combines the restriction appended from the URI with the caller's
		// selection using AND.
		final Cursor qbCursor = qb.query(db, projection, selection, selectionArgs, groupBy, having, effectiveOrderBy);
		
		// Tell the cursor what url to watch, so it knows when its source data changes
		qbCursor.setNotificationUri(getContext().getContentResolver(), url);
		
        return qbCursor;
    }
}
