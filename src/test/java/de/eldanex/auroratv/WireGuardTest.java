/*
 * Tests the WireGuard VPN path under Robolectric, with GoBackend bringing tunnels up and down
 * without real networking. Profiles built by profile() are encrypted by seal() for a public key,
 * taken either from a VpnImportSession or from the TV entry's vpnInfo(), and then imported through
 * WireGuardController or MainActivity. The tests connect and disconnect through WireGuardService
 * and check the status text, the notification and the handshake line. They also check that
 * VpnDataSource opens only while VpnMonitor sees a VPN when one is required, and that a profile
 * with two peers or without a default route is refused.
 */
package de.eldanex.auroratv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSpec;

import com.wireguard.crypto.KeyPair;

import de.eldanex.auroratv.stubs.KeyStoreStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class WireGuardTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        KeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        // The controller is one per process; each test starts with a fresh one.
        var instance = WireGuardController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void importsConnectsReportsHandshakeAndDisconnects() throws Exception {
        var controller = WireGuardController.get(context);
        var session = new VpnImportSession();
        controller.importConfig(session.decrypt(seal(session.publicKey(), profile("0.0.0.0/0, ::/0"))));
        assertTrue(controller.saved());

        // The user has allowed the VPN in the system's consent dialog (VpnService.prepare).
        ShadowVpnService.setPrepareResult(null);
        assertTrue(controller.begin());
        // The service is built and started by hand. startCommand(0, 1) passes flags 0 and start id
        // 1, and later commands use ids 2 and 3.
        var service = Robolectric.buildService(WireGuardService.class, new Intent(context, WireGuardService.class))
                .create().startCommand(0, 1).get();
        // await() sleeps without idling, so connecting must finish off the main thread. The idle
        // that follows then delivers whatever the controller posted to the main looper.
        await(() -> !controller.busy());
        ShadowLooper.idleMainLooper();
        // Only the first line is compared, because status() can carry more lines, such as the
        // handshake line added later.
        assertEquals("WireGuard-Tunnel aktiv", controller.status().split("\n")[0]);
        assertTrue(shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Tunnel aktiv · "));
        // The service's monitor polls after 3 s and the peer's handshake shows in the status.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // GoBackend reports the time the tunnel came up as every peer's handshake, so the line
        // appears once the monitor has polled.
        await(() -> controller.status().contains("\nLetzter Handshake: "));

        // With "nur über VPN" on, playback opens while the tunnel is up.
        var monitor = new VpnMonitor(context, new Handler(Looper.getMainLooper()), () -> {});
        monitor.require(true);
        // Passes if open() returns on this 8-byte in-memory source; an exception here fails the
        // test.
        new VpnDataSource(new ByteArrayDataSource(new byte[8]), monitor::allowed, monitor::refresh)
                .open(new DataSpec(Uri.parse("http://provider.example/live/1.ts")));

        service.onStartCommand(new Intent(context, WireGuardService.class).setAction("stop"), 0, 2);
        await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("WireGuard getrennt", controller.status());
        // After the tunnel went down, GoBackend put the network's earlier capabilities back, so a
        // refresh now finds no VPN.
        monitor.refresh();
        assertFalse(monitor.allowed());

        // Started again before this instance is destroyed, the tunnel connects and stays up.
        assertTrue(controller.begin());
        service.onStartCommand(new Intent(context, WireGuardService.class), 0, 3);
        await(() -> !controller.busy());
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Tunnel aktiv · "));
    }

    @Test
    public void vpnEntryOnTheTvImportsConnectsAndDisconnects() throws Exception {
        // The application's shadow records the service intents the activity starts.
        var app = shadowOf(RuntimeEnvironment.getApplication());
        var started = Robolectric.buildActivity(MainActivity.class).setup();
        var activity = started.get();
        // Without the entry open on the TV the page gets no key.
        assertEquals("WireGuard-Import bitte am TV öffnen.",
                assertThrows(SetupServer.InputException.class, activity::vpnInfo).getMessage());
        activity.menu();
        var menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the menu item whose text is "WireGuard VPN". If there is no such item nothing
        // opens, and the key loop below ends with key still null.
        for (int i = 0; i < menu.getListView().getCount(); i++)
            if (menu.getListView().getItemAtPosition(i).equals("WireGuard VPN")) menu.getListView().performItemClick(null, i, i);
        // The entry dialog opened by that click. view() searches its decor view for buttons and
        // status lines by text prefix.
        var entry = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String key = null;
        // Up to 500 tries. vpnInfo() throws InputException until the entry has a key ready, and
        // idling lets the entry's main-thread work run.
        for (int i = 0; i < 500 && key == null; i++) {
            ShadowLooper.idleMainLooper();
            try {
                key = new JSONObject(activity.vpnInfo()).getString("publicKey");
            } catch (SetupServer.InputException notYet) {
                Thread.sleep(10);
            }
        }
        // A profile with only the IPv4 default route is accepted.
        activity.vpnImport(seal(key, profile("0.0.0.0/0")));

        view(entry, "Verbinden").performClick();
        // The system's consent dialog, answered as the launcher does: the user allows the VPN.
        var consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // prepare() must report consent before the result arrives, because GoBackend will not
        // bring a tunnel up while VpnService.prepare returns an intent.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        // The service intent the activity started after consent becomes a running service.
        var service = Robolectric.buildService(WireGuardService.class, app.getNextStartedService()).create().startCommand(0, 1).get();
        await(() -> WireGuardController.get(context).active());
        // A second of main-looper time lets the entry redraw its status text.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(view(entry, "WireGuard-Tunnel aktiv"));
        view(entry, "Profil entfernen").performClick();
        // Removing the profile is refused while connected, and only a toast appears.
        assertEquals("Bitte WireGuard zuerst trennen.", ShadowToast.getTextOfLatestToast());
        view(entry, "Wiedergabe nur über VPN: aus").performClick();
        // The toggle's label ended in "aus", and clicking it turned the requirement on in the
        // activity's monitor.
        assertTrue(activity.monitor.required());

        view(entry, "Trennen").performClick();
        // Trennen starts the service with action stop, which the test then delivers to the service
        // by hand.
        var stop = app.getNextStartedService();
        assertEquals("stop", stop.getAction());
        service.onStartCommand(stop, 0, 2);
        await(() -> !WireGuardController.get(context).active());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(view(entry, "WireGuard getrennt"));
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        // Once the entry is dismissed, vpnInfo() refuses again.
        assertThrows(SetupServer.InputException.class, activity::vpnInfo);
        started.pause().stop().destroy();
    }

    @Test
    public void refusesTwoPeersAndMissingDefaultRoute() throws Exception {
        var controller = WireGuardController.get(context);
        for (var text : new String[] {profile("0.0.0.0/0", "0.0.0.0/0"), profile("10.8.0.0/24")}) {
            var refused = assertThrows(SetupServer.InputException.class, () -> controller.importConfig(text));
            assertEquals(WireGuardProfile.ERROR, refused.getMessage());
        }
        // Neither refused profile is saved.
        assertFalse(controller.saved());
    }

    @Test
    public void playbackRequiringVpnFailsWithoutOne() {
        var monitor = new VpnMonitor(context, new Handler(Looper.getMainLooper()), () -> {});
        monitor.require(true);
        // No tunnel is up in this test, so with the requirement on, open() must fail with the
        // message checked below.
        var source = new VpnDataSource(new ByteArrayDataSource(new byte[8]), monitor::allowed, monitor::refresh);
        var failure = assertThrows(IOException.class,
                () -> source.open(new DataSpec(Uri.parse("http://provider.example/live/1.ts"))));
        assertEquals("Wiedergabe erfordert VPN.", failure.getMessage());
    }

    /** A wg-quick profile with one peer per AllowedIPs value. */
    private static String profile(String... allowedIps) {
        var text = new StringBuilder("[Interface]\nPrivateKey = " + new KeyPair().getPrivateKey().toBase64()
                + "\nAddress = 10.8.0.2/32\nDNS = 10.8.0.1\n");
        for (var ips : allowedIps)
            text.append("\n[Peer]\nPublicKey = ").append(new KeyPair().getPublicKey().toBase64())
                    .append("\nEndpoint = 203.0.113.5:51820\nAllowedIPs = ").append(ips).append('\n');
        return text.toString();
    }

    /** Encrypts like the /vpn page: AES-256-GCM profile, key wrapped with RSA-OAEP (SHA-256). */
    private static String seal(String pem, String profile) throws Exception {
        // Drops the PEM header and footer lines and all whitespace, leaving the Base64 of the
        // X.509 SubjectPublicKeyInfo that X509EncodedKeySpec expects. Plain Base64 without armor
        // passes through unchanged.
        var der = Base64.getDecoder().decode(pem.replaceAll("-----[A-Z ]+-----|\\s", ""));
        // A random 256-bit AES key and a 96-bit GCM IV.
        var key = new byte[32];
        var iv = new byte[12];
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(iv);
        var rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // SHA-256 is set for both the OAEP digest and MGF1. Java's default for "OAEPPadding" uses
        // SHA-1 for both, which would give a different wrapping.
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        var gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // Java's GCM appends the 16-byte tag to the ciphertext, and it is split off below. A
        // 100-byte profile gives 116 bytes: data is bytes 0 to 99 and the tag is bytes 100 to 115.
        var sealed = gcm.doFinal(profile.getBytes(UTF_8));
        var base64 = Base64.getEncoder();
        return new JSONObject().put("key", base64.encodeToString(rsa.doFinal(key)))
                .put("iv", base64.encodeToString(iv))
                .put("data", base64.encodeToString(Arrays.copyOf(sealed, sealed.length - 16)))
                .put("tag", base64.encodeToString(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)))
                .toString();
    }

    /** The first view under root whose text starts with prefix. */
    private static TextView view(View root, String prefix) {
        // Checks root before its children, so the search is depth-first in child order. null means
        // no match, and callers that click the result then fail with NullPointerException.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            var found = view(((ViewGroup) root).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, without idling the main looper, so the
        // condition must become true on another thread. The assert checks it once more.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }
}
