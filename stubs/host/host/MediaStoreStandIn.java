/*
 * Stand-in for the device's media store (the system's "media" provider), which Robolectric does
 * not have: it keeps the rows the app adds and answers their MIME type, which RingtoneManager asks
 * before it takes a sound as a default. It is registered both as "media" and as "0@media", the
 * authority with the user's id that RingtoneManager asks through.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<ContentValues>();

    public static MediaStoreStandIn register() {
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, store);
        return store;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public synchronized String getType(Uri uri) {
        int id = (int) ContentUris.parseId(uri);
        return (id >= 1 && id <= rows.size()) ? rows.get(id - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    /** The values of the row the URI names. */
    public synchronized ContentValues row(Uri uri) {
        // An id below 1 or past the last row throws here, where getType gives null.
        return rows.get((int) ContentUris.parseId(uri) - 1);
    }

    /**
     * Queries give null, and update and delete change nothing, unlike the device's media provider.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
