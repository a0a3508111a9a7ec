/*
 * Watches the system default network with a NetworkCallback and keeps two flags: known, whether
 * the state could be determined, and detected, whether that network has VPN transport. Callback
 * events and refresh both go through update, which runs the changed callback only when a flag
 * actually differs. require sets a third flag, and allowed combines all three for callers such as
 * playback checks. close unregisters the callback.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

// Tracks whether the default network uses VPN transport.
final class VpnMonitor implements AutoCloseable {
    private final ConnectivityManager manager;
    private final Runnable changed;
    /**
     * Volatile because the callback writes them on the handler's thread while other threads read
     * them through allowed and status.
     */
    private volatile boolean known, detected, required;
    private boolean registered;

    VpnMonitor(Context context, Handler handler, Runnable changed) {
        manager = context.getSystemService(ConnectivityManager.class);
        this.changed = changed;
        // refresh right after registering sets a first state before any callback arrives; if
        // registration fails the state stays unknown, and refresh keeps it so because registered
        // stays false.
        try {
            manager.registerDefaultNetworkCallback(callback, handler);
            registered = true;
            refresh();
        } catch (RuntimeException e) { update(false, false); }
    }

    void refresh() {
        if (!registered) { update(false, false); return; }
        try {
            var active = manager.getActiveNetwork();
            var capabilities = active == null ? null : manager.getNetworkCapabilities(active);
            // No active network, or no capabilities for it, counts as known with no VPN.
            update(true, capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
        } catch (RuntimeException e) { update(false, false); }
    }
    void require(boolean value) { required = value; }
    /**
     * Not required always passes; required passes only with a known, detected VPN, so required
     * while unknown gives false.
     */
    boolean allowed() { return !required || (known && detected); }
    boolean required() { return required; }
    String status() { return !known ? "VPN-Status unbekannt" : detected ? "VPN erkannt" : "Kein VPN erkannt"; }
    @Override public void close() { if (registered) { manager.unregisterNetworkCallback(callback); registered = false; } }

    private void update(boolean known, boolean detected) {
        boolean changed = this.known != known || this.detected != detected;
        this.known = known;
        this.detected = detected;
        if (changed) this.changed.run();
    }

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        // A newly available network is marked unknown until onCapabilitiesChanged reports its
        // transports.
        public void onAvailable(Network network) { update(false, false); }
        public void onLost(Network network) { update(true, false); }
        public void onUnavailable() { update(true, false); }
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            update(true, capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
        }
    };
}
