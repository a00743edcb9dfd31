/*
 * Holds an ordered list of AudioItems with a current index and the playback state, and uses the
 * repeat and shuffle modes from PlaylistDetails to choose the track that comes next or before.
 * PlaylistExpander turns the screen's string arrays into items, replaces each podcast feed entry
 * with its fetched episodes, and builds the Playlist only when every feed was read.
 * PlaylistFileTask writes a playlist's details, current index, items and a timestamp to a private
 * JSON file and reads them back. Both helper classes keep a TaskState that a cancel overrides.
 */
package com.dorvarel.quranalluhaidan;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, its current track and how it moves on. A playlist is built by
 * a PlaylistExpander from the screen's track arrays and kept as JSON by a PlaylistFileTask.
 */
public class Playlist extends PlaylistDetails {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { MANUAL }

    /** Why the track changes: a tap, or the end of the one playing. */
    public enum ChangeReason { MANUAL, COMPLETED }

    /**
     * Written by the player and read by PlaylistAdapter to label the current row; volatile so a
     * change made on one thread is seen on another.
     */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
     */
    private volatile int currentIndex = -1;
    private final Random random = new Random();

    Playlist(List<AudioItem> items) {
        // Copies the list, so later changes to the caller's list do not reach the playlist; the
        // AudioItems themselves are shared.
        this.items = new ArrayList<AudioItem>(items);
    }

    /** Playlists are shared by the screens and the player, which change them on the main thread. */
    static void checkState() {
        // Throws on any thread whose looper is not the main one, including a thread with no looper
        // at all.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("playlists change on the main thread only");
    }

    /** True when one of the entries is a podcast feed, which only EXPAND can turn into tracks. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array; a podcast entry with an empty file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PODCAST && files[i].length() > 0)
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 in a list of 3, clears the current track instead of
        // failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        // -1 never counts, so no row is current while there is no current track.
        return index != -1 && index == currentIndex;
    }

    public String getTrackFile(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matchesItem(item))
                return i;
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first item
            // whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /** The same playlist, maybe in another instance: the ids are equal. */
    public boolean matches(Playlist other) {
        // Compares ids only, so a reloaded copy of a playlist still matches it, unlike isSameAs,
        // which needs the same instance.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /**
     * Moves to the track that follows. A finished track repeats under ONE_TRACK; past the last
     * track only ALL_TRACKS starts again. Returns false when nothing follows.
     */
    public boolean moveToNext(ChangeReason reason) {
        if (items.isEmpty())
            return false;
        // ONE_TRACK repeats only when a track completed and one is current; a tap still moves on.
        if (reason == ChangeReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return true;
        int next;
        // Draws until the pick differs from the current track: with 3 tracks and index 1 current,
        // it yields 0 or 2. Shuffle therefore never ends the playlist, while a single track falls
        // through to the sequential rule.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            do {
                next = random.nextInt(items.size());
            } while (next == currentIndex);
        } else if (currentIndex + 1 < items.size()) {
            next = currentIndex + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            next = 0;
        } else {
            return false;
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the track before; before the first only ALL_TRACKS goes round to the last. */
    public boolean moveToPrevious() {
        // From index 0, or from -1 with no current track, only ALL_TRACKS moves, and then to the
        // last track.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds a playlist from the screen's arrays of files, titles, descriptions and track types.
     * A podcast feed entry is fetched and its episodes take its place; build() answers null when a
     * feed could not be read.
     */
    public static final class PlaylistExpander extends PlaylistDetails {
        /**
         * Collects items across every call to addTracks, in the order given.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * PENDING until addTracks runs; volatile so a cancel from another thread is seen between
         * entries.
         */
        private volatile PlaylistFileTask.TaskState state = PlaylistFileTask.TaskState.PENDING;
        /**
         * Set by any failed feed and never cleared, so one bad feed makes build() answer null even
         * when later calls succeed.
         */
        private boolean failed;

        /** A playlist titled after the screen it belongs to. */
        public PlaylistExpander(Context context) {
            // Only an Activity has a title to use; any other context leaves the title empty.
            if (context instanceof Activity)
                title = String.valueOf(((Activity) context).getTitle());
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Once cancelled, later calls add nothing.
            if (state == PlaylistFileTask.TaskState.CANCELLED)
                return this;
            state = PlaylistFileTask.TaskState.RUNNING;
            // Cancellation is checked before each entry, so a cancel takes effect only after the
            // feed fetch in progress returns.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Missing types, titles or descriptions fall back for each entry; for example,
                // with 3 files and 2 titles the third track gets an empty title.
                AudioItem.Type type = AudioItem.Type.parse(i < types.length ? types[i] : null);
                String itemTitle = i < titles.length ? titles[i] : "";
                String itemDescription = i < descriptions.length ? descriptions[i] : "";
                if (type == AudioItem.Type.PODCAST) {
                    try {
                        // The feed entry itself is never added; its episodes take its place, and
                        // when the fetch fails nothing is added for it.
                        addEpisodes(FeedParser.fetch(files[i]));
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], itemTitle, itemDescription, type));
                }
            }
            if (!isCancelled())
                state = failed ? PlaylistFileTask.TaskState.FAILED : PlaylistFileTask.TaskState.FINISHED;
            return this;
        }

        private void addEpisodes(FeedParser.Feed feed) {
            // The author of the whole feed, used for episodes that name none.
            String feedAuthor = feed.get("author", "creator");
            for (FeedParser.Fields entry : feed.entries) {
                String uri = entry.get("enclosure@url", "content@url");
                // Entries without an enclosure or content address have nothing to play, so they
                // are skipped.
                if (uri.length() == 0)
                    continue;
                AudioItem item = new AudioItem(uri, entry.get("title"),
                        entry.get("summary", "description", "subtitle"), AudioItem.Type.REMOTE);
                Date date = DateParser.parse(entry.get("pubDate", "published", "updated", "date"));
                // Stored in DateParser's form, or empty when the date could not be parsed, which
                // bindDate then hides.
                item.date = (date != null) ? DateParser.format(date) : "";
                item.artist = entry.get("author", "creator");
                if (item.artist.length() == 0)
                    item.artist = feedAuthor;
                item.album = feed.get("title");
                items.add(item);
            }
        }

        public void cancel() {
            state = PlaylistFileTask.TaskState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFileTask.TaskState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFileTask.TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileTask.TaskState.RUNNING;
        }

        public Playlist build() {
            // build() ignores the state, so a cancelled expander still builds from the items
            // gathered before the cancel.
            if (failed)
                return null;
            Playlist playlist = new Playlist(items);
            // Carries the id, title and the other texts, the type and the modes over to the new
            // playlist.
            playlist.copyDetails(this);
            return playlist;
        }
    }

    /**
     * Reads or writes a playlist file: JSON in the app's files, with the time it was written.
     */
    public static final class PlaylistFileTask {
        public enum TaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile: setting it to CANCELLED from another thread makes start refuse to
         * begin and makes finish keep the cancel.
         */
        public volatile TaskState taskState = TaskState.PENDING;
        /** When the file read by load() was written, in milliseconds. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by load() and read by toPlaylist, so toPlaylist must follow a successful load.
         */
        private JSONObject json;

        public PlaylistFileTask() {
            this(null);
        }

        public PlaylistFileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException, a damaged one IOException. */
        public void load(Context context, String filename) throws IOException {
            // A task cancelled before it starts returns quietly without reading anything.
            if (!start())
                return;
            try {
                json = new JSONObject(readFile(context, filename));
                // A file without a timestamp field fails here and is reported as unreadable.
                timestamp = json.getLong("timestamp");
                finish(TaskState.FINISHED);
            } catch (FileNotFoundException e) {
                finish(TaskState.FAILED);
                // Rethrown unwrapped so that callers can tell a missing file from a damaged one.
                throw e;
            } catch (IOException | JSONException e) {
                finish(TaskState.FAILED);
                throw new IOException("unreadable playlist " + filename, e);
            }
        }

        /** The playlist read by load(). */
        public Playlist toPlaylist(Context context) {
            JSONArray array = json.optJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            // A missing items array gives an empty playlist.
            for (int i = 0; array != null && i < array.length(); i++)
                items.add(AudioItem.fromJson(array.optJSONObject(i)));
            Playlist result = new Playlist(items);
            result.readDetails(json);
            // The saved index goes through setCurrentIndex, so a value past the end of the list
            // becomes -1.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        public void save(Context context, String filename) throws IOException {
            if (!start())
                return;
            try {
                JSONArray array = new JSONArray();
                // Reads the playlist's private items and currentIndex directly, which a nested
                // class may do.
                for (AudioItem item : playlist.items)
                    array.put(item.toJson());
                // putDetails leaves the modes out, so a loaded playlist starts with OFF and
                // SEQUENTIAL.
                JSONObject out = playlist.putDetails(new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("currentIndex", playlist.currentIndex).put("items", array));
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    // Closed even when writing fails; the failure then becomes an IOException
                    // below.
                    stream.close();
                }
                finish(TaskState.FINISHED);
            } catch (IOException | JSONException e) {
                finish(TaskState.FAILED);
                throw new IOException("could not write playlist " + filename, e);
            }
        }

        private boolean start() {
            if (taskState == TaskState.CANCELLED)
                return false;
            taskState = TaskState.RUNNING;
            return true;
        }

        /** A cancel that came meanwhile stands. */
        private void finish(TaskState state) {
            if (taskState != TaskState.CANCELLED)
                taskState = state;
        }

        /** The text of a file in the app's files; a missing one throws FileNotFoundException. */
        static String readFile(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);
            // Sizes the buffer from the file's length and reads exactly that many bytes; for a
            // missing file, FileInputStream throws FileNotFoundException.
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            return new String(data, StandardCharsets.UTF_8);
        }

        public boolean isCancelled() {
            return taskState == TaskState.CANCELLED;
        }

        public boolean isFailed() {
            return taskState == TaskState.FAILED;
        }

        public boolean isPending() {
            return taskState == TaskState.PENDING;
        }

        public boolean isRunning() {
            return taskState == TaskState.RUNNING;
        }
    }
}
