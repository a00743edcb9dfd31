/*
 * Stand-in for the part of Android that runs an app's services. Robolectric, the Android host
 * here, records startService and bindService calls but runs no service; this shadow does what the
 * system would: it creates the app's service on the first start or bind, hands each start to
 * onStartCommand and each bind the service's binder, and destroys the service once it has been
 * stopped (stopService, or stopSelf for its latest start) and nothing is bound to it. All of it
 * happens on the main looper, after the call returns, as on a device.
 */
package host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {

    /** A service that runs: its controller, its last start and who is bound to it. */
    static final class Running {
        ServiceController<? extends Service> controller;
        int lastStartId;
        boolean started;
        IBinder binder;
        final Set<ServiceConnection> connections = new LinkedHashSet<ServiceConnection>();
    }

    private static final Map<ComponentName, Running> running = new HashMap<ComponentName, Running>();
    private static Object application;

    /** The services of the app that runs now; each test starts a new one. */
    private static Map<ComponentName, Running> running() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            running.clear();
        }
        return running;
    }

    /** The service of the app that the intent names, or null. */
    private static ComponentName resolve(Intent intent) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Only the app's own services run here; an intent naming another package gives null and
        // starts nothing, where Android could run that other app's service.
        if (intent.getComponent() != null)
            return pkg.equals(intent.getComponent().getPackageName()) ? intent.getComponent() : null;
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null || !pkg.equals(info.serviceInfo.packageName))
            return null;
        return new ComponentName(pkg, info.serviceInfo.name);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @SuppressWarnings("unchecked")
    private static Running obtain(ComponentName component, Intent intent) {
        Running record = running().get(component);
        if (record == null) {
            record = new Running();
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                record.controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running().put(component, record);
        }
        return record;
    }

    private static void destroyIfUnused(ComponentName component, Running record) {
        if (!record.started && record.connections.isEmpty() && running().get(component) == record) {
            running().remove(component);
            record.controller.destroy();
        }
    }

    /** Called by HostService when a service stops itself; startId -1 stops it whatever ran last. */
    static boolean stopped(final Service service, final int startId) {
        post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<ComponentName, Running> entry : new HashMap<ComponentName, Running>(running()).entrySet()) {
                    Running record = entry.getValue();
                    if (record.controller.get() == service && (startId == -1 || startId == record.lastStartId)) {
                        record.started = false;
                        destroyIfUnused(entry.getKey(), record);
                    }
                }
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected ComponentName startService(final Intent intent) {
        super.startService(intent);
        final ComponentName component = resolve(intent);
        if (component != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    Running record = obtain(component, intent);
                    record.started = true;
                    record.controller.withIntent(intent).startCommand(0, ++record.lastStartId);
                }
            });
        }
        return component;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        super.stopService(intent);
        final ComponentName component = resolve(intent);
        final boolean wasRunning = component != null && running().containsKey(component);
        if (wasRunning) {
            post(new Runnable() {
                @Override
                public void run() {
                    Running record = running().get(component);
                    if (record != null) {
                        record.started = false;
                        destroyIfUnused(component, record);
                    }
                }
            });
        }
        return wasRunning;
    }

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        // The flags are ignored: this bind creates the service even without BIND_AUTO_CREATE,
        // which on Android would leave a service that is not running uncreated.
        final ComponentName component = resolve(intent);
        if (component == null)
            return false;
        post(new Runnable() {
            @Override
            public void run() {
                Running record = obtain(component, intent);
                // One binder serves every bind here, whatever the intent; Android calls onBind
                // once for each intent that differs by filterEquals.
                if (record.binder == null)
                    record.binder = record.controller.get().onBind(intent);
                record.connections.add(connection);
                connection.onServiceConnected(component, record.binder);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(final ServiceConnection connection) {
        post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<ComponentName, Running> entry : new HashMap<ComponentName, Running>(running()).entrySet()) {
                    // onUnbind is never called here when the last connection leaves, unlike
                    // Android, which calls it then.
                    if (entry.getValue().connections.remove(connection))
                        destroyIfUnused(entry.getKey(), entry.getValue());
                }
            }
        });
    }

    /** The running instance of the service class, or null; for the tests. */
    public static <T extends Service> T service(Class<T> type) {
        for (Running record : running().values()) {
            if (type.isInstance(record.controller.get()))
                return type.cast(record.controller.get());
        }
        return null;
    }
}
