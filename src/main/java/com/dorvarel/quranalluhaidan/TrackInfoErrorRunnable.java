package com.dorvarel.quranalluhaidan;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports failure with a toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio84656 radio;
    TrackInfoErrorRunnable(Radio84656 radio) { this.radio = radio; }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
