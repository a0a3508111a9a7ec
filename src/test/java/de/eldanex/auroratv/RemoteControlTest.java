/*
 * Drives the remote-control API of a running MainActivity through MainActivityTest's helpers.
 * After a playlist import, keys go in by POST /api/remote, and the section, list, selection and
 * playing channel are read back by GET /api/remote; an unknown key is rejected with 400.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The remote page against the running program, started as MainActivityTest starts it. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    final MainActivityTest app = new MainActivityTest();

    @Before public void start() throws Exception {
        app.start();
    }

    @After public void stop() {
        app.stop();
    }

    /** GET /api/remote answers from the main thread, so the test's main looper runs meanwhile. */
    JSONObject state() throws Exception {
        // The request is sent from another thread while this one keeps idling the main looper.
        // Waiting on the Future here without idling would never finish, because the reply needs
        // the main thread.
        Future<String[]> reply = Executors.newSingleThreadExecutor().submit(() -> app.call("GET", "/api/remote", null));
        while (!reply.isDone()) app.idle();
        return new JSONObject(reply.get()[1]);
    }

    void press(String... keys) throws Exception {
        for (String key : keys) {
            // Each key must be accepted with 200. Idling after it lets the activity apply the key
            // before the next one is sent.
            assertEquals("200", app.call("POST", "/api/remote", new JSONObject().put("key", key))[0]);
            app.idle();
        }
    }

    @Test public void pageMovesTheSelectionAndStartsTheSelectedChannel() throws Exception {
        app.call("POST", "/api/config", new JSONObject().put("mode", "m3u").put("url", app.base() + "/playlist.m3u"));
        assertEquals("done", app.awaitImport().getString("state"));
        assertEquals("Info 24|Nachrichten", app.shownRows().get(1));
        // The setup dialog is in front: BACK closes it, not the app.
        press("back");
        assertFalse(app.activity.dialog.isShowing());
        assertFalse(app.activity.isFinishing());
        press("down", "down");
        JSONObject shown = state();
        assertEquals("Live-TV", shown.getString("section"));
        assertEquals("Alle", shown.getString("list"));
        assertEquals("Info 24", shown.getString("selected"));
        press("ok");
        assertEquals("Info 24", state().getString("channel"));
        String[] reply = app.call("POST", "/api/remote", new JSONObject().put("key", "power"));
        assertEquals("400", reply[0]);
        assertEquals("Unbekannte Taste.", reply[1]);
    }
}
