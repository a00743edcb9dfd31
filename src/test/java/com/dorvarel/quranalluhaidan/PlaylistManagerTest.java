/*
 * Runs the same scenarios against both playlist managers, Podcast5887_PlaylistManager and
 * Radio84656_PlaylistManager, each described by a Manager entry in MANAGERS. Requests go out as
 * started-service intents whose action is built from the manager's prefix. Results are read back
 * from the broadcasts Robolectric records, through Await, and from the manager's static current
 * playlist and static status. Broadcasts pile up within a test, so a second broadcast of the same
 * action for the same manager is fetched with a skip count.
 */
package com.dorvarel.quranalluhaidan;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Supplier;

/** Both playlist managers, started by intent through the host. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.dorvarel.quranalluhaidan.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final TestServer server = new TestServer().asProxy();

    /** One manager: its class, the prefix of its actions and broadcasts, and its playlist. */
    private static final class Manager {
        final Class<?> type;
        final String prefix;
        /**
         * These read and write the manager's static current playlist, so a test can clear it and
         * then see what a later command put there.
         */
        final Supplier<Playlist> current;
        final java.util.function.Consumer<Playlist> setCurrent;

        Manager(Class<?> type, String name, Supplier<Playlist> current, java.util.function.Consumer<Playlist> setCurrent) {
            this.type = type;
            // For example, Podcast5887 gives
            // com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager., to which action. or
            // broadcast. and a name are appended.
            this.prefix = "com.dorvarel.quranalluhaidan." + name + ".PlaylistManager.";
            this.current = current;
            this.setCurrent = setCurrent;
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager(Podcast5887_PlaylistManager.class, "Podcast5887",
                Podcast5887_PlaylistManager::getCurrentPlaylist, Podcast5887_PlaylistManager::setCurrentPlaylist),
        new Manager(Radio84656_PlaylistManager.class, "Radio84656",
                Radio84656_PlaylistManager::getCurrentPlaylist, Radio84656_PlaylistManager::setCurrentPlaylist),
    };

    @After
    public void tearDown() {
        server.close();
    }

    private Intent intent(Manager manager, String action, String filename) {
        Intent intent = new Intent(manager.prefix + "action." + action, null, context, manager.type);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private void expand(Manager manager, String filename) {
        // Starts from an empty playlist with id list, so the expanded result keeps that id, as the
        // load test later checks. Both managers are given the Podcast5887 resource arrays, and
        // SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED broadcast follow.
        manager.setCurrent.accept(new Playlist.PlaylistExpander("list", "Recitations").build());
        context.startService(intent(manager, "EXPAND", filename)
                .putExtra(EXPAND_FILES, R.array.Podcast5887_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast5887_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast5887_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast5887_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private static final String EXPAND_FILES = EXTRA + "FILES_RES_ID";

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandSaveAndLoadThePlaylist() {
        server.serve("/podcast/feed.xml", "application/rss+xml", TestServer.rss("Recitations", 3));
        for (Manager manager : MANAGERS) {
            expand(manager, "list.json");
            Await.broadcast(manager.prefix + "broadcast.PLAYLIST_EXPANDED");
            Await.broadcast(manager.prefix + "broadcast.PLAYLIST_SAVED");
            Playlist expanded = manager.current.get();
            // Four items: the three feed episodes, newest first, then the Al-Fatiha entry; item 2
            // is episode 1 with its date.
            assertEquals(4, expanded.size());
            assertEquals("Episode 3", expanded.getItem(0).title);
            assertEquals("http://quranalluhaidan.example/audio/episode1.mp3", expanded.getItem(2).uri);
            assertEquals("2024-01-01 10:00:00", expanded.getItem(2).date);
            assertEquals("Al-Fatiha", expanded.getItem(3).title);

            // Clearing the current playlist shows that the four items below come from the saved
            // file, not from memory.
            manager.setCurrent.accept(null);
            context.startService(intent(manager, "LOAD", "list.json"));
            Await.broadcast(manager.prefix + "broadcast.PLAYLIST_LOADED");
            assertEquals(PlaylistStatus.FRESH, status(manager));
            Playlist loaded = manager.current.get();
            assertEquals(4, loaded.size());
            assertEquals("list", loaded.id);
            assertEquals(expanded.getItem(1).uri, loaded.getItem(1).uri);
        }
    }

    private PlaylistStatus status(Manager manager) {
        // The application is cast to ContextWrapper because both getStatus methods take one.
        return manager.type == Podcast5887_PlaylistManager.class
                ? Podcast5887_PlaylistManager.getStatus((ContextWrapper) context)
                : Radio84656_PlaylistManager.getStatus((ContextWrapper) context);
    }

    @Test
    public void loadReportsStaleMissingAndBadNames() {
        server.serve("/podcast/feed.xml", "application/rss+xml", TestServer.rss("Recitations", 3));
        for (Manager manager : MANAGERS) {
            expand(manager, "old.json");
            Await.broadcast(manager.prefix + "broadcast.PLAYLIST_SAVED");
            // Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so the load
            // reports STALE.
            Await.sleep(5);
            context.startService(intent(manager, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals("STALE", status(Await.broadcast(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED")));

            context.startService(intent(manager, "LOAD", "missing.json"));
            // The skip is 1 because the STALE reply is already recorded as this manager's first
            // PLAYLIST_NOT_LOADED.
            assertEquals("NOT_FOUND", status(Await.broadcast(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", 1)));

            // An empty file name is not treated as missing: it ends in ERROR with ERROR_LOADING.
            context.startService(intent(manager, "LOAD", ""));
            assertEquals("ERROR_LOADING", status(Await.broadcast(manager.prefix + "broadcast.ERROR")));
        }
    }

    @Test
    public void unreadableFeedEndsInErrorExpanding() {
        // No feed is served here, so expanding fails.
        for (Manager manager : MANAGERS) {
            expand(manager, "list.json");
            assertEquals("ERROR_EXPANDING", status(Await.broadcast(manager.prefix + "broadcast.ERROR")));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status(manager));
        }
    }

    @Test
    public void cancelDuringALoadReportsCancelledLoading() throws Exception {
        StringBuilder items = new StringBuilder();
        // Builds 60,000 entries of the form {"uri": ".../0.mp3"}, with a comma before every one
        // but the first, so the file is large enough for the load to still be running when CANCEL
        // arrives.
        for (int i = 0; i < 60000; i++)
            items.append(i == 0 ? "" : ",").append("{\"uri\":\"http://quranalluhaidan.example/").append(i).append(".mp3\"}");
        try (java.io.OutputStream out = context.openFileOutput("big.json", 0)) {
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"items\":[" + items + "]}").getBytes());
        }
        for (Manager manager : MANAGERS) {
            context.startService(intent(manager, "LOAD", "big.json"));
            // Spins the main looper until the manager reports LOADING, so the cancel reaches a
            // load in progress.
            while (status(manager) != PlaylistStatus.LOADING)
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            // CANCEL carries a null file name, yet the ERROR broadcast still names big.json, the
            // file being loaded.
            context.startService(intent(manager, "CANCEL", null));
            Intent error = Await.broadcast(manager.prefix + "broadcast.ERROR");
            assertEquals("CANCELLED_LOADING", status(error));
            assertEquals("big.json", error.getStringExtra(EXTRA + "FILENAME"));
        }
    }
}
