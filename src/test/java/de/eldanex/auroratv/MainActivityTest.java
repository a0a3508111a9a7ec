/*
 * Runs MainActivity under Robolectric against ProviderStandIn, which serves the files under
 * stubs/data/provider. KeyStoreStandIn and DeviceStandIn are installed before the activity is
 * built. Tests talk to the app the way the setup page does: authorised HTTP calls to the local
 * setup server, then polling /api/status and pumping the main looper until the import ends and the
 * channel list fills. DiagnosticsTest and GuideTest call the helpers and start/stop on a plain
 * instance, so start must run first, because it sets provider, controller and activity, and stop
 * must run last. Playback tests advance app time in 20 ms steps and hand the window to
 * DeviceStandIn after each step.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import de.eldanex.auroratv.stubs.DeviceStandIn;
import de.eldanex.auroratv.stubs.KeyStoreStandIn;
import de.eldanex.auroratv.stubs.ProviderStandIn;

/** The program as the user starts it: setup page, import from the provider, profiles. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set in start(), and null until then.
     */
    ProviderStandIn provider;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void start() throws Exception {
        KeyStoreStandIn.install();
        DeviceStandIn.install();
        // Port 0 picks a free port, which base() reads back.
        provider = ProviderStandIn.start(0, new File("stubs/data/provider"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // After this, call() reads activity.setup.token for every request.
        activity.showSetup();
    }

    @After public void stop() {
        // The activity is torn down through pause, stop and destroy before the provider stops.
        controller.pause().stop().destroy();
        provider.stop();
    }

    String base() {
        return "http://127.0.0.1:" + provider.port();
    }

    /** One request to the setup server as the page sends it; returns status and body. */
    String[] call(String method, String path, JSONObject body) throws Exception {
        // The setup server is reached on loopback port 8765, separate from the provider's port.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8765" + path).openConnection();
        connection.setRequestMethod(method);
        // Every request carries the setup token as a bearer token, as the page sends it.
        connection.setRequestProperty("Authorization", "Bearer " + activity.setup.token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for error codes, so for 400 and above the
        // error stream is read instead. This is how the German messages of 400 answers reach the
        // tests.
        InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        input.transferTo(out);
        // Index 0 is the status code as a string, and index 1 is the body decoded as UTF-8.
        return new String[]{String.valueOf(code), out.toString("UTF-8")};
    }

    /** Lets the app run until the import is no longer running; returns the final status. */
    JSONObject awaitImport() throws Exception {
        // Each round takes about 250 ms (about 200 ms of idle plus a 50 ms sleep), so the wait
        // gives up after roughly 150 s.
        for (int i = 0; i < 600; i++) {
            JSONObject status = new JSONObject(call("GET", "/api/status", null)[1]);
            // Idling between polls lets main-thread work posted by the import run, so the final
            // status is read after the app has caught up.
            idle();
            if (!status.getString("state").equals("running")) return status;
            Thread.sleep(50);
        }
        throw new AssertionError("Import endet nicht");
    }

    /** Lets the app and its player run for about ms of app time. */
    void run(long ms) throws Exception {
        // Steps of 20 ms round up: run(50) takes three steps, or 60 ms.
        for (long passed = 0; passed < ms; passed += 20) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // Called after every step, so surfaces created during that step are attached.
            DeviceStandIn.attachSurfaces(activity.getWindow().getDecorView());
            // A short real sleep lets threads outside the main looper make progress between steps.
            Thread.sleep(4);
        }
    }

    /** Imports the demo account and returns the LIVE rows shown. */
    List<String> importDemo() throws Exception {
        call("POST", "/api/config", new JSONObject().put("mode", "xtream").put("name", "Demo")
                .put("server", base()).put("username", "demo").put("password", "demo"));
        assertEquals("done", awaitImport().getString("state"));
        // Idling before reading lets the list pick up the imported channels.
        idle();
        return shownRows();
    }

    /** Plays the shown row whose name starts with prefix. */
    void playRow(String prefix) throws Exception {
        ListView list = find(activity.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Channel) list.getAdapter().getItem(i)).name.startsWith(prefix)) {
                list.performItemClick(null, i, i);
                return;
            }
        // Failing with the prefix as message shows which row was missing.
        throw new AssertionError(prefix);
    }

    String events() throws Exception {
        return activity.logs();
    }

    void idle() throws Exception {
        // 20 rounds of idle plus a 10 ms sleep, about 200 ms in all.
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    List<String> shownRows() throws Exception {
        ListView list = find(activity.getWindow().getDecorView());
        List<String> names = new ArrayList<>();
        // Up to 50 attempts, because the adapter may still be filling; rows are "name|group", for
        // example "Info Eins|DE Nachrichten".
        for (int attempt = 0; attempt < 50; attempt++) {
            names.clear();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Channel channel = (Channel) list.getAdapter().getItem(i);
                if (channel != null) names.add(channel.name + "|" + channel.group);
            }
            // Stops only when the list is non-empty and has no null items. After 50 failed
            // attempts it returns whatever it last read, possibly nothing.
            if (!names.isEmpty() && names.size() == list.getAdapter().getCount()) break;
            idle();
        }
        return names;
    }

    /**
     * Depth-first search for a visible TextView containing the text. isShown also requires every
     * ancestor to be visible, and Buttons count because they are TextViews.
     */
    static boolean shows(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && view.isShown()
                && ((android.widget.TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (shows(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Depth-first search that returns the first ListView found, or null when there is none.
     */
    static ListView find(android.view.View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    JSONArray profiles() throws Exception {
        return new JSONObject(call("GET", "/api/profiles", null)[1]).getJSONArray("profiles");
    }

    @Test public void importsAnXtreamSourceFromTheSetupPageAndShowsItsChannels() throws Exception {
        String[] sent = call("POST", "/api/config", new JSONObject().put("mode", "xtream").put("name", "Demo")
                .put("server", base()).put("username", "demo").put("password", "demo"));
        assertEquals("200", sent[0]);
        JSONObject status = awaitImport();
        assertEquals(status.toString(), "done", status.getString("state"));
        idle();
        List<String> rows = shownRows();
        // "Alle" lists the LIVE channels in playlist order; films and episodes stay out.
        assertEquals(8, rows.size());
        assertEquals("Info Eins|DE Nachrichten", rows.get(0));
        assertEquals("Testsender 503|Test", rows.get(7));
        JSONObject profile = profiles().getJSONObject(0);
        assertEquals("Demo", profile.getString("name"));
        assertTrue(profile.getBoolean("active"));
    }

    @Test public void sourceErrorsAreReportedInGerman() throws Exception {
        // An empty URL is refused with 400 and a German message, and no import starts.
        String[] empty = call("POST", "/api/config", new JSONObject().put("mode", "m3u").put("url", ""));
        assertEquals("400", empty[0]);
        assertEquals("Bitte den Playlist-Link eintragen.", empty[1]);
        String[] bad = call("POST", "/api/config", new JSONObject().put("mode", "m3u").put("url", "ftp://x/y.m3u"));
        assertEquals("400", bad[0]);
        assertEquals("Gültige HTTP- oder HTTPS-Adresse erforderlich.", bad[1]);
        // A valid address answering 404 starts an import that fails with "HTTP 404…", and no
        // profile is saved.
        call("POST", "/api/config", new JSONObject().put("mode", "m3u").put("url", base() + "/missing.m3u"));
        JSONObject status = awaitImport();
        assertEquals("failed", status.getString("state"));
        assertTrue(status.getString("message"), status.getString("message").startsWith("HTTP 404"));
        assertEquals(0, profiles().length());
    }

    @Test public void secondProfileCanBeSwitchedRenamedAndDeleted() throws Exception {
        call("POST", "/api/config", new JSONObject().put("mode", "m3u").put("name", "Eins")
                .put("url", base() + "/playlist.m3u"));
        assertEquals("done", awaitImport().getString("state"));
        call("POST", "/api/config", new JSONObject().put("mode", "xtream").put("name", "Zwei")
                .put("server", base()).put("username", "demo").put("password", "demo"));
        assertEquals("done", awaitImport().getString("state"));
        JSONArray list = profiles();
        assertEquals(2, list.length());
        String first = list.getJSONObject(0).getString("id"), second = list.getJSONObject(1).getString("id");
        // The profile imported last becomes the active one.
        assertTrue(list.getJSONObject(1).getBoolean("active"));

        call("POST", "/api/config", new JSONObject().put("action", "activate").put("profileId", first));
        idle();
        assertTrue(profiles().getJSONObject(0).getBoolean("active"));
        // The M3U profile "Eins" shows four rows.
        assertEquals(4, shownRows().size());

        call("POST", "/api/config", new JSONObject().put("action", "rename").put("profileId", second).put("name", "Sport"));
        assertEquals("Sport", profiles().getJSONObject(1).getString("name"));
        // A name of a single space is refused with 400.
        String[] tooLong = call("POST", "/api/config", new JSONObject().put("action", "rename")
                .put("profileId", second).put("name", " "));
        assertEquals("400", tooLong[0]);

        // Deleting the active first profile leaves the second as the only profile, and it becomes
        // active.
        call("POST", "/api/config", new JSONObject().put("action", "delete").put("profileId", first));
        idle();
        list = profiles();
        assertEquals(1, list.length());
        assertEquals(second, list.getJSONObject(0).getString("id"));
        assertTrue(list.getJSONObject(0).getBoolean("active"));
    }

    @Test public void playsALiveChannelAndReportsTheFirstFrame() throws Exception {
        importDemo();
        playRow("Info Eins");
        // Waits up to 100 rounds of 100 ms of app time for the first frame.
        for (int i = 0; i < 100 && !events().contains("\"first_frame\""); i++) run(100);
        assertTrue(events().contains("\"first_frame\""));
        assertTrue(events().contains("\"connection_opened\""));
        // The first frame can show while the player still buffers; then it plays.
        for (int i = 0; i < 50 && !activity.player.isPlaying(); i++) run(100);
        assertTrue(activity.player.isPlaying());
        // No rebuffer_end may be logged during normal playback.
        assertTrue(!events().contains("rebuffer_end"));
        assertEquals("Info Eins", activity.current.name);
    }

    @Test public void a404EndsAtOnceWhileA503IsRetriedWithBackoff() throws Exception {
        importDemo();
        android.view.View screen = activity.getWindow().getDecorView();
        playRow("Testsender 404");
        // A 404 ends playback with the message and schedules no reconnect.
        for (int i = 0; i < 300 && !shows(screen, "Diese Quelle ist derzeit nicht verfügbar."); i++) run(100);
        assertTrue(shows(screen, "Diese Quelle ist derzeit nicht verfügbar."));
        assertTrue(events().contains("ERROR_CODE_IO_BAD_HTTP_STATUS"));
        assertTrue(!events().contains("reconnect_scheduled"));

        playRow("Testsender 503");
        // Retries show "Neuer Versuch"; after the last one only the message stays.
        for (int i = 0; i < 600 && (!shows(screen, "Serverfehler.") || shows(screen, "Neuer Versuch")); i++) run(100);
        String log = events();
        // split with limit -1 keeps trailing empty parts, so the part count minus one equals the
        // number of occurrences.
        int retries = log.split("reconnect_scheduled", -1).length - 1;
        assertEquals(log, 3, retries);
        // The prefix match accepts any duration beginning with 4, such as 4000.
        assertTrue(log.contains("\"duration_ms\":4"));
    }

    @Test public void channelOptionsChangeFavouritesOwnListsAndHiddenChannels() throws Exception {
        importDemo();
        // The returned value names the new own list and is passed to showLive below.
        String own = activity.bouquets.createCustom(activity.profile, "Abends");
        // Row 2 of the "Alle" list is Sport Arena.
        Channel sport = (Channel) find(activity.getWindow().getDecorView()).getAdapter().getItem(2);
        activity.channelOptions(sport);
        choose(0);                      // Zu Favoriten hinzufügen
        activity.channelOptions(sport);
        choose(1);                      // Zu „Abends“ hinzufügen
        activity.showSection("Favoriten");
        idle();
        assertEquals(List.of("Sport Arena|DE Sport"), shownRows());
        activity.showLive(own);
        idle();
        assertEquals(List.of("Sport Arena|DE Sport"), shownRows());
        activity.showLive("Alle");
        idle();
        activity.channelOptions(sport);
        choose(2);                      // Sender ausblenden
        idle();
        assertTrue(!shownRows().contains("Sport Arena|DE Sport"));
        // Hiding leaves seven of the eight rows.
        assertEquals(7, shownRows().size());
        activity.showSection("Favoriten");
        idle();
        // The hidden channel disappears from favourites too.
        assertEquals(List.of(), shownRows());
    }

    void choose(int which) throws Exception {
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
        idle();
    }

    @Test public void aFilmResumesWhereItWasLeftAndCanLeaveContinueWatching() throws Exception {
        importDemo();
        // Takes the first film of group "Alle", passing an empty set as the third argument.
        Channel film = activity.store.select("MOVIE", "Alle", java.util.Collections.emptySet()).get(0);
        activity.play(film);
        // Plays for up to 100 rounds of 200 ms until the position reaches 3 s.
        for (int i = 0; i < 100 && activity.player.getCurrentPosition() < 3_000; i++) run(200);
        activity.stopPlayback();
        // stopPlayback stores the reached position in the history.
        long left = activity.history.find(activity.profile, film).position;
        assertTrue(String.valueOf(left), left >= 3_000);
        activity.continueWatching();
        // The first choice picks the entry, and the second picks the action for it.
        choose(0);
        choose(0);                      // Fortsetzen
        run(500);
        assertEquals(film.key(), activity.current.key());
        // Resuming must start at or after the stored position.
        assertTrue(activity.player.getCurrentPosition() >= left);
        activity.stopPlayback();
        activity.continueWatching();
        choose(0);
        choose(1);                      // Aus der Liste entfernen
        assertTrue(activity.history.entries(activity.profile).isEmpty());
    }

    @Test public void watchHistoryKeepsOnlyStartedUnfinishedFilmsAndEpisodes() {
        // Entries are saved per profile id with a position and a duration, both in milliseconds.
        WatchHistory history = new WatchHistory(new Vault(activity));
        Channel film = new Channel("101", "Film", "Filme", "", "http://x/movie/1.mp4", "MOVIE");
        // A LIVE channel is never stored.
        history.save("p", new Channel("1", "Sender", "News", "", "http://x/live/1.ts", "LIVE"), 60_000, 0);
        // 999 ms of a 60 s film is not yet counted as started.
        history.save("p", film, 999, 60_000);
        assertTrue(history.entries("p").isEmpty());
        history.save("p", film, 30_000, 60_000);
        assertEquals(30_000, history.find("p", film).position);
        // A position equal to the duration counts as finished and removes the entry.
        history.save("p", film, 60_000, 60_000);
        assertEquals(null, history.find("p", film));
        history.close();
    }

    @Test public void playbackOnlyThroughVpnWaitsForTheVpn() throws Exception {
        importDemo();
        // With VPN required, playback waits and shows the VPN notice.
        activity.monitor.require(true);
        playRow("Info Eins");
        for (int i = 0; i < 100 && !shows(activity.getWindow().getDecorView(), "Wiedergabe erfordert VPN."); i++) run(100);
        assertTrue(shows(activity.getWindow().getDecorView(), "Wiedergabe erfordert VPN."));
        // The tunnel is up: the default network gains VPN transport.
        android.net.ConnectivityManager manager = activity.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities vpn = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(vpn).addTransportType(android.net.NetworkCapabilities.TRANSPORT_VPN);
        // Giving the active network VPN transport lets the second play attempt start and log a
        // first frame.
        Shadows.shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), vpn);
        playRow("Info Eins");
        for (int i = 0; i < 100 && !events().contains("\"first_frame\""); i++) run(100);
        assertTrue(events().contains("\"first_frame\""));
    }
}
