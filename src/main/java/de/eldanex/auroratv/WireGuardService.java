/*
 * Runs a WireGuard tunnel, through a shared controller, as a foreground service with an ongoing
 * notification. A start intent creates the channel, posts a "connecting" notification with a
 * disconnect action, asks the controller to connect and schedules the monitor every 3 seconds on
 * the main looper. A "stop" intent, which is what that action sends, marks the service as stopping
 * and asks the controller to stop. The monitor then ends the service once the tunnel is neither
 * active nor busy. connected() swaps in the "tunnel active" notification, or stops again if a stop
 * was requested meanwhile.
 */
package de.eldanex.auroratv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public final class WireGuardService extends Service {
    /**
     * Main-looper handler, so the monitor and the notification update in connected() both run on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WireGuardController controller;
    /**
     * Set by a stop intent and cleared by the next start, so connected() can tear down a
     * connection that completes after a stop was requested.
     */
    private boolean stopping;

    // Polls the tunnel while it is active and stops the service once it is neither active nor busy.
    private final Runnable monitor = new Runnable() {
        @Override
        public void run() {
            if (controller.active()) {
                controller.poll();
            } else if (!controller.busy()) {
                finishStop();
                return;
            }
            handler.postDelayed(this, 3000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        controller = WireGuardController.get(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns without rescheduling, because an already posted monitor sees the controller wind
        // down and calls finishStop.
        if (intent != null && "stop".equals(intent.getAction())) {
            stopping = true;
            controller.stop(this);
            return START_NOT_STICKY;
        }
        // A new start after a stop in this same instance connects again.
        stopping = false;
        try {
            NotificationChannel channel =
                    new NotificationChannel("wireguard", "ZapFaster VPN", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
            PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent stop = PendingIntent.getService(this, 1,
                    new Intent(this, WireGuardService.class).setAction("stop"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this, "wireguard")
                    .setSmallIcon(android.R.drawable.ic_lock_lock)
                    .setContentTitle("ZapFaster WireGuard")
                    .setContentText("VPN für ZapFaster IPTV · Verbindung wird aufgebaut")
                    .setContentIntent(open)
                    .setOngoing(true)
                    .addAction(new Notification.Action.Builder(null, "Trennen", stop).build())
                    .build();
            // From API 34 a foreground service type must be passed; id 276 is reused in
            // connected(), which replaces this notification.
            if (Build.VERSION.SDK_INT >= 34) startForeground(276, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            else startForeground(276, notification);
            controller.connect(this);
            // Clears any pending monitor first, so repeated starts never run two polling loops.
            handler.removeCallbacks(monitor);
            handler.postDelayed(monitor, 3000);
        } catch (RuntimeException failure) {
            controller.startFailed();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    void connected() {
        if (stopping) { controller.stop(this); return; }
        handler.post(() -> {
            // Rechecked on the main thread, since the tunnel may drop between the callback and
            // this post.
            if (!controller.active()) return;
            PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this, "wireguard")
                    .setSmallIcon(android.R.drawable.ic_lock_lock)
                    .setContentTitle("ZapFaster WireGuard")
                    .setContentText("Tunnel aktiv · Nur ZapFaster IPTV")
                    .setContentIntent(open)
                    .setOngoing(true)
                    .build();
            startForeground(276, notification);
        });
    }

    void finishStop() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // A null token cancels every pending callback, including the monitor, so it cannot run
        // after destruction.
        handler.removeCallbacksAndMessages(null);
        if (controller != null && controller.active()) controller.stop(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only by start intents.
        return null;
    }
}
