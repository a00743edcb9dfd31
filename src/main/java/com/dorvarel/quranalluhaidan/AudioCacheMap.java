/*
 * Thread-safe map from a file key to a CacheItem holding a path, a downloaded flag, a status and a
 * progress value. Setters create entries on demand through item(); getters fall back to
 * CacheItem.empty() and never add one. The map has two serial forms that must stay in step with
 * the fields: JSON, for the file AudioCacheSaver writes and AudioCacheLoader reads, and a parcel,
 * for intents. Status changes are reported to a single listener.
 */
package com.dorvarel.quranalluhaidan;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The downloads cache in memory. It travels between AudioCacheService and the services that save
 * and load it as a parcel, and is kept on disk as JSON. The copies live in the shared Podcasts
 * folder, so the same address always has the same path.
 */
public final class AudioCacheMap implements CacheStore, Parcelable {

    /** Never changed: the service replaces it by its own map before any change. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Only one listener at a time; a new one replaces the old, and null stops notifications.
     */
    private CacheListener listener;

    /**
     * Every caller holds the lock except fromJson and CREATOR, which fill a map no other thread
     * can see yet.
     */
    private CacheItem item(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        // An unknown key gets CacheItem.empty() without storing anything, so contains() still
        // answers false afterwards.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // The path depends only on the public Podcasts directory and a fixed subfolder, so every
        // map, EMPTY included, gives the same path.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "com.dorvarel.quranalluhaidan").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fileName, int progress) {
        item(fileName).progress = progress;
    }

    @Override
    public void setItemStatusWithProgress(String fileName, int progress, CacheItem.CacheStatus status) {
        // Progress and status lock separately, so another thread can see the new progress before
        // the new status.
        setProgress(fileName, progress);
        setStatus(fileName, status);
    }

    @Override
    public void setStatus(String fileName, CacheItem.CacheStatus status) {
        CacheListener notify;
        synchronized (this) {
            CacheItem item = item(fileName);
            // Only a real change of status notifies; setting the same status again is silent. The
            // listener is captured under the lock but called after the lock is released, so the
            // monitor is not held while it runs.
            notify = (item.status != status) ? listener : null;
            item.status = status;
        }
        if (notify != null)
            notify.onStatusChanged(fileName, status);
    }

    @Override
    public synchronized void setPath(String fileName, String localPath) {
        item(fileName).path = localPath;
    }

    @Override
    public synchronized void setDownloaded(String fileName, boolean downloaded) {
        item(fileName).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public synchronized boolean isDownloaded(String fileName) {
        return getItem(fileName).downloaded;
    }

    @Override
    public synchronized int getProgress(String fileName) {
        return getItem(fileName).progress;
    }

    @Override
    public synchronized CacheItem.CacheStatus getStatus(String fileName) {
        return getItem(fileName).status;
    }

    @Override
    public synchronized String getFilePath(String fileName) {
        return getItem(fileName).path;
    }

    /** The address's last segment, after a hash of the whole address that keeps names apart. */
    @Override
    public String getFileName(String uri) {
        // Puts the hex hash of the whole address in front of its last path segment. In that
        // segment, every character other than a letter, digit, dot, underscore or dash becomes an
        // underscore. An address ending in "01 Al-Fatiha.mp3" therefore gives the hash, then
        // "_01_Al-Fatiha.mp3". An address with no segment uses "audio".
        String last = Uri.parse(uri).getLastPathSegment();
        if (last == null || last.length() == 0)
            last = "audio";
        return Integer.toHexString(uri.hashCode()) + "_" + last.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public String createPath(String fileName) {
        // The argument is an address, not a stored key: it goes through getFileName before being
        // joined to the cache directory.
        return new File(getCacheDirectory(), getFileName(fileName)).getPath();
    }

    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Every field is stored except a null path: JSONObject.put drops a null value, so a
            // null path comes back from fromJson as an empty string.
            json.put(entry.getKey(), new JSONObject().put("path", item.path).put("downloaded", item.downloaded)
                    .put("status", item.status.name()).put("progress", item.progress));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = map.item(key);
            // Missing fields default to an empty path, false, status "NONE" and progress -1. An
            // unknown status name makes valueOf throw, which AudioCacheLoader reports as ERROR.
            item.path = value.optString("path");
            item.downloaded = value.optBoolean("downloaded");
            item.status = CacheItem.CacheStatus.valueOf(value.optString("status", "NONE"));
            item.progress = value.optInt("progress", -1);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The entry count comes first, then five fields per entry in a fixed order.
        // createFromParcel reads them back in exactly that order, so changing one side alone
        // misreads every entry after it.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.downloaded = in.readInt() != 0;
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
