/*
 * Removes the track-info progress dialog, resets loading state and refreshes controls, then fills
 * Radio84656's track-info fields from the AudioItem's title and description and shows the
 * track-info dialog.
 */
package com.dorvarel.quranalluhaidan;

final class PlayTrackRunnable implements Runnable {
        final Radio84656 radio;
        final AudioItem item;
        PlayTrackRunnable(Radio84656 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }
        @Override
        public final void run() {
            radio.removeDialog(Radio84656.DIALOG_GETTING_TRACKINFO);
            radio.resetLoadingState();
            radio.refreshControls();
            radio.trackInfoTitle = item.title;
            // The other fields are blanked so no value from a previously shown track survives into
            // the dialog.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.updateTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.showDialog(Radio84656.DIALOG_TRACKINFO);
        }
    }
