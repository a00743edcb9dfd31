/*
 * Runs playlist work (loading from a file, expanding from string-array resources, saving to a
 * file) one request at a time on the IntentService worker thread. Each step's status is written to
 * SharedPreferences as well as a field, so the static getStatus, isLoading, isSaving and
 * isExpanding can read progress from other components without holding the service. A successful
 * load or expand replaces the static currentPlaylist and is announced by a broadcast, and failures
 * go out through one error broadcast that carries the status. A CANCEL intent is acted on in
 * onStartCommand, before the queue, by setting flags and task states that the worker checks after
 * each long step.
 */
package com.dorvarel.quranalluhaidan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the radio playlist on a worker thread and reports
 * the results through broadcasts.
 */
public class Radio84656_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.dorvarel.quranalluhaidan.Radio84656.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.dorvarel.quranalluhaidan.Radio84656.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.dorvarel.quranalluhaidan.Radio84656.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dorvarel.quranalluhaidan.Radio84656.PlaylistManager.action.SAVE";

    private static final String PREFERENCES_NAME = "com.dorvarel.quranalluhaidan.Radio84656.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * 24 hours: 24 * 60 * 60 * 1000 = 86400000 ms; used when a LOAD intent gives no max age.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so the result outlives this service instance; written only after a successful load or
     * expand and read by SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; broadcasts send this value, while the static getters read
     * the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Shared by loading and saving
    private volatile Playlist.PlaylistFileTask loader;
    /**
     * Held in fields so onStartCommand and onDestroy can cancel the task the worker is running.
     */
    private volatile Playlist.PlaylistExpander expander;

    private static final String ACTION_TASK_ERROR = "com.dorvarel.quranalluhaidan.Radio84656.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.dorvarel.quranalluhaidan.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILENAME = "com.dorvarel.quranalluhaidan.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.dorvarel.quranalluhaidan.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvarel.quranalluhaidan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dorvarel.quranalluhaidan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorvarel.quranalluhaidan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvarel.quranalluhaidan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvarel.quranalluhaidan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvarel.quranalluhaidan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise parses the name that setStatus
     * wrote with name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null &&
                preferences.contains(PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * EXPANDING counts as saving because an expand may be followed by a save of the same playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so callers waiting for a playlist keep waiting during
     * expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    public Radio84656_PlaylistManager() {
        super("Radio84656_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, but not while a save is in progress, so a
        // save is left to finish writing.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.taskState = Playlist.PlaylistFileTask.TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed file. Example:
     * maxAgeMillis 86400000 and a file stamped 3 hours before start gives age 10800000, so the
     * playlist is FRESH. A timestamp after start gives a negative age and STALE, and maxAgeMillis
     * <= 0 turns the age check off. A cancelled or failed task leaves the status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistFileTask();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // start is taken before load, so the time the load itself takes is not added
                    // to the file's age.
                    long age = start - loader.timestamp;
                    if (maxAgeMillis <= 0 ||
                            (age >= 0 &&
                                    age <= maxAgeMillis)) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename, or it reports ERROR_SAVING. The error
     * broadcast still carries the filename when one was given.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFileTask(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.dorvarel.quranalluhaidan.Radio84656.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before the worker moves on and
     * other components' getStatus calls see it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // load playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the 24-hour default; pass 0 or less to accept a
                // file of any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename != null &&
                        !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // The load is checked for cancellation only after it returns, because CANCEL
                    // sets these flags from the main thread while loading is under way.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (result != null) {
                            if (result != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.dorvarel.quranalluhaidan.Radio84656.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(result);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status sent tells receivers why: STALE, NOT_FOUND or
                            // ERROR_LOADING from loadPlaylist, or still LOADING when the task
                            // failed without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dorvarel.quranalluhaidan.Radio84656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist oldPlaylist = getCurrentPlaylist();
                String oldPlaylistId = null;
                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                    // A missing resource extra becomes 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so a null filename with the
                    // flag set reaches savePlaylist, which rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this request began stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        // expanding
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the old id, title and metadata and gets its
                            // tracks from four arrays read at the same positions.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander builder = expander;
                                builder.description = oldPlaylist.description;
                                builder.artworkUrl = oldPlaylist.artworkUrl;
                                builder.author = oldPlaylist.author;
                                builder.link = oldPlaylist.link;
                                final Playlist expandedPlaylist = builder.addTracks(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                                playlist = expandedPlaylist;
                            }
                        }
                    }
                    // Cancellation can arrive while tracks are being added, so it is checked again
                    // after build and wins over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dorvarel.quranalluhaidan.Radio84656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                            // The save runs after the EXPANDED broadcast, so the status moves on
                            // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Null when nothing has been loaded or expanded yet, which savePlaylist reports as
                // ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS. Filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_TASK_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.taskState = Playlist.PlaylistFileTask.TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
