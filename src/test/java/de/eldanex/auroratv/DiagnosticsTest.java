/*
 * Exercises consent dialogs, event recording and batch upload for the two DiagnosticsUploads
 * queues, technical diagnostics and usage statistics, against the local HTTPS servers from
 * HttpsStandIns, plus the log export of the setup server. A plain MainActivityTest instance serves
 * as the app harness. The servers start once per class. Before each test the server state is
 * reset, the process-wide "shared" queues are closed and cleared, and the app is started. After
 * each test the app stops and the queues are cleared again. Upload results are read back from the
 * batches the collector received, split into two sets by notice version.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import de.eldanex.auroratv.stubs.HttpsStandIns;

/** Consent, recording, upload to the collector stand-in and the log export. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * Collector address for the queue that the retry test builds itself, outside the activity.
     */
    static final String COLLECTOR = "https://diagnostics.example/v1/diagnostics/batches";
    static HttpsStandIns servers;
    /**
     * Not run as a JUnit test here. Its start, stop and helper methods are called directly, so
     * these tests share its activity, provider and setup server access.
     */
    final MainActivityTest app = new MainActivityTest();

    @BeforeClass public static void servers() throws Exception {
        servers = HttpsStandIns.start();
    }

    @AfterClass public static void stopServers() {
        servers.close();
    }

    @Before public void start() throws Exception {
        // Resetting first stops batches and queued failure codes from an earlier test from leaking
        // into this one.
        servers.reset();
        forgetShared();
        app.start();
    }

    @After public void stop() throws Exception {
        app.stop();
        forgetShared();
    }

    /** The process-wide queues start afresh with this test's preferences. */
    static void forgetShared() throws Exception {
        // Both fields are cast to DiagnosticsUploads, so the field in UsageStatistics must hold a
        // DiagnosticsUploads as well, or the cast fails.
        for (Class<?> type : new Class<?>[]{DiagnosticsUploads.class, UsageStatistics.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("shared");
            field.setAccessible(true);
            DiagnosticsUploads shared = (DiagnosticsUploads) field.get(null);
            // The old queue is closed before the field is nulled, so the next test does not find a
            // queue left over from this one.
            if (shared != null) shared.close();
            field.set(null, null);
        }
    }

    /** Answers the consent question with this title; fails when it is not shown. */
    void answer(String title, boolean allow) throws Exception {
        // Only dialogs that are still showing and match the title count, so a question that was
        // already answered is not clicked again.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && title.equals(Shadows.shadowOf((AlertDialog) dialog).getTitle().toString())) {
                ((AlertDialog) dialog).getButton(allow ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                // After the click, both queues are flushed and the main looper is idled, so the
                // work caused by the answer finishes before the test goes on.
                app.activity.diagnostics.flushForTest();
                app.activity.usage.flushForTest();
                app.idle();
                return;
            }
        fail("Keine Frage " + title);
    }

    /** Pumps until the queue is empty; returns the kinds the collector received per notice. */
    List<Set<String>> upload() throws Exception {
        for (DiagnosticsUploads uploads : List.of(app.activity.diagnostics, app.activity.usage))
            for (int i = 0; i < 10 && uploads.queuedForTest() > 0; i++) uploads.uploadNowForTest();
        Set<String> diagnostics = new HashSet<>(), usage = new HashSet<>();
        for (JSONObject batch : servers.diagnostics.batches()) {
            // Every batch must have exactly these seven top-level keys, no more and no fewer.
            assertEquals(Set.of("schema_version", "batch_id", "notice_version", "app_build", "platform", "os_api", "events"),
                    new HashSet<>(batch.keySet()));
            assertEquals(1, batch.getInt("schema_version"));
            assertEquals("android_tv", batch.getString("platform"));
            assertEquals(36, batch.getInt("app_build"));
            for (int i = 0; i < batch.getJSONArray("events").length(); i++) {
                JSONObject event = batch.getJSONArray("events").getJSONObject(i);
                // The kind gets the section appended when present; for example, kind
                // "section_open" with section "movies" becomes "section_open:movies".
                String kind = event.getString("kind") + (event.has("section") ? ":" + event.getString("section") : "");
                (batch.getString("notice_version").equals("usage-1") ? usage : diagnostics).add(kind);
            }
        }
        return List.of(diagnostics, usage);
    }

    @Test public void withConsentPlaybackAndUsageEventsReachTheCollectorAndTheLogExport() throws Exception {
        answer("Technische Diagnose senden?", true);
        answer("Nutzungsstatistik senden?", true);
        app.importDemo();
        app.playRow("Info Eins");
        // Waits up to 100 rounds of 100 ms of app time for the first frame to be logged.
        for (int i = 0; i < 100 && !app.events().contains("\"first_frame\""); i++) app.run(100);
        app.activity.showSection("Filme");
        List<Set<String>> sent = upload();
        // The technical set only needs to contain these kinds; the usage set below must match
        // exactly, so any extra usage kind fails.
        assertTrue(sent.get(0).toString(), sent.get(0).containsAll(List.of("first_frame", "connection_open")));
        assertEquals(Set.of("installation", "usage_start", "section_open:live", "section_open:movies"), sent.get(1));

        String[] export = app.call("GET", "/api/logs", null);
        assertEquals("200", export[0]);
        // Each line of the export must parse on its own as a JSON object.
        for (String line : export[1].split("\n")) new JSONObject(line);
        assertTrue(export[1].contains("\"event\":\"first_frame\""));
    }

    @Test public void withoutConsentNothingIsSentAndTheMenuSwitchesIt() throws Exception {
        answer("Technische Diagnose senden?", false);
        answer("Nutzungsstatistik senden?", false);
        // Recorded after both questions were refused, so the upload below must find both sets
        // empty.
        app.activity.log.event("first_frame", "first_frame_ms", 1200);
        app.activity.showSection("Filme");
        assertEquals(List.of(Set.of(), Set.of()), upload());

        // Asked once: the next start asks nothing.
        int shown = ShadowDialog.getShownDialogs().size();
        // A second activity in the same process. The dialog count stays the same, which proves
        // that both answers were stored and are not asked again.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        again.pause().stop().destroy();

        app.activity.menu();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++)
            if (menu.getListView().getAdapter().getItem(i).toString().equals("Diagnose & Statistik")) app.choose(i);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Technische Diagnose: Aus", settings.getListView().getAdapter().getItem(0).toString());
        // Choosing the first settings row switches technical diagnostics on. The settings dialog
        // is then fetched again, because its rows are read from the latest dialog.
        app.choose(0);
        app.activity.diagnostics.flushForTest();
        app.idle();
        settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Technische Diagnose: Ein – neue technische Ereignisse werden übertragen",
                settings.getListView().getAdapter().getItem(0).toString());
        assertEquals("Nutzungsstatistik: Aus", settings.getListView().getAdapter().getItem(1).toString());
        app.activity.log.event("first_frame", "first_frame_ms", 1200);
        // Only the event recorded after switching on is sent, and usage statistics stay off.
        assertEquals(List.of(Set.of("first_frame"), Set.of()), upload());
    }

    @Test public void a503IsRetriedLaterAndA400Dropped() throws Exception {
        // The clock is an AtomicLong passed as now::get, so the test moves time forward instead of
        // sleeping.
        AtomicLong now = new AtomicLong(System.currentTimeMillis());
        // Try-with-resources closes this separately built queue even when an assert fails.
        try (DiagnosticsUploads uploads = new DiagnosticsUploads(RuntimeEnvironment.getApplication(), "test-consent",
                "test-upload.enc", new DiagnosticsUploads.HttpsTransport(COLLECTOR), now::get, false)) {
            uploads.setEnabled(true, ok -> {});
            uploads.flushForTest();
            uploads.record("rebuffer_end", "duration_ms", 4000);
            // Only the next collector request is answered with 503.
            servers.diagnostics.failNext(503);
            uploads.uploadNowForTest();
            // After a 503 the event stays queued and the status reports a later retry.
            assertEquals(1, uploads.queuedForTest());
            assertEquals("Ein – Übertragung wird später erneut versucht", uploads.status());
            uploads.uploadNowForTest();             // not due yet: nothing is sent
            // Moving the clock 100 s ahead makes the retry due. The test only bounds the backoff
            // below 100 s.
            now.addAndGet(100_000);
            uploads.uploadNowForTest();
            assertEquals(0, uploads.queuedForTest());
            // The event recorded as "rebuffer_end" arrives with kind "rebuffer", so the queue
            // renames kinds before sending.
            assertEquals("rebuffer", servers.diagnostics.batches().get(0).getJSONArray("events").getJSONObject(0).get("kind"));

            uploads.record("player_error", "error_code", "ERROR_CODE_IO_BAD_HTTP_STATUS");
            servers.diagnostics.failNext(400);
            uploads.uploadNowForTest();
            // The second call sends nothing more: after a 400 the report is dropped, so the
            // collector still holds just the first batch.
            uploads.uploadNowForTest();
            assertEquals(0, uploads.queuedForTest());
            assertEquals(1, servers.diagnostics.batches().size());
            assertEquals("Ein – Bericht verworfen, kein weiterer Versuch", uploads.status());
        }
    }
}
