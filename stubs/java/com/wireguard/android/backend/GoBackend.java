// Stands in for the WireGuard kernel/Go backend of com.wireguard.android:tunnel (a device, not
// rebuilt): its native library cannot load under Robolectric. Same name, so it shadows the
// library's class at run time. The tunnel goes up and down without real networking; while it is up
// the device's default network reports VPN transport and every peer reports a handshake.
package com.wireguard.android.backend;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;

import com.wireguard.config.Config;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Collections;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public final class GoBackend implements Backend {
    private final Context context;
    private Tunnel currentTunnel;
    private Config currentConfig;
    private long handshake;
    private Network network;
    private NetworkCapabilities before;

    public GoBackend(Context context) { this.context = context; }

    @Override public Set<String> getRunningTunnelNames() {
        return currentTunnel == null ? Collections.emptySet() : Collections.singleton(currentTunnel.getName());
    }

    @Override public Tunnel.State getState(Tunnel tunnel) { return currentTunnel == tunnel ? Tunnel.State.UP : Tunnel.State.DOWN; }

    @Override public Statistics getStatistics(Tunnel tunnel) {
        var stats = new Statistics();
        if (tunnel != currentTunnel || currentConfig == null) return stats;
        for (var peer : currentConfig.getPeers()) stats.add(peer.getPublicKey(), 0, 0, handshake);
        return stats;
    }

    @Override public String getVersion() { return "stand-in"; }
    @Override public boolean isAlwaysOn() { return false; }
    @Override public boolean isLockdownEnabled() { return false; }

    @Override public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        var original = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) state = original == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == original && tunnel == currentTunnel && config == currentConfig) return original;
        if (state == Tunnel.State.UP) {
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            // As on a device: without the user's VPN consent the tunnel cannot start.
            if (VpnService.prepare(context) != null) throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            if (currentTunnel != null) down();
            currentTunnel = tunnel; currentConfig = config; handshake = System.currentTimeMillis();
            vpnTransport(true);
            tunnel.onStateChange(Tunnel.State.UP);
        } else if (tunnel == currentTunnel) down();
        return getState(tunnel);
    }

    private void down() {
        var tunnel = currentTunnel;
        currentTunnel = null; currentConfig = null; handshake = 0;
        vpnTransport(false);
        tunnel.onStateChange(Tunnel.State.DOWN);
    }

    // The device's default network gains VPN transport while the tunnel is up and loses it after.
    private void vpnTransport(boolean up) {
        var manager = context.getSystemService(ConnectivityManager.class);
        if (up) {
            network = manager.getActiveNetwork();
            if (network == null) return;
            before = manager.getNetworkCapabilities(network);
            var vpn = before == null ? ShadowNetworkCapabilities.newInstance() : new NetworkCapabilities(before);
            shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            shadowOf(manager).setNetworkCapabilities(network, vpn);
        } else if (network != null) {
            shadowOf(manager).setNetworkCapabilities(network, before);
            network = null;
        }
    }
}
