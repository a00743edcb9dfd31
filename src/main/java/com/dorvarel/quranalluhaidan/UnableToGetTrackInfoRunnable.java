package com.dorvarel.quranalluhaidan;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Podcast5887 owner;

	UnableToGetTrackInfoRunnable(Podcast5887 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		
		// Dismisses the progress dialog and reports the failure in a long toast.
		owner.removeDialog(Podcast5887.DIALOG_GETTING_TRACKINFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
		    Toast.LENGTH_LONG).show();
	}
}
