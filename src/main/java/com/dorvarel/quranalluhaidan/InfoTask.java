/*
 * Reads a media file's artist, album and year tags on a background thread and hands them to a
 * TrackInfoListener on the main thread. A TagTask subclass only says how its source of type P
 * reaches the retriever; doInBackground then extracts the three tags and always releases the
 * retriever, answering null on any runtime failure so the listener gets null instead of an
 * exception.
 */
package com.dorvarel.quranalluhaidan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A load of a track's information off the main thread, which the screen cancels when it goes.
 */
abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Reads the tags of the file it is given (artist, album, year); null when it cannot. */
    abstract static class TagTask<P> extends InfoTask<P, TrackInfo> {
        private final TrackInfoListener listener;

        TagTask(TrackInfoListener listener) {
            this.listener = listener;
        }

        /**
         * Runs on the background thread before any tag is read; a RuntimeException thrown here
         * ends in a null result.
         */
        abstract void setDataSource(MediaMetadataRetriever retriever, P source);

        @Override
        @SafeVarargs
        protected final TrackInfo doInBackground(P... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first argument given to execute is used; any others are ignored.
                setDataSource(retriever, sources[0]);
                return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            } catch (RuntimeException e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    // nothing to free
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            listener.onTrackInfoLoaded(info);
        }
    }
}
