/*
 * Drives the app end to end under Robolectric: before each test it posts an Xtream configuration
 * to /api/config, waits for the import to finish, and then clicks through the film, series and
 * search screens by matching visible texts. The helpers work as a chain. top() picks the front
 * dialog, and views() walks its tree. text(), rows() and choose() read or act on what is found
 * there. until() runs the app and the main looper's clock until a condition holds. Every helper
 * reads windows that start() has opened, so start() must run first.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Films and series from the app's start with an Xtream profile on the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * JUnit builds a new MediaTest for every test method, so each test gets its own harness and
     * app.
     */
    final MainActivityTest app = new MainActivityTest();

    @Before public void start() throws Exception {
        app.start();
        // The profile's server is app.base(), the harness's own address, so the import reads its
        // lists from there.
        app.call("POST", "/api/config", new JSONObject().put("mode", "xtream").put("name", "Demo")
                .put("server", app.base()).put("username", "demo").put("password", "demo"));
        // Browsing only makes sense on finished data, so setup fails here unless the import state
        // is "done".
        assertEquals("done", app.awaitImport().getString("state"));
        // Dismissing the dialog left by setup keeps it from being the front window that top()
        // searches.
        ShadowDialog.getLatestDialog().dismiss();
        app.idle();
    }

    @After public void stop() {
        app.stop();
    }

    /** Lets the app run, its clock too (the browser delays its refreshes), until the condition holds. */
    void until(String what, BooleanSupplier condition) throws Exception {
        // Allows at most 100 rounds. Each round idles the app and advances the main looper's clock
        // by 100 ms, which gives a condition about 10 s of simulated time. The assert after the
        // loop fails with "what" as its message.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            app.idle();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The window in front: the dialog shown last that still shows, else the activity. */
    static View top() {
        // Walks backwards from the newest shown dialog, so a dialog opened over another one wins
        // and dismissed dialogs are skipped.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
        // When no dialog is showing, the result is null, and text() then returns null as well.
        return null;
    }

    /**
     * Adds root and then its descendants depth first into found and returns that same list. This
     * order decides which match text() returns first.
     */
    static List<View> views(View root, List<View> found) {
        found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), found);
        return found;
    }

    /** The first text view in front whose text contains part, or null. */
    static TextView text(String part) {
        View root = top();
        if (root == null) return null;
        // isShown() leaves out views that are hidden themselves or whose parents are hidden.
        for (View view : views(root, new ArrayList<>()))
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(part))
                return (TextView) view;
        return null;
    }

    void click(String label) throws Exception {
        // Waits until the label is visible. The lookup is then repeated, and the first match in
        // tree order is the view that gets clicked.
        until(label, () -> text(label) != null);
        text(label).performClick();
        app.idle();
    }

    static List<String> rows(boolean titles) {
        // The casts assume that the front window's list uses SeriesBrowser.Rows. Any other adapter
        // throws ClassCastException.
        SeriesBrowser.Rows rows = (SeriesBrowser.Rows) MainActivityTest.find(top()).getAdapter();
        List<String> result = new ArrayList<>();
        // When titles is true the title function is applied to each position from 0 to count-1;
        // otherwise the subtitle function is.
        for (int i = 0; i < rows.getCount(); i++) result.add((titles ? rows.title : rows.subtitle).apply(i));
        return result;
    }

    void choose(int row) throws Exception {
        ListView list = MainActivityTest.find(top());
        // Passes the row both as position and as id, then lets the app handle the click.
        list.performItemClick(list, row, row);
        app.idle();
    }

    /** play() ran for this name: the player's caption shows it. */
    boolean played(String name) {
        // Searches the activity's window rather than top(), because the player caption lives
        // there. The text must match exactly, not just contain name.
        for (View view : views(app.activity.getWindow().getDecorView(), new ArrayList<>()))
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(name)) return true;
        return false;
    }

    @Test public void filmDialogShowsProviderPlotAndPosterAndPlays() throws Exception {
        app.activity.showSection("Filme");
        app.idle();
        // Opening the films section shows a choice dialog, and its first item is taken.
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("Sturmfront (2021)|Filme Action", app.shownRows().get(0));
        // Clicking position 0 opens the film dialog. Its provider details arrive later, which is
        // why the next line waits for the saved-info label.
        MainActivityTest.find(app.activity.getWindow().getDecorView()).performItemClick(null, 0, 0);
        until("Anbieterinfos", () -> text("Anbieterinfos · gespeichert") != null);
        assertTrue(text("Regie: Paul Richter").getText().toString()
                .contains("Ein Rettungsteam kämpft sich durch den schwersten Sturm seit Jahrzehnten.\n\nBesetzung: Max Keller, Julia Wendt"));
        // The first ImageView in the dialog's tree is taken as the poster.
        ImageView poster = (ImageView) views(top(), new ArrayList<>()).stream().filter(v -> v instanceof ImageView).findFirst().get();
        // Glide draws the stored poster file: the stand-in paints it 37474f with a lighter circle.
        until("Poster", () -> {
            Drawable shown = poster.getDrawable();
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getPixel(1, 1) == 0xFF37474F;
        });
        click("Abspielen");
        assertTrue(played("Sturmfront (2021)"));
        // Starting playback must also close the film dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void seriesBrowserShowsProviderEpisodesAndPlaysOne() throws Exception {
        app.activity.showSection("Serien");
        until("Index", () -> text("Serien 1–3 · Serien vollständig gebündelt") != null);
        assertEquals(Arrays.asList("Nordlicht Revier", "Die Bergklinik", "Hafenkinder"), rows(true));
        // The third series has 41 episodes. The paging test later splits them into a page of 40
        // and a page of 1.
        assertEquals(Arrays.asList("4 verfügbare Folgen", "4 verfügbare Folgen", "41 verfügbare Folgen"), rows(false));
        choose(0);
        until("Anbieterinfos", () -> text("Zwei Kommissarinnen ermitteln") != null);
        click("Staffel 2");
        until("Folgen", () -> text("Leuchtfeuer") != null);
        assertEquals(Arrays.asList("Nordlicht Revier - S02E01 - Leuchtfeuer", "Nordlicht Revier - S02E02 - Nebel"), rows(true));
        assertEquals("2021-04-01 · Der Leuchtturmwärter ist verschwunden.", rows(false).get(0));
        // The browser is kept in a variable so that it can be checked after the episode click
        // starts playback.
        Dialog browser = ShadowDialog.getLatestDialog();
        choose(1);
        // The caption writes "S02 E02" with a space, while the row title reads "S02E02".
        assertTrue(played("Nordlicht Revier S02 E02"));
        assertFalse(browser.isShowing());
    }

    @Test public void unknownSeriesKeepsPlaylistEpisodesInPagesAndTheBrowserLeadsElsewhere() throws Exception {
        app.activity.showSection("Serien");
        until("Index", () -> text("Serien vollständig gebündelt") != null);
        click("Infos / Speicher");
        assertTrue(text("Keine automatische TVmaze- oder TMDB-API-Abfrage.") != null);
        click("Zurück");
        click("Serien suchen");
        ((EditText) views(top(), new ArrayList<>()).stream().filter(v -> v instanceof EditText).findFirst().get()).setText("hafen");
        click("Übernehmen");
        until("Suche", () -> text("Suche: hafen") != null && text("Serien 1–1") != null);
        assertEquals(Arrays.asList("Hafenkinder"), rows(true));
        choose(0);
        until("Zuordnung", () -> text("Keine sicheren Anbieterinfos gefunden · lokale Folgen bleiben nutzbar") != null);
        click("Staffel 1");
        until("Folgen", () -> text("Hafenkinder S01 E01") != null);
        // Season 1 holds 41 episodes, and the first page shows 40 of them, at indexes 0 to 39.
        assertEquals(40, rows(true).size());
        assertEquals("Verfügbar · keine Anbieterinfos gespeichert", rows(false).get(39));
        click("Nächste ›");
        until("Seite 2", () -> text("Hafenkinder S01 E41") != null);
        // Page 2 holds only E41. Nächste is then disabled because there is no third page.
        assertEquals(Arrays.asList("Hafenkinder S01 E41"), rows(true));
        assertFalse(text("Nächste ›").isEnabled());
        // The media tabs lead to the other sections and close the browser.
        click("Filme");
        assertEquals("Filme", app.activity.section);
        // A null series field means the series browser is no longer open.
        assertEquals(null, app.activity.series);
        app.activity.menu();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu entry is found by its text, not by a fixed position.
        for (int i = 0; i < menu.getListView().getCount(); i++)
            if ("Über".equals(menu.getListView().getItemAtPosition(i).toString())) Shadows.shadowOf(menu).clickOnItem(i);
        assertTrue(text(SetupServer.version(app.activity) + "\n\nFilm- und Serieninfos: deine IPTV-Anbieter-Schnittstelle.") != null);
    }
}
