/*
 * Reads tags from a file given by URL, reusing InfoTask.TagTask for the reading and supplying only
 * how the retriever gets its source.
 */
package com.dorvarel.quranalluhaidan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file: artist, album and year.
 */
final class RemoteInfoTask extends InfoTask.TagTask<String> {

    RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // An empty header map, so the URL is requested with no extra request headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
