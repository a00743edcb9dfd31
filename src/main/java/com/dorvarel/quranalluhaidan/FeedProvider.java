/*
 * Stores feeds and videos in two SQLite tables behind four URIs: each table and one row of each.
 * The UriMatcher code picks the table from TABLES, and where and whereArgs turn an item URI into
 * an _id condition ahead of the caller's own condition. insertInternal first looks a row up by its
 * natural key and inserts only when none is found, and every write then calls notifyChange.
 */
package com.dorvarel.quranalluhaidan;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The video feeds and their videos. A feed is found again by its title and link, a video by its
 * channel_id and video_id, so inserting either again gives back the row there is.
 */
public class FeedProvider extends SQLiteContentProvider {

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * These codes also index TABLES, whose slot 0 is never used because no code is 0.
     */
    private static final int FEEDS = 1, FEED = 2, VIDEOS = 3, VIDEO = 4;
    private static final String[] TABLES = {null, "feed", "feed", "video", "video"};

    static {
        uriMatcher.addURI(FeedContract.AUTHORITY, "feeds", FEEDS);
        uriMatcher.addURI(FeedContract.AUTHORITY, "feeds/#", FEED);
        uriMatcher.addURI(FeedContract.AUTHORITY, "videos", VIDEOS);
        uriMatcher.addURI(FeedContract.AUTHORITY, "videos/#", VIDEO);
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Schema version 1; onUpgrade does nothing, so raising this number changes no tables.
            super(context, "feeds.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // There are no unique constraints; insertInternal's lookup is what keeps feeds and
            // videos from repeating.
            db.execSQL("CREATE TABLE feed (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT, last_update TEXT)");
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, video_id TEXT,"
                    + " title TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public SQLiteOpenHelper getDatabaseHelper(Context context) {
        return new DatabaseHelper(context);
    }

    private static int match(Uri uri) {
        int code = uriMatcher.match(uri);
        // Every entry point goes through here, so an unknown URI always throws instead of reaching
        // SQL.
        if (code == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return code;
    }

    /** The item URI's id as a condition, with the caller's own condition. */
    private static String where(Uri uri, String selection) {
        int code = match(uri);
        if (code == FEEDS || code == VIDEOS)
            return selection;
        // The caller's condition is wrapped in parentheses so that an OR inside it cannot escape
        // the id test, e.g. "_id=? AND (a=1 OR b=2)".
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    /** The item URI's id first, then the caller's own values. */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        int code = match(uri);
        if (code == FEEDS || code == VIDEOS)
            return selectionArgs;
        int count = (selectionArgs != null) ? selectionArgs.length : 0;
        String[] args = new String[count + 1];
        // The id goes first to line up with the leading _id=? from where; for videos/7 with args
        // {"x"}, this gives {"7","x"}.
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0)
            System.arraycopy(selectionArgs, 0, args, 1, count);
        return args;
    }

    @Override
    public Uri insertInternal(Uri uri, ContentValues values) {
        int code = match(uri);
        // Item URIs are refused, because the database picks a new row's id.
        if (code != FEEDS && code != VIDEOS)
            throw new IllegalArgumentException("Insert into " + uri);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        String key = (code == FEEDS) ? "title=? AND link=?" : "channel_id=? AND video_id=?";
        String[] keys = (code == FEEDS) ? new String[] {values.getAsString("title"), values.getAsString("link")}
                : new String[] {values.getAsString("channel_id"), values.getAsString("video_id")};
        long id;
        try {
            // longForQuery throws SQLiteDoneException when no row matches, which is how a missing
            // row is told apart; when rows match, the first one's _id is used.
            id = DatabaseUtils.longForQuery(db, "SELECT _id FROM " + TABLES[code] + " WHERE " + key, keys);
            // An existing video is overwritten with the new values, while an existing feed is left
            // as it is.
            if (code == VIDEOS)
                db.update(TABLES[code], values, "_id=?", new String[] {String.valueOf(id)});
        } catch (android.database.sqlite.SQLiteDoneException notThere) {
            // insertOrThrow throws SQLException on failure instead of returning -1, so no bad id
            // reaches the URI.
            id = db.insertOrThrow(TABLES[code], null, values);
        }
        // The row URI, e.g. videos/12, is returned whether the row was new or already there.
        Uri row = ContentUris.withAppendedId(uri, id);
        notifyChange(row);
        return row;
    }

    @Override
    public int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // An item URI limits the change to its row; a table URI with no selection changes every
        // row.
        int count = openHelper.getWritableDatabase().update(TABLES[match(uri)], values, where(uri, selection), whereArgs(uri, selectionArgs));
        // The notice goes to the URI passed in, even when no row changed.
        notifyChange(uri);
        return count;
    }

    @Override
    public int deleteInternal(Uri uri, String selection, String[] selectionArgs) {
        int count = openHelper.getWritableDatabase().delete(TABLES[match(uri)], where(uri, selection), whereArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    /** Videos come newest first unless the caller orders them. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLES[code]);
        // Feeds get no default order, and a caller's order replaces pubdate DESC. The sort is by
        // text, which follows time order for dates in DateParser's stored form.
        String order = (TextUtils.isEmpty(sortOrder) && code == VIDEOS) ? "pubdate DESC" : sortOrder;
        Cursor cursor = builder.query(openHelper.getReadableDatabase(), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, order);
        // Ties the cursor to this URI, so later change notices for it reach those watching the
        // cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case FEEDS:
                return "vnd.android.cursor.dir/vnd.dorvarel.feed";
            case FEED:
                return "vnd.android.cursor.item/vnd.dorvarel.feed";
            case VIDEOS:
                return "vnd.android.cursor.dir/vnd.dorvarel.video";
            // Any code that gets here is the single-video code, since match throws for unknown
            // URIs.
            default:
                return "vnd.android.cursor.item/vnd.dorvarel.video";
        }
    }
}
