package com.dorvarel.quranalluhaidan;

/**
 * Callback that fills the owner's track info fields from the item and the returned TrackInfo, then
 * shows the track info dialog.
 */
final class TrackInfoCallbackImpl implements TrackInfoListener {

	final AudioItem item;
	final Podcast5887 owner;

	TrackInfoCallbackImpl(Podcast5887 owner, AudioItem item) {

		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		
		// The progress dialog and the loading state are cleared before the info dialog opens.
		owner.removeDialog(Podcast5887.DIALOG_GETTING_TRACKINFO);
		owner.resetLoadingState();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshControls();
		owner.showDialog(Podcast5887.DIALOG_TRACKINFO);
	}
}
