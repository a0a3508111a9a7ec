/*
 * Drives the bouquet features of MainActivity end to end through a MainActivityTest instance. Its
 * start, stop, call, idle and shownRows helpers set up the activity, send HTTP requests and read
 * the live list. Both tests first import the same Xtream demo account. One clicks through the TV
 * menus by label prefix, then checks the chooser labels and the start list after a restart. The
 * other posts JSON commands to /api/bouquets, each stamped with the view and revision of the
 * listing it was built from, and checks status codes and what the TV shows.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bouquet menus on the TV and the bouquet editor page, as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class BouquetEditingTest {
    /**
     * Used as a helper and not run as a test here. Its start() and stop() wrap every test, and its
     * activity and controller fields hold the activity under test.
     */
    final MainActivityTest app = new MainActivityTest();

    @Before public void start() throws Exception {
        app.start();
    }

    @After public void stop() {
        app.stop();
    }

    void importDemo() throws Exception {
        // Imports the demo account at app.base(). The import must end in state "done", or the
        // menus below would lack the demo groups.
        app.call("POST", "/api/config", new JSONObject().put("mode", "xtream").put("name", "Demo")
                .put("server", app.base()).put("username", "demo").put("password", "demo"));
        assertEquals("done", app.awaitImport().getString("state"));
        app.idle();
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    List<String> items() {
        ListView list = dialog().getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) labels.add(String.valueOf(list.getAdapter().getItem(i)));
        return labels;
    }

    void pick(String label) throws Exception {
        // Matches by prefix because entries such as "Test · " carry more text after that prefix.
        // items() is rebuilt on each pass, and when nothing matches, the assertion prints all
        // labels.
        int index = 0;
        while (index < items().size() && !items().get(index).startsWith(label)) index++;
        assertTrue(label + " in " + items(), index < items().size());
        Shadows.shadowOf(dialog()).clickOnItem(index);
        app.idle();
    }

    /**
     * Depth-first search that returns the first view of the given type, or null when the tree has
     * none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    List<String> chooser() throws Exception {
        app.activity.chooseBouquet();
        app.idle();
        List<String> labels = items();
        // Closes the chooser so it does not stay open under the next menu the test opens.
        dialog().dismiss();
        return labels;
    }

    @Test public void listMenusOnTheTvChangeTheLiveList() throws Exception {
        importDemo();
        app.activity.editBouquets();
        app.idle();
        pick("Senderlisten ordnen / Bereiche zuordnen");
        pick("Test · ");
        // Moves "Test" to the front of the own order. That is why it follows "Alle" and
        // "Favoriten" in the chooser below, with the new own list "Eigene: Abend" last.
        pick("An den Anfang");
        app.activity.editBouquets();
        app.idle();
        pick("＋ Eigene Liste anlegen");
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Abend");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertEquals(Arrays.asList("Alle", "Favoriten", "Test", "DE Nachrichten", "DE Sport", "DE Unterhaltung",
                "Eigene: Abend"), chooser());

        app.activity.editBouquets();
        app.idle();
        // After the switch to alphabetical order, "Eigene: Abend" comes before the "DE" groups and
        // "Test" comes after them, while "Alle" and "Favoriten" stay on top. The start list is
        // then fixed to "DE Sport".
        pick("Sortierung: Eigene Reihenfolge");
        pick("Alphabetisch A–Z");
        pick("Startliste: Zuletzt verwendete Liste");
        pick("DE Sport");
        assertEquals(Arrays.asList("Alle", "Favoriten", "Eigene: Abend", "DE Nachrichten", "DE Sport",
                "DE Unterhaltung", "Test"), chooser());

        // The editor entry shows the bouquet page's address with the setup token.
        app.activity.editBouquets();
        app.idle();
        pick("Vorschläge / Sender am Handy oder PC bearbeiten");
        String shown = textOf(dialog().getWindow().getDecorView());
        // The shown address must contain the bouquet page's fragment carrying the current setup
        // token.
        assertTrue(shown, shown.contains(":8765/bouquets#" + app.activity.setup.token));

        // The fixed start list is what the next start shows.
        app.controller.pause().stop().destroy();
        // Rebuilding the activity acts as a new start. Because the start list was fixed to "DE
        // Sport", only its two channels are shown.
        app.controller = Robolectric.buildActivity(MainActivity.class).setup();
        app.activity = app.controller.get();
        app.idle();
        assertEquals(Arrays.asList("Sport Arena|DE Sport", "Sport Plus HD|DE Sport"), app.shownRows());
    }

    static String textOf(View view) {
        // Collects the text of every TextView in the tree, depth-first and one per line, so a
        // whole dialog can be searched with contains.
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(textOf(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    JSONObject read() throws Exception {
        String[] answer = app.call("GET", "/api/bouquets", null);
        // Asserts status 200 and shows the body on failure. The view and revision of the returned
        // listing are what send() copies onto commands.
        assertEquals(answer[1], "200", answer[0]);
        return new JSONObject(answer[1]);
    }

    /** Sends a page command made on listing; returns status and text. */
    String[] send(JSONObject listing, JSONObject command) throws Exception {
        // The view and revision let the server refuse the command if the lists changed after this
        // listing was read.
        String[] answer = app.call("POST", "/api/bouquets", command.put("view", listing.getString("view"))
                .put("revision", listing.getLong("revision")));
        app.idle();
        return answer;
    }

    static String id(JSONObject listing, String name) throws Exception {
        JSONArray rows = listing.getJSONArray("channels");
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("name").equals(name)) return rows.getJSONObject(i).getString("id");
        throw new AssertionError(name);
    }

    @Test public void editorPageChangesTheListsTheTvShowsAndRefusesStaleRevisions() throws Exception {
        // Before any import, the listing request answers 400.
        assertEquals("400", app.call("GET", "/api/bouquets", null)[0]);
        importDemo();
        JSONObject all = read();
        assertEquals("200", send(all, new JSONObject().put("action", "visibility")
                .put("id", id(all, "Info Eins")).put("hidden", true))[0]);
        // The listing is read again after each change, because every accepted change raises the
        // revision and the old listing would then be refused.
        all = read();
        assertEquals("200", send(all, new JSONObject().put("action", "move_channel")
                .put("id", id(all, "Testsender 503")).put("before", id(all, "Info 24")))[0]);
        List<String> rows = app.shownRows();
        assertEquals(7, rows.size());
        assertEquals(Arrays.asList("Testsender 503|Test", "Info 24|DE Nachrichten"), rows.subList(0, 2));

        send(read(), new JSONObject().put("action", "custom_create").put("name", "Abend"));
        JSONObject listing = read();
        // Takes groups[4] as the new list, which relies on it following the four imported groups
        // in the listing.
        String own = listing.getJSONArray("groups").getJSONObject(4).getString("key");
        assertEquals("200", send(listing, new JSONObject().put("action", "custom_member").put("target", own)
                .put("id", id(listing, "Sport Arena")))[0]);
        app.activity.showLive(own);
        app.idle();
        assertEquals(Arrays.asList("Sport Arena|DE Sport"), app.shownRows());

        // The listing is older than the last change: refused, and the list stays.
        String[] stale = send(listing, new JSONObject().put("action", "custom_delete").put("group", own));
        // This listing was read before the custom_member change, so its revision is out of date.
        assertEquals("409", stale[0]);
        assertEquals("Die Liste wurde inzwischen geändert. Bitte neu laden.", stale[1]);
        assertTrue(app.activity.bouquets.isCustom(app.activity.profile, own));

        // Deleting the list on screen brings the TV back to "Alle".
        assertEquals("200", send(read(), new JSONObject().put("action", "custom_delete").put("group", own))[0]);
        // Deleting the list that is on screen switches the TV back to "Alle", which shows all
        // seven rows again.
        assertEquals("Alle", app.activity.bouquet);
        assertEquals(7, app.shownRows().size());
    }
}
