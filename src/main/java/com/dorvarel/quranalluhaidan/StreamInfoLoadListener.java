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

    	// Statuses -3 and -1 record the URL in the owner's lastBadHtml; every other status is
    	// ignored.
    	switch (loadStatus) {
        case -3: //fall through on purpose
        case -1:
    		owner.lastBadHtml = urlString;
    		break;
    	}		
	}
}
