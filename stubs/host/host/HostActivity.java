/*
 * Stand-in for Android's managed dialogs of an activity. Robolectric's activity shadow prepares a
 * managed dialog only when it creates it; a device calls onPrepareDialog each time the dialog is
 * shown. This shadow hands showDialog, dismissDialog and removeDialog to the platform's own code.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    @ForType(Activity.class)
    interface PlatformDialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    private PlatformDialogs platform() {
        // The @Direct methods run Activity's own dialog code rather than a shadow's, so
        // onCreateDialog and onPrepareDialog are called as on a device.
        return reflector(PlatformDialogs.class, activity);
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        platform().showDialog(id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return platform().showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        platform().dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        platform().removeDialog(id);
    }
}
