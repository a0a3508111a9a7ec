/*
 * Checks the member account sync against HTTPS servers that are started once for the whole class.
 * A MemberSync is paired by reading the code from its status and approving that code with
 * servers.command. It is then enabled through its dialogs, and the rows the portal keeps for
 * PortalStandIn.MEMBER show what was uploaded. A second MemberSync, with its own Vault and
 * ProfileStore, acts as another installation in the same JVM. Before each test, servers.reset()
 * runs first and a fresh app is started, which keeps the tests apart.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.eldanex.auroratv.stubs.HttpsStandIns;
import de.eldanex.auroratv.stubs.PortalStandIn;

/** The member account as the TV joins it, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MemberAccountTest {
    /**
     * Shared by every test in the class. servers() starts it and stopServers() closes it.
     */
    static HttpsStandIns servers;
    final MainActivityTest app = new MainActivityTest();

    @BeforeClass public static void servers() throws Exception {
        servers = HttpsStandIns.start();
    }

    @AfterClass public static void stopServers() {
        servers.close();
    }

    @Before public void start() throws Exception {
        // Clears the server state left by the previous test before the new app starts.
        servers.reset();
        app.start();
    }

    @After public void stop() {
        app.stop();
    }

    /**
     * Works like a boolean supplier that may throw, so checks can call JSON getters and sync
     * methods that declare exceptions.
     */
    interface Check { boolean ok() throws Exception; }

    /** Lets the app and the sync worker run until done holds (at most about 15 s). */
    void await(Check done) throws Exception {
        // Runs up to 120 rounds of app.run(100) plus a real 100 ms sleep. Sleeping in real time
        // lets the sync worker's threads make progress, and the app time drives the main looper.
        // After the loop, the check is asserted once more.
        for (int i = 0; i < 120 && !done.ok(); i++) {
            app.run(100);
            Thread.sleep(100);
        }
        assertTrue(done.ok());
    }

    /** Clicks the button with this label in the newest dialog, or its positive button. */
    void click(String label) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The positive button is used only when its text equals label. Otherwise the whole dialog
        // tree is searched, and if nothing is found, performClick throws NullPointerException.
        if (button == null || !label.contentEquals(button.getText())) button = find(dialog.getWindow().getDecorView(), label);
        button.performClick();
        app.idle();
    }

    /**
     * Depth-first search that returns the first Button whose text equals label exactly, or null.
     */
    static Button find(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** Pairs sync through its dialog and approves the code as the member would in the portal. */
    View pair(MemberSync sync) throws Exception {
        sync.show();
        click("Gerät verbinden");
        await(() -> sync.status().startsWith("Code: "));
        // The status reads "Code: " followed by the code, so substring(6) drops those six
        // characters. For example, "Code: AB12" becomes "AB12".
        String code = sync.status().substring(6);
        // The server replies "approved <code>" only when it knows the code.
        assertEquals("approved " + code, servers.command("approve " + code));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    JSONObject row(String type) throws Exception {
        // Returns the first row of the given type, or null. Later rows of the same type are
        // ignored.
        for (JSONObject row : servers.portal.rows(PortalStandIn.MEMBER)) if (row.getString("type").equals(type)) return row;
        return null;
    }

    /** The vault of a second installation in this JVM: its own files directory. */
    Vault otherVault() {
        Context base = app.activity.getApplicationContext();
        // The directory sits next to the app's files directory, so the second vault never shares
        // files with the TV's vault.
        File dir = new File(base.getFilesDir().getParentFile(), "other-files");
        Context own = new ContextWrapper(base) {
            @Override public File getFilesDir() { dir.mkdirs(); return dir; }
            // Returning the wrapper itself means that code asking for the application context
            // still gets the separate files directory.
            @Override public Context getApplicationContext() { return this; }
        };
        return new Vault(own);
    }

    void awaitDialog(String title) throws Exception {
        // String.valueOf turns a null title into "null", so the wait keeps going instead of
        // throwing.
        await(() -> title.contentEquals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    void enable(MemberSync sync) throws Exception {
        sync.show();
        click("Synchronisierung aktivieren");
        // The first click opens a confirmation, and Aktivieren confirms it. enabled() is then
        // awaited, because it turns true only after the worker has finished.
        click("Aktivieren");
        await(sync::enabled);
    }

    @Test public void twoInstallationsShareSourceFavouritesAndPositionsUntilUnlinked() throws Exception {
        Vault vault = otherVault();
        ProfileStore profiles = new ProfileStore(vault);
        // Both callbacks do nothing, so this installation never acts on events by itself.
        MemberSync other = new MemberSync(app.activity, vault, profiles, source -> {}, () -> {});
        // The other installation gets its own completed Xtream profile, which gives it a source to
        // publish.
        profiles.completed(new JSONObject().put("mode", "xtream").put("name", "Demo").put("server", app.base())
                .put("username", "demo").put("password", "demo"), "", 0);
        MemberSync tv = app.activity.sync;
        View dialog = pair(tv);
        app.run(1_000);
        // After a second of app time, the dialog must show the pairing code without its "Code: "
        // prefix.
        assertTrue(MainActivityTest.shows(dialog, tv.status().substring(6)));
        ArrayList<View> qr = new ArrayList<>();
        dialog.findViewsWithText(qr, "QR-Code zum Verbinden", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The QR image is found by its content description and must be visible and have a
        // drawable.
        assertTrue(qr.get(0).isShown() && ((ImageView) qr.get(0)).getDrawable() != null);
        pair(other);
        await(() -> tv.connected() && other.connected());
        app.run(1_000);
        assertTrue(MainActivityTest.shows(dialog, "Verbunden mit " + PortalStandIn.MEMBER));

        // The other installation publishes its source; the TV takes it from the account and imports it.
        enable(other);
        await(() -> row("source") != null);
        tv.show();
        click("Quelle aus meinem Konto übernehmen");
        awaitDialog("Quelle bewusst übernehmen");
        app.choose(0);
        assertEquals("done", app.awaitImport().getString("state"));
        app.idle();
        // The imported source shows 8 rows in the current section.
        assertEquals(8, app.shownRows().size());

        // A favourite made before sync goes up sealed once sync is turned on ...
        List<Channel> live = app.activity.store.select("LIVE", "Alle", Collections.emptySet());
        Channel info = live.get(0), sport = live.get(2);
        app.activity.favorite(sport, true);
        enable(tv);
        await(() -> row("favorite") != null);
        // The uploaded row must not carry the channel's name in clear text, and its payload must
        // hold a ciphertext.
        assertFalse(row("favorite").toString().contains("Sport"));
        assertTrue(row("favorite").getJSONObject("payload").has("ciphertext"));
        // ... and comes back to the other installation; its favourite and position come to the TV.
        other.visible(true);
        await(() -> Boolean.TRUE.equals(other.favorites("main").get(sport.key())));
        Channel film = app.activity.store.select("MOVIE", "Alle", Collections.emptySet()).get(0);
        other.favorite("main", info, true);
        other.seedProgress("main", film, 5_000, 60_000);
        // Four rows are expected: the source, the TV's favourite, the other installation's
        // favourite and the progress.
        await(() -> row("progress") != null && servers.portal.rows(PortalStandIn.MEMBER).size() == 4);
        // The progress row's current deviceId is kept, so the wait below can see when the TV
        // overwrites it.
        String writer = row("progress").getString("deviceId");
        tv.visible(true);
        // resume returns the 5000 ms position that the other installation seeded.
        await(() -> tv.resume(app.activity.profile, film) == 5_000);
        app.activity.showSection("Favoriten");
        app.idle();
        assertEquals(List.of("Sport Arena|DE Sport", "Info Eins|DE Nachrichten"), app.shownRows());

        app.activity.play(film);
        app.run(500);
        // Playback starts at or after the synced 5000 ms. The TV's own progress write then changes
        // the row's deviceId.
        assertTrue(app.activity.player.getCurrentPosition() >= 5_000);
        await(() -> !writer.equals(row("progress").optString("deviceId")));
        app.activity.stopPlayback();

        tv.show();
        click("Dieses Gerät trennen");
        click("Trennen");
        await(() -> !tv.connected());
        app.activity.showSection("Favoriten");
        app.idle();
        // After unlinking, only the favourite made on the TV remains. The one synced from the
        // other installation is gone.
        assertEquals(List.of("Sport Arena|DE Sport"), app.shownRows());
        other.close();
    }

    void resolve(MemberSync sync, String side) throws Exception {
        sync.show();
        // Opens the conflict list, takes the first conflict and then clicks the chosen side's
        // button.
        click("Konflikte prüfen");
        awaitDialog("Gleichzeitige Änderungen");
        app.choose(0);
        click(side);
    }

    @Test public void aConcurrentChangeIsAConflictEitherSideCanWinAndA401TurnsSyncOff() throws Exception {
        app.importDemo();
        MemberSync tv = app.activity.sync;
        pair(tv);
        await(tv::connected);
        enable(tv);
        Channel sport = app.activity.store.select("LIVE", "Alle", Collections.emptySet()).get(2);
        // The local favourite set stores the SHA-256 hex of the channel key, not the key itself.
        String local = ChannelStore.sha256Hex(sport.key());
        app.activity.favorite(sport, true);
        await(() -> row("favorite") != null);
        String entity = row("favorite").getString("entityId");

        // Another device changed the row meanwhile: the list keeps the account's state until a side is chosen.
        servers.command("touch " + PortalStandIn.MEMBER + " " + entity);
        app.activity.favorite(sport, false);
        await(() -> tv.status().startsWith("Gleichzeitige Änderung"));
        // During the conflict, the favourite is still kept locally.
        assertTrue(app.activity.favourites().contains(local));
        resolve(tv, "Cloud behalten");
        await(() -> tv.status().equals("Cloud-Version beibehalten."));
        assertTrue(app.activity.favourites().contains(local));
        // Keeping the cloud version leaves the row undeleted on the server.
        assertFalse(row("favorite").getBoolean("deleted"));

        servers.command("touch " + PortalStandIn.MEMBER + " " + entity);
        app.activity.favorite(sport, false);
        await(() -> tv.status().startsWith("Gleichzeitige Änderung"));
        resolve(tv, "Lokale Version übernehmen");
        // Taking the local version deletes the row on the server and empties the local favourites.
        await(() -> row("favorite").getBoolean("deleted"));
        assertTrue(app.activity.favourites().isEmpty());

        // The portal forgets the device: the next sync gets 401 and turns sync off, the login stays.
        servers.command("reset");
        tv.show();
        click("Jetzt abgleichen");
        // The 401 reply switches sync off, but connected() stays true.
        await(() -> !tv.enabled());
        assertEquals("Geräteverbindung abgelaufen oder widerrufen. Bitte neu verbinden.", tv.status());
        assertTrue(tv.connected());
    }
}
