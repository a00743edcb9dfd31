/*
 * Stand-in for an ad network's SDK; no ad network is reached from here. It has an ad to show only
 * when a test says so (setFill), and then shows a plain placeholder: a banner that reads "Ad" and
 * an interstitial dialog that the user closes.
 */
package adnetwork;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public final class AdNetwork {

    /** What happened to an ad. */
    public interface Listener {
        void onLoaded();

        void onFailed();

        void onClosed();
    }

    private static volatile boolean fill;

    private AdNetwork() {}

    /** Whether the network has ads to give; it has none unless a test sets it. */
    public static void setFill(boolean hasAds) {
        fill = hasAds;
    }

    private static void answer(final Listener listener) {
        // The fill is read when load is called, so a later setFill leaves the answer already
        // posted unchanged.
        final boolean loaded = fill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loaded)
                    listener.onLoaded();
                else
                    listener.onFailed();
            }
        });
    }

    /** A banner slot's ad. */
    public static final class Banner extends TextView {
        public Banner(Context context) {
            super(context);
            setText("Ad");
            setGravity(Gravity.CENTER);
            setTextColor(Color.BLACK);
            setBackgroundColor(Color.LTGRAY);
            setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        }

        public void load(Listener listener) {
            answer(listener);
        }
    }

    /** A full-screen ad, shown between two screens. */
    public static final class Interstitial {
        private final Listener listener;
        private volatile boolean loaded;

        public Interstitial(Listener listener) {
            this.listener = listener;
        }

        public void load() {
            loaded = fill;
            answer(listener);
        }

        public boolean isLoaded() {
            return loaded;
        }

        /** Shows the ad until the user closes it; false when there is none to show. */
        public boolean show(Activity activity) {
            if (!loaded)
                return false;
            // Each load shows at most once; another load is needed before show succeeds again.
            loaded = false;
            new AlertDialog.Builder(activity).setMessage("Ad")
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onClosed();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            listener.onClosed();
                        }
                    })
                    .show();
            return true;
        }
    }
}
