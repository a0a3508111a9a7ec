/*
 * Tests the programme guide end to end through a MainActivityTest harness. A plain M3U list is
 * imported through the setup server, and then the TV's channel rows, the timeline dialog, the
 * setup server's /api/epg endpoints and the TV's EPG choice dialog are checked. Row text is polled
 * because the "Jetzt" and "Danach" programme text appears only after the guides have loaded.
 * Assignments posted to /api/epg/assignment point a list channel at another guide channel, change
 * that row's programme and must survive reopening the catalogue.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.function.Predicate;

/** The programme guide as the TV loads and shows it and the EPG page's assignments. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    final MainActivityTest app = new MainActivityTest();

    @Before public void start() throws Exception {
        app.start();
    }

    @After public void stop() {
        app.stop();
    }

    /** Imports the plain list, whose header names the provider's epg.xml.gz, with own guide addresses. */
    void importList(String epg) throws Exception {
        // The epg argument becomes the profile's own addresses; an empty string means none.
        app.call("POST", "/api/config", new JSONObject().put("mode", "m3u").put("url", app.base() + "/playlist.m3u")
                .put("epg", epg));
        // The import must end in state "done" before any row is read.
        assertEquals("done", app.awaitImport().getString("state"));
    }

    /** The text of a row of the TV's list once it passes the check, or after about 20 s as it is then. */
    String row(int position, Predicate<String> check) throws Exception {
        // The first ListView in the window is the channel list.
        ListView list = MainActivityTest.find(app.activity.getWindow().getDecorView());
        String text = "";
        // Up to 100 rounds of idle(), about 200 ms each, or roughly 20 s. A check that accepts the
        // empty string returns "" at once, without reading the row.
        for (int i = 0; i < 100 && !check.test(text); i++) {
            app.idle();
            if (list.getAdapter().getCount() > position)
                text = ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
        }
        return text;
    }

    JSONObject epg(String query) throws Exception {
        String[] answer = app.call("GET", "/api/epg/" + query, null);
        // The body is the assert message, so a failure shows the server's reason.
        assertEquals(answer[1], "200", answer[0]);
        return new JSONObject(answer[1]);
    }

    @Test public void guidesLoadWhenTheCatalogueOpensAndABrokenOneIsLogged() throws Exception {
        // The own address answers 404, while the list header's guide still loads.
        importList(app.base() + "/missing.xml");
        // Sport Arena's match runs from half an hour before to 90 minutes after the full hour.
        String line = row(2, text -> text.contains("Jetzt"));
        assertTrue(line, line.endsWith("Jetzt: Fußball: Live  ·  Danach: Sport aktuell"));
        String log = app.activity.log.export();
        // The broken own address is logged as source_index 1 with HTTP_404, and the totals show
        // one source loaded and one failed.
        assertTrue(log, log.contains("\"source_index\":1,\"error_code\":\"HTTP_404\""));
        assertTrue(log, log.contains("\"sources_loaded\":1,\"sources_failed\":1"));

        app.activity.showTimeline();
        app.idle();
        Dialog grid = ShadowDialog.getLatestDialog();
        // Two steps down and Enter in the timeline tune to the third channel and close the grid.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER})
            grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        app.idle();
        assertEquals("Sport Arena", app.activity.current.name);
        assertFalse(grid.isShowing());
    }

    @Test public void anAssignmentOnTheEpgPageChangesTheProgrammeAndIsKeptForTheProfile() throws Exception {
        // No own addresses, so only the header's guide supplies programmes.
        importList("");
        assertTrue(row(2, text -> text.contains("Jetzt")).contains("Fußball: Live"));
        JSONObject arena = epg("channels?q=" + URLEncoder.encode("Sport Arena", "UTF-8")).getJSONArray("channels").getJSONObject(0);
        assertEquals("Fußball: Live", arena.getString("now"));
        // The programme comes from the automatic match, so manual is false.
        assertFalse(arena.getBoolean("manual"));
        // Sport Plus is in the guide but not in the list, so its programmes were not kept.
        JSONArray choices = epg("choices?q=sportplus").getJSONArray("choices");
        assertEquals(1, choices.length());
        // Sport Plus is offered as a choice but holds zero programmes, which is why the row check
        // after the assignment matters.
        assertEquals(0, choices.getJSONObject(0).getInt("programmes"));
        String key = choices.getJSONObject(0).getString("key");

        // Assigning the Sport Plus key to Sport Arena's id must make its row show Tennis, so the
        // guide is loaded again with the assignment applied.
        assertEquals("200", app.call("POST", "/api/epg/assignment", new JSONObject().put("id", arena.getString("id"))
                .put("choice", key))[0]);
        assertTrue(row(2, text -> text.contains("Tennis")).contains("Jetzt: Tennis: Viertelfinale"));
        arena = epg("channels?q=arena").getJSONArray("channels").getJSONObject(0);
        assertTrue(arena.getBoolean("manual"));
        assertTrue(arena.getString("label"), arena.getString("label").startsWith("Sport Plus HD · "));
        // The assignment is stored: the guides loaded for the reopened catalogue apply it again.
        Guide before = app.activity.guide;
        app.activity.openCatalogue();
        assertTrue(row(2, text -> app.activity.guide != before && !app.activity.guide.choices().isEmpty()
                && text.contains("Jetzt")).contains("Tennis"));

        assertEquals("200", app.call("POST", "/api/epg/assignment", new JSONObject().put("id", arena.getString("id"))
                .put("choice", ""))[0]);
        assertTrue(row(2, text -> text.contains("Fußball")).contains("Jetzt: Fußball: Live"));

        // An unknown channel id, an unknown choice key and an unknown /api/epg path are each
        // answered with 400.
        String[] unknownChannel = app.call("POST", "/api/epg/assignment", new JSONObject().put("id", "x").put("choice", ""));
        assertEquals("400", unknownChannel[0]);
        String[] unknownChoice = app.call("POST", "/api/epg/assignment", new JSONObject().put("id", arena.getString("id"))
                .put("choice", "nothing\nnone"));
        assertEquals("400", unknownChoice[0]);
        assertEquals("400", app.call("GET", "/api/epg/other", null)[0]);
    }

    @Test public void theTvsEpgChoiceSwitchesThePlaylistGuide() throws Exception {
        importList("");
        assertTrue(row(2, text -> text.contains("Jetzt")).contains("Fußball"));
        app.activity.chooseEpg();
        app.idle();
        ListView options = MainActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The check mark shows that the playlist guide is on by default.
        assertEquals("☑ EPG aus der Playlist (automatisch)", options.getAdapter().getItem(0));
        // Clicking row 0 switches epgAuto off in the active profile's config and relabels the row.
        options.performItemClick(null, 0, 0);
        assertEquals("☐ EPG aus der Playlist (automatisch)", options.getAdapter().getItem(0));
        assertFalse(app.activity.profiles.activeConfig().getBoolean("epgAuto"));
        // Polls until the row loses "Jetzt", since the programme text goes away once the playlist
        // guide is off.
        assertFalse(row(2, text -> !text.contains("Jetzt")).contains("Jetzt"));
        // The last row counts the own addresses and switches nothing.
        options.performItemClick(null, 2, 2);
        assertFalse(app.activity.profiles.activeConfig().getBoolean("epgAuto"));
    }
}
