/*
 * Stand-in for the system's side of IntentService.stopSelf: as HostService, for the services that
 * Robolectric would otherwise give its own IntentService shadow.
 */
package host;

import android.app.IntentService;

import org.robolectric.annotation.Implements;

@Implements(IntentService.class)
public class HostIntentService extends HostService {
}
