/*
 * Drives the update check of MainActivity under Robolectric. Each test makes the shared HTTPS
 * servers answer a given kind, opens the menu and clicks "Nach Updates suchen". It then idles the
 * main looper until a new dialog answers. The servers live for the whole class, while the key
 * store and device helpers and a fresh activity are set up for each test. One test follows an
 * accepted newer release to the install intent and its content URI; the other checks the
 * up-to-date answer and three refused downloads.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import de.eldanex.auroratv.stubs.DeviceStandIn;
import de.eldanex.auroratv.stubs.HttpsStandIns;
import de.eldanex.auroratv.stubs.KeyStoreStandIn;

/** App updates from the menu entry against the update feed stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Started once in servers() and closed in close(). Every test reuses it, so each test must
     * arrange its own feed state through updates.arrange before it checks.
     */
    static HttpsStandIns servers;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass public static void servers() throws Exception {
        servers = HttpsStandIns.start();
    }

    @AfterClass public static void close() {
        servers.close();
    }

    @Before public void start() {
        // Installed before buildActivity, so the activity's setup() already runs with them in
        // place.
        KeyStoreStandIn.install();
        DeviceStandIn.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After public void stop() {
        controller.pause().stop().destroy();
    }

    /** Arranges the feed, picks "Nach Updates suchen" and waits for the dialog that answers. */
    AlertDialog check(String kind) throws Exception {
        servers.updates.arrange(activity, kind);
        activity.menu();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The entry is looked up by its label rather than by a fixed index, so reordering the menu
        // does not break the test.
        int entry = 0;
        while (!"Nach Updates suchen".equals(menu.getListView().getAdapter().getItem(entry))) entry++;
        menu.getListView().performItemClick(null, entry, entry);
        return answer(menu);
    }

    /** The next dialog after this one, once the worker has posted it. */
    static AlertDialog answer(AlertDialog before) throws Exception {
        // The worker posts its dialog to the main looper from another thread, so this idles the
        // looper and sleeps 25 ms, up to 400 times (about 10 s of sleeping). It passes over the
        // dialog given in before, any dialog not showing, and one whose views contain "wird
        // geladen", so it returns only the next real answer.
        for (int i = 0; i < 400; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = (AlertDialog) ShadowDialog.getLatestDialog();
            if (latest != before && latest.isShowing() && !MainActivityTest.shows(latest.getWindow().getDecorView(), "wird geladen"))
                return latest;
            Thread.sleep(25);
        }
        throw new AssertionError("keine Antwort");
    }

    static AlertDialog accept(AlertDialog offer) throws Exception {
        // Accepting the offer starts the download, and its outcome arrives as the next dialog.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return answer(offer);
    }

    static boolean says(AlertDialog dialog, String text) {
        return MainActivityTest.shows(dialog.getWindow().getDecorView(), text);
    }

    @Test public void aNewerReleaseIsDownloadedVerifiedAndHandedToTheInstallerReadOnly() throws Exception {
        AlertDialog offer = check("newer");
        assertTrue(says(offer, "Version 0.3.20-beta ist verfügbar (installiert: 0.3.19-beta)."));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = null;
        // Success starts an activity instead of showing a dialog, so answer() cannot be used here;
        // the same 400 × 25 ms polling waits for the started intent.
        for (int i = 0; i < 400 && install == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            install = Shadows.shadowOf(activity).getNextStartedActivity();
            Thread.sleep(25);
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://app.aurora.tvplayer.updates/aurora-update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets read access to the content URI only through this flag.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider serves the verified file, and only for reading.
        try (InputStream served = activity.getContentResolver().openInputStream(install.getData())) {
            // The bytes served through the content resolver must equal exactly what the server
            // sent for the release path.
            assertArrayEquals(servers.updates.served("/aurora-0.3.20-beta.apk"), served.readAllBytes());
        }
        try {
            activity.getContentResolver().openOutputStream(install.getData());
            fail("schreibbar");
        } catch (FileNotFoundException expected) {
            // Only mode "r" is served.
        }
    }

    @Test public void noNewerReleaseAndEachRefusalAreReportedInGerman() throws Exception {
        assertTrue(says(check("current"), "Die App ist auf dem neuesten Stand (Version 0.3.19-beta)."));
        String[][] refusals = {
            {"hash", "Update-Prüfsumme stimmt nicht. Datei wurde verworfen."},
            {"other", "APK passt nicht zu dieser Installation oder ist kein neueres Update."},
            {"redirect", "Unsichere Update-Adresse."},
        };
        // This is where an accepted download would be stored. After each refusal the file must not
        // exist, so a rejected APK does not stay in the cache.
        File apk = new File(activity.getCacheDir(), "updates/aurora-update.apk");
        for (String[] refusal : refusals) {
            // Each kind still produces an offer first; the refusal is the dialog that follows
            // accepting it.
            AlertDialog answer = accept(check(refusal[0]));
            assertTrue(refusal[0], says(answer, refusal[1]));
            assertFalse(refusal[0], apk.exists());
            // No installer intent may have been started for a refused download.
            assertNull(refusal[0], Shadows.shadowOf(activity).getNextStartedActivity());
        }
    }
}
