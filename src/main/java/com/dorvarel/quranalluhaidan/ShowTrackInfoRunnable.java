package com.dorvarel.quranalluhaidan;

/**
 * Shows dialog 2 using only the item's title and description. Unlike TrackInfoCallbackImpl, it
 * starts the timer before setting the fields.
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
		
		owner.removeDialog(3);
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
		owner.showDialog(2);
	}
}
