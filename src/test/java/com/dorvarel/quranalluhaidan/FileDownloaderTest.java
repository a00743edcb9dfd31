/*
 * Drives the FileDownloader service end to end against a local TestServer and checks the
 * broadcasts it sends. Each test builds a start intent with download, starts the service through
 * start, then waits on Await for the outcome broadcast. Recorded broadcasts accumulate, so earlier
 * steps can still be read after the final one arrives. The constructor builds the server and its
 * per-path responses fresh for each test, and tearDown closes it.
 */
package com.dorvarel.quranalluhaidan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.dorvarel.quranalluhaidan.";
    private static final String BROADCAST = P + "FileDownloader.broadcast.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final TestServer server;
    private final byte[] audio = new byte[5000];

    public FileDownloaderTest() throws Exception {
        Arrays.fill(audio, (byte) 7);
        // /a.mp3 gives 5000 bytes of value 7, which the first test compares byte for byte;
        // /page.mp3 has an HTML type; /slow.mp3 is the 200 KiB body that the cancel test
        // downloads.
        server = new TestServer().serve("/a.mp3", "audio/mpeg", audio, 0)
                .serve("/page.mp3", "text/html; charset=utf-8", "<html></html>")
                .serve("/slow.mp3", "audio/mpeg", new byte[200 * 1024], 100);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent download(String url, File to) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        intent.putExtra(P + "extra.TO_PATH", to.getPath());
        // text/html is declared unacceptable, so /page.mp3 must end in ERROR even though its type
        // carries a charset parameter.
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // This uses start id 1; the cancel test later sends a second command with id 2 to the same
        // service instance through the returned controller.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsAndReportsEachStep() throws Exception {
        File to = new File(context.getCacheDir(), "a.mp3");
        start(download(server.url("/a.mp3"), to));

        Intent done = Await.broadcast(BROADCAST + "DOWNLOADED");
        assertEquals(to.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        // DOWNLOADING and PROGRESS are expected before DOWNLOADED, so these lookups find them at
        // once in the accumulated list.
        assertEquals(server.url("/a.mp3"), Await.broadcast(BROADCAST + "DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
        Intent progress = Await.broadcast(BROADCAST + "PROGRESS", 0);
        assertEquals(audio.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(Arrays.equals(audio, Files.readAllBytes(to.toPath())));
    }

    @Test
    public void aFolderAsDestinationKeepsTheSourceFileName() {
        File folder = context.getCacheDir();
        start(download(server.url("/a.mp3"), folder));

        Intent done = Await.broadcast(BROADCAST + "DOWNLOADED");
        assertEquals(new File(folder, "a.mp3").getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void unacceptableContentTypeEndsInError() {
        start(download(server.url("/page.mp3"), new File(context.getCacheDir(), "page.mp3")));

        Await.broadcast(BROADCAST + "ERROR");
        // sent does not wait, so this pause gives the worker time to send a DOWNLOADED that would
        // wrongly follow the error.
        Await.sleep(200);
        assertFalse(Await.sent(BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void missingSourceIsInvalidParameters() {
        Intent intent = download(null, new File(context.getCacheDir(), "x.mp3"));
        start(intent);

        Intent error = Await.broadcast(BROADCAST + "ERROR");
        assertEquals(context.getString(R.string.error_invalid_parameters), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void existingFileWithoutOverwriteIsNotFetched() throws Exception {
        File to = new File(context.getCacheDir(), "kept.mp3");
        Files.write(to.toPath(), new byte[] {1});
        Intent intent = download(server.url("/a.mp3"), to).putExtra(P + "extra.OVERWRITE", false);
        start(intent);

        Await.broadcast(BROADCAST + "DOWNLOADED");
        // No request reached the server and the one-byte file was left as it was, yet DOWNLOADED
        // is still reported.
        assertEquals(0, server.requests.get());
        assertEquals(1, to.length());
    }

    @Test
    public void cancelOfTheRunningUriIsReported() {
        String url = server.url("/slow.mp3");
        File to = new File(context.getCacheDir(), "slow.mp3");
        ServiceController<FileDownloader> controller = start(download(url, to));
        // Waiting for the first PROGRESS means the transfer is under way before CANCEL arrives.
        Await.broadcast(BROADCAST + "PROGRESS");

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class);
        cancel.putExtra(P + "extra.FROM_URI", url);
        controller.withIntent(cancel).startCommand(0, 2);

        assertEquals(url, Await.broadcast(BROADCAST + "CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        // A second CANCELLED broadcast is also required; after it, no DOWNLOADED may have been
        // sent and the partial file must be gone.
        Await.broadcast(BROADCAST + "CANCELLED", 1);
        assertFalse(Await.sent(BROADCAST + "DOWNLOADED"));
        assertFalse(to.exists());
    }
}
