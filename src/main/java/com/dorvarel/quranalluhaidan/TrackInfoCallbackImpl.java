package com.dorvarel.quranalluhaidan;

/**
 * Callback that fills the owner's track info fields from the item and the returned TrackInfo, then
 * shows dialog 2.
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
		
		// Dialog 3 and its removal timer are cleared before dialog 2 opens.
		owner.removeDialog(3);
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
		owner.showDialog(2);
	}
}
