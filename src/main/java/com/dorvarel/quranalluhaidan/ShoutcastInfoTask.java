/*
 * Runs the fetch in doInBackground, building the /7.html address from the stream URL's scheme and
 * authority. It reads a capped amount of the page, strips HTML tags and splits the text into six
 * integers and a trailing text. doInBackground keeps the URL and a status code in fields.
 * onPostExecute hands the status to the listener before the result, so an empty or null result can
 * be read by the status just given.
 */
package com.dorvarel.quranalluhaidan;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status of a Shoutcast stream from its server's /7.html page: one line of seven
 * comma-separated fields. The listener hears the load's status, then its result: a LoadResult,
 * LoadResult.empty() for a page that is not in that form, or null when the page could not be read.
 */
final class ShoutcastInfoTask extends InfoTask<String, LoadResult> {

    /** Told how the load went, then what it gave. */
    interface LoadListener {
        void onLoaded(LoadResult result);

        void onLoadStatus(String urlString, int loadStatus);
    }

    static final int STATUS_OK = 0;
    /** The page is not one line of seven fields. */
    static final int STATUS_BAD_PAGE = -1;
    static final int STATUS_UNREACHABLE = -2;
    /** A field that is a number on a status page is not one. */
    static final int STATUS_BAD_VALUES = -3;

    private final LoadListener listener;
    /**
     * Written in doInBackground and read in onPostExecute; one task object serves one load.
     */
    private String url;
    private int status;

    ShoutcastInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        url = urls[0];
        Uri stream = Uri.parse(url);
        String page = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
        String text;
        try {
            // A Shoutcast server gives its status page to browsers and the stream to players.
            HttpURLConnection connection = HttpUtils.openConnection(page, "text/html", "Mozilla/5.0", 15000, 15000);
            try {
                // A non-200 answer is handled like a network failure: UNREACHABLE and a null
                // result.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode());
                InputStream in = connection.getInputStream();
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reading stops once 65536 bytes are held, so at most one more 4096-byte chunk is
                // written past that.
                for (int count; (count = in.read(buffer)) != -1 && out.size() < 65536; )
                    out.write(buffer, 0, count);
                // Skipped if a read throws, but the finally still disconnects.
                in.close();
                // ISO-8859-1 maps every byte to one char, so decoding cannot fail.
                text = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            status = STATUS_UNREACHABLE;
            return null;
        }
        // Tags are removed first because the fields come wrapped in HTML. The limit of 7 keeps
        // commas inside the last field, so a title "A, B" stays whole.
        String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A newline left in the last field means more than one line of text.
        if (fields.length != 7 || fields[6].contains("\n")) {
            status = STATUS_BAD_PAGE;
            return LoadResult.empty();
        }
        try {
            int[] numbers = new int[6];
            // Only the first six fields must be integers, each trimmed first; the seventh is kept
            // as text.
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
            status = STATUS_OK;
            return new LoadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
        } catch (NumberFormatException e) {
            status = STATUS_BAD_VALUES;
            return LoadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // The same order for every outcome: status first, then result.
        listener.onLoadStatus(url, status);
        listener.onLoaded(result);
    }
}
