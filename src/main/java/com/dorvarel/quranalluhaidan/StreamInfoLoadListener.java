package com.dorvarel.quranalluhaidan;

/**
 * Listener for a StreamInfo load.
 */
final class StreamInfoLoadListener implements ShoutcastInfoTask.LoadListener {

	final AudioItem item;
	final Podcast5887 owner;
	
	StreamInfoLoadListener(Podcast5887 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult res) {
		
		// Forwards the result together with the item captured at construction.
		owner.handleLoadResult(item, res);
	}

	@Override
	public final void onLoadStatus(String urlString, int loadStatus) {

    	// The bad-values and bad-page statuses record the URL in the owner's lastBadHtml; every
    	// other status is ignored.
    	switch (loadStatus) {
        case ShoutcastInfoTask.STATUS_BAD_VALUES: //fall through on purpose
        case ShoutcastInfoTask.STATUS_BAD_PAGE:
    		owner.lastBadHtml = urlString;
    		break;
    	}		
	}
}
