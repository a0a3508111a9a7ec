/*
 * Drives a single process-wide WireGuard tunnel: importConfig checks a profile and stores it
 * encrypted in the vault, and connect and stop bring the tunnel up and down through GoBackend on
 * one worker thread. State lives in volatile fields read by the UI: active, saved, a status
 * message and the latest handshake time that poll fills in. busy marks a start or stop in
 * progress; a caller takes it with begin, and it is released by startFailed or when the worker
 * task ends. While busy or active, import and removal are refused.
 */
package de.eldanex.auroratv;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Wraps the WireGuard Android backend for the TV app. */
final class WireGuardController implements Tunnel {
    private static WireGuardController instance;
    private final Context context;
    private final Vault vault;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private GoBackend backend;
    private volatile boolean active, busy, saved;
    private volatile String message = "WireGuard nicht verbunden";
    private volatile long handshake;

    static synchronized WireGuardController get(Context context) {
        if (instance == null) instance = new WireGuardController(context.getApplicationContext());
        return instance;
    }

    private WireGuardController(Context context) {
        this.context = context;
        vault = new Vault(context);
        // saved reflects only whether the file exists; it is not decrypted here.
        saved = new File(context.getFilesDir(), "wireguard.enc").exists();
    }

    @Override public String getName() { return "ZapFaster IPTV"; }
    @Override public void onStateChange(com.wireguard.android.backend.Tunnel.State newState) {
        // Any reported state other than UP clears the handshake time.
        active = newState == com.wireguard.android.backend.Tunnel.State.UP;
        if (!active) { handshake = 0; message = "WireGuard getrennt"; }
    }

    synchronized void importConfig(String text) throws Exception {
        if (active || busy) throw new SetupServer.InputException("Bitte WireGuard zuerst am TV trennen.");
        Config config;
        // Every parse failure becomes the same fixed input error message.
        try { config = WireGuardProfile.parse(text, context.getPackageName()); }
        catch (Exception e) { throw new SetupServer.InputException(WireGuardProfile.ERROR); }
        // The normalized profile is stored, not the text as received.
        vault.write("wireguard.enc", config.toWgQuickString());
        saved = true; message = "WireGuard-Profil gespeichert. Am TV verbinden.";
    }

    synchronized void remove() throws Exception {
        if (active || busy) throw new IllegalStateException();
        vault.remove("wireguard.enc"); saved = false; message = "WireGuard-Profil entfernt";
    }

    boolean active() { return active; } boolean busy() { return busy; } boolean saved() { return saved; }
    String status() { return message + (!active ? "" : handshake == 0 ? "\nNoch kein Handshake bestätigt"
            : "\nLetzter Handshake: " + new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.GERMANY).format(new Date(handshake))); }
    /**
     * Returns false if a start or stop is already underway, so two cannot overlap.
     */
    synchronized boolean begin() { if (busy) return false; busy = true; return true; }
    void startFailed() { busy = false; message = "VPN-Dienst konnte nicht gestartet werden."; }

    void connect(WireGuardService service) {
        worker.execute(() -> {
            // The stored profile is parsed again with the same checks, and the backend is created
            // on first connect; busy is cleared in every outcome.
            try {
                var config = WireGuardProfile.parse(vault.read("wireguard.enc"), context.getPackageName());
                if (backend == null) backend = new GoBackend(context);
                backend.setState(this, com.wireguard.android.backend.Tunnel.State.UP, config);
                active = true; message = "WireGuard-Tunnel aktiv"; service.connected();
            } catch (Exception | LinkageError e) {
                message = "WireGuard konnte nicht gestartet werden. Profil, VPN-Freigabe und Netzwerk prüfen.";
                active = false; service.stopSelf();
            } finally { busy = false; }
        });
    }

    void stop(WireGuardService service) {
        worker.execute(() -> {
            // If setting DOWN throws, active keeps its previous value and only the message
            // changes.
            try {
                if (backend != null) backend.setState(this, com.wireguard.android.backend.Tunnel.State.DOWN, null);
                active = false; handshake = 0; message = "WireGuard getrennt"; service.finishStop();
            } catch (Exception e) { message = "Trennen fehlgeschlagen. Bitte Android-VPN-Einstellungen verwenden."; }
            finally { busy = false; }
        });
    }

    void poll() {
        // Skipped while inactive or during a start or stop; the worker checks active again because
        // state may change before the task runs.
        if (!active || busy) return;
        worker.execute(() -> {
            try {
                if (backend == null || !active) return;
                var stats = backend.getStatistics(this); long latest = 0;
                for (var key : stats.peers()) {
                    var peer = stats.peer(key);
                    // The newest handshake across all peers is kept; 0 means none, which status
                    // shows as no confirmed handshake.
                    if (peer != null) latest = Math.max(latest, peer.latestHandshakeEpochMillis());
                }
                handshake = latest;
            } catch (Exception ignored) {}
        });
    }
}
