/*
 * Static helpers around HttpURLConnection. Callers open a request with openConnection, may check
 * the reply with hasUnacceptableContentType, and then hand the connection to downloadToFile.
 * downloadToFile streams the body to disk, reports to a ProgressListener, and closes the streams
 * and disconnects when it ends.
 */
package com.dorvarel.quranalluhaidan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers shared by the downloaders and feed readers.
 */
final class HttpUtils {

    /**
     * Told the total size once through addBytes, then the bytes read so far after each block.
     * onProgress answers true to stop the transfer.
     */
    interface ProgressListener {
        boolean onProgress(long downloaded);

        void addBytes(long bytes);
    }

    private HttpUtils() {}

    /**
     * Prepares a GET that follows redirects. acceptHeader and userAgent are sent when not null.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                            int connectTimeout, int readTimeout) throws IOException {
        // Nothing goes over the network yet; the request is sent on the first call that needs the
        // reply, such as getResponseCode.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // HttpURLConnection still will not follow a redirect between http and https.
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**
     * True when the reply's media type, parameters aside, is one of the given types.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptable) {
        String type = connection.getContentType();
        // With no Content-Type header, no type counts as unacceptable.
        if (type == null)
            return false;
        // Example: "Text/HTML; charset=UTF-8" becomes "text/html", which matches an entry
        // "text/html" or " TEXT/HTML ".
        type = type.split(";")[0].trim().toLowerCase(Locale.US);
        for (String item : unacceptable) {
            if (type.equalsIgnoreCase(item.trim()))
                return true;
        }
        return false;
    }

    /**
     * Writes the reply body to file. Returns false when the listener stopped it; a partial file,
     * stopped or cut off by an error, is deleted.
     */
    static boolean downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        // The stream is taken first, so a 4xx or 5xx status throws here, before the file is
        // created or emptied.
        InputStream in = connection.getInputStream();
        File parent = file.getParentFile();
        if (parent != null)
            parent.mkdirs();
        boolean stopped = false;
        boolean finished = false;
        OutputStream out = new FileOutputStream(file);
        try {
            // getContentLength gives -1 when the size is unknown; addBytes is then skipped, and
            // the listener gets only running counts.
            long total = connection.getContentLength();
            if (listener != null && total > 0)
                listener.addBytes(total);
            byte[] buffer = new byte[8192];
            long downloaded = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                downloaded += count;
                if (listener != null && listener.onProgress(downloaded)) {
                    stopped = true;
                    break;
                }
            }
            // Reached only when the loop ends without an exception; an IOException leaves finished
            // false, so finally deletes the partial file.
            finished = !stopped;
        } finally {
            out.close();
            if (!finished)
                file.delete();
            in.close();
            connection.disconnect();
        }
        return finished;
    }
}
