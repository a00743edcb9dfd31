/*
 * Stand-in for the system's side of Service.stopSelf: tells HostContextImpl, the stand-in that
 * runs the app's services, that a service stopped itself, so it can be destroyed as on a device.
 */
package host;

import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class HostService extends ShadowService {
    @RealObject
    private Service service;

    @Implementation
    @Override
    protected void stopSelf() {
        super.stopSelf();
        HostContextImpl.stopped(service, -1);
    }

    @Implementation
    @Override
    protected void stopSelf(int startId) {
        super.stopSelf(startId);
        HostContextImpl.stopped(service, startId);
    }

    @Implementation
    @Override
    protected boolean stopSelfResult(int startId) {
        super.stopSelfResult(startId);
        // Always true here, unlike Android, where it is false when startId is not the latest
        // start.
        return HostContextImpl.stopped(service, startId);
    }
}
