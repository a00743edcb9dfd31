/*
 * Asset-file variant of InfoTask.TagTask: it passes the retriever the asset's descriptor together
 * with the asset's offset and length.
 */
package com.dorvarel.quranalluhaidan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file: artist, album and year.
 */
final class AssetInfoTask extends InfoTask.TagTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        // Offset and length are needed because an asset's descriptor can point into a larger
        // packaged file.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }
}
