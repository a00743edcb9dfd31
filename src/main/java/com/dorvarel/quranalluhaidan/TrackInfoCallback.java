/*
 * Handles a finished track-info lookup for one AudioItem: removes the progress dialog, resets
 * loading state, copies artist, album and year from the result and title and description from the
 * item into Radio84656, then updates views and controls and shows the track-info dialog.
 */
package com.dorvarel.quranalluhaidan;

final class TrackInfoCallback implements TrackInfoListener {
    final Radio84656 radio;
    final AudioItem item;
    TrackInfoCallback(Radio84656 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        radio.removeDialog(Radio84656.DIALOG_GETTING_TRACKINFO);
        radio.resetLoadingState();
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty rather than keeping a previous track's
        // values.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.refreshControls();
        radio.showDialog(Radio84656.DIALOG_TRACKINFO);
    }
}
