/*
 * Connects a ContentProvider to one SQLiteOpenHelper. onCreate asks the subclass for the helper
 * once and keeps it in openHelper. The public insert, update and delete only pass their arguments
 * on to the subclass's internal methods. notifyChange lets those methods tell a URI's observers
 * after a write, and queries are left to subclasses.
 */
package com.dorvarel.quranalluhaidan;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * ContentProvider over one SQLite database. Subclasses give the helper and do the writes in
 * insertInternal, updateInternal and deleteInternal.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Null until onCreate runs; set once, then shared by every later call.
     */
    protected SQLiteOpenHelper openHelper;

    public abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    public abstract Uri insertInternal(Uri uri, ContentValues values);

    public abstract int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    public abstract int deleteInternal(Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        openHelper = getDatabaseHelper(getContext());
        // True tells the platform the provider loaded; creating the helper does not yet open the
        // database.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return insertInternal(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return updateInternal(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return deleteInternal(uri, selection, selectionArgs);
    }

    protected void notifyChange(Uri uri) {
        // A null originating observer means no registered observer of the URI is left out.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
