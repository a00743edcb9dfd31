package com.dorvarel.quranalluhaidan;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports failure with a toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio84656 radio;
    TrackInfoErrorRunnable(Radio84656 radio) { this.radio = radio; }

    @Override
    public final void run() {
        radio.removeDialog(Radio84656.DIALOG_GETTING_TRACKINFO);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
