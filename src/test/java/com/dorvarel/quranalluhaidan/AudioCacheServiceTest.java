/*
 * Robolectric tests that bind AudioCacheService, load a named cache file and drive downloads
 * against a local TestServer. They check both the service's answers and the broadcasts it sends.
 * Each test calls bindAndLoad first. It marks external storage mounted, binds, idles the main
 * looper so onServiceConnected sets service, and waits for LOADED. The server is closed after each
 * test.
 */
package com.dorvarel.quranalluhaidan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The downloads cache, bound as Podcast5887 binds it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.dorvarel.quranalluhaidan.AudioCache.broadcast.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * a.mp3 is 3000 bytes, which the tests check as the copy's length. slow.mp3 is the larger file
     * the cancel test starts, and it must still be downloading when cancelDownload is called.
     */
    private final TestServer server = new TestServer().serve("/a.mp3", "audio/mpeg", new byte[3000], 0)
            .serve("/slow.mp3", "audio/mpeg", new byte[300 * 1024], 100);
    private AudioCacheService service;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a WeakServiceBinder, so the service is reached through its reference.
            service = (AudioCacheService) ((WeakServiceBinder<?>) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * loadsBefore is passed to Await.broadcast with LOADED. It is 0 on a test's first bind and 1
     * on the rebind that follows an earlier LOADED.
     */
    private void bindAndLoad(int loadsBefore) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context.bindService(new Intent("com.dorvarel.quranalluhaidan.AudioCache.action.START", null, context,
                AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        // Binding completes on the main looper; without idling, service would still be null on the
        // next line.
        shadowOf(Looper.getMainLooper()).idle();
        service.queueCache("Test_cache.dat");
        assertEquals("Test_cache.dat", Await.broadcast(BROADCAST + "LOADED", loadsBefore)
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    /**
     * The STATUS_CHANGE extras of every broadcast seen so far, in the order they were sent.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : Await.broadcasts())
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction()))
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
        return statuses;
    }

    @Test
    public void downloadsKeepsDeletesAndRemembersFiles() {
        bindAndLoad(0);
        String url = server.url("/a.mp3");
        // A fresh cache has no entry for the URL.
        assertFalse(service.contains(url));

        assertTrue(service.download(url, false, false));
        Await.broadcast(BROADCAST + "DOWNLOADED");
        // The whole sequence, with nothing before QUEUED and nothing after DOWNLOADED.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        File copy = new File(service.getFilePath(url));
        assertEquals(3000, copy.length());

        // Downloading a cached file again answers ALREADY_IN_CACHE and passes the autoplay flag
        // through, here true.
        service.download(url, false, true);
        assertTrue(Await.broadcast(BROADCAST + "ALREADY_IN_CACHE").getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));

        assertTrue(service.deleteItem(url));
        assertEquals(copy.getPath(), Await.broadcast(BROADCAST + "DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(copy.exists());
        assertFalse(service.isDownloaded(url));

        // Downloaded again so that there is something to save; the 1 waits past the first
        // DOWNLOADED.
        service.download(url, false, false);
        Await.broadcast(BROADCAST + "DOWNLOADED", 1);
        context.unbindService(connection);
        // The test waits for the saver's SAVED after unbinding, so the rebind loads what was
        // written.
        Await.broadcast("com.dorvarel.quranalluhaidan.AudioCacheSaver.broadcast.SAVED");
        bindAndLoad(1);
        assertTrue(service.isDownloaded(url));
        // The remembered copy keeps its earlier path.
        assertEquals(copy.getPath(), service.getFilePath(url));
    }

    @Test
    public void downloadCutOffIsNotKeptAndIsFetchedWholeNextTime() {
        bindAndLoad(0);
        // The test expects the first download of the cut URL to end in ERROR and the retry to
        // fetch all 3000 bytes.
        String url = server.cutOnce("/a.mp3").url("/a.mp3");
        service.download(url, false, false);
        Await.broadcast(BROADCAST + "ERROR");
        // No partial file is left at the cache path after the error.
        assertFalse(new File(service.getFilePath(url)).exists());

        service.download(url, false, false);
        Await.broadcast(BROADCAST + "DOWNLOADED");
        assertEquals(3000, new File(service.getFilePath(url)).length());
    }

    @Test
    public void cancelWhileDownloadingEndsCancelled() {
        bindAndLoad(0);
        String url = server.url("/slow.mp3");
        service.download(url, false, false);
        Await.broadcast(BROADCAST + "DOWNLOADING");

        // The awaited CANCELLED comes from FileDownloader. The item then has status CANCELLED and
        // does not count as downloaded.
        service.cancelDownload(url);
        Await.broadcast("com.dorvarel.quranalluhaidan.FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(url));
        assertFalse(service.isDownloaded(url));
    }
}
