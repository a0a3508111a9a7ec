/*
 * Passes a notification id, notification and foreground service type straight to the service's
 * startForeground call.
 */
package de.eldanex.auroratv;

import android.app.Notification;

public final class ForegroundStarter {
    public static void startForeground(WireGuardService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }
}
