package com.dorvarel.quranalluhaidan;

/**
 * Shows the track info dialog using only the item's title and description. Unlike
 * TrackInfoCallbackImpl, it refreshes the controls before setting the fields.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Podcast5887 owner;

	ShowTrackInfoRunnable(Podcast5887 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		owner.removeDialog(Podcast5887.DIALOG_GETTING_TRACKINFO);
		owner.resetLoadingState();
		owner.refreshControls();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Podcast5887.DIALOG_TRACKINFO);
	}
}
