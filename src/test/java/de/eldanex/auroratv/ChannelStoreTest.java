/*
 * Checks ChannelStore, the database catalogue that Playlist.scan fills from M3U text. imported()
 * scans into the store and then calls finish(), as the app does. Every opened store is tracked and
 * closed after the test. The tests cover reading a catalogue back after reopening it from
 * description() and waiting for the series index with awaitSeries. They also cover filtering by
 * group, search and excluded ids, ordering live rows by own lists, paging series by group and
 * query, and showing that swapped encrypted rows fail to read and that delete removes the
 * database.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelStoreTest {
    /**
     * Four live channels, one movie and four series episodes. The "Dark" episodes are out of order
     * in the playlist, and the assertions below expect them sorted by season and episode.
     */
    private static final String PLAYLIST = "#EXTM3U x-tvg-url=\"http://epg.test/guide.xml\"\n"
            + "#EXTINF:-1 tvg-id=\"erste\" tvg-logo=\"http://img.test/erste.png\" group-title=\"Nachrichten\",Das Erste HD\n"
            + "http://provider.test/live/u/p/1.ts\n"
            + "#EXTINF:-1 tvg-id=\"zdf\" group-title=\"Nachrichten\",ZDF\n"
            + "http://provider.test/live/u/p/2.ts\n"
            + "#EXTINF:-1 group-title=\"Sport\",Sport Ärena\n"
            + "http://provider.test/live/u/p/3.ts\n"
            + "#EXTINF:-1 tvg-id=\"m10\" group-title=\"Filme Action\",Stirb langsam (1988)\n"
            + "http://provider.test/movie/u/p/10.mkv\n"
            + "#EXTINF:-1 tvg-id=\"s21\" tvg-logo=\"http://img.test/dark.png\" group-title=\"Serien Drama\",Dark S01E02\n"
            + "http://provider.test/series/u/p/21.mkv\n"
            + "#EXTINF:-1 group-title=\"Serien Krimi\",Tatort S02E01\n"
            + "http://provider.test/series/u/p/30.mkv\n"
            + "#EXTINF:-1 group-title=\"Serien Drama\",Dark S01E01\n"
            + "http://provider.test/series/u/p/20.mkv\n"
            + "#EXTINF:-1 group-title=\"Nachrichten\",Tagesschau24\n"
            + "http://provider.test/live/u/p/4.ts\n"
            + "#EXTINF:-1 group-title=\"Serien Drama\",Dark S02E01\n"
            + "http://provider.test/series/u/p/22.mkv\n";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A test that closes a store itself removes it from here first, so closeStores does not close
     * it twice.
     */
    private final List<ChannelStore> opened = new ArrayList<>();

    @After public void closeStores() {
        for (ChannelStore store : opened) store.close();
    }

    /** Imports as the program does: the playlist scan writes into the store's sink, then finish. */
    private ChannelStore imported(String playlist) throws Exception {
        ChannelStore store = ChannelStore.create(context);
        Playlist.scan(new StringReader(playlist), "", null, store);
        store.finish();
        opened.add(store);
        return store;
    }

    private static List<String> names(List<Channel> rows) {
        List<String> names = new ArrayList<>();
        for (Channel row : rows) names.add(row.name);
        return names;
    }

    private static List<String> titles(ChannelStore.SeriesSnapshot snapshot) {
        List<String> titles = new ArrayList<>();
        for (ChannelStore.Series series : snapshot.rows) titles.add(series.title);
        return titles;
    }

    private static String id(String name, List<Channel> rows) {
        // Ids are sha256Hex of the row's key(), the form the store uses for exclusion sets and
        // own-list members.
        for (Channel row : rows) if (row.name.equals(name)) return ChannelStore.sha256Hex(row.key());
        throw new AssertionError(name);
    }

    @Test public void importedPlaylistReadsBackAfterReopenAndBuildsSeries() throws Exception {
        ChannelStore first = imported(PLAYLIST);
        // description() holds what open() needs to find the same database again; the first store
        // is closed before reopening.
        String description = first.description();
        first.close();
        opened.remove(first);
        ChannelStore store = ChannelStore.open(context, description);
        opened.add(store);

        assertEquals(first.name(), store.name());
        assertEquals(Arrays.asList("Nachrichten", "Sport"), store.groups("LIVE"));
        assertEquals(Arrays.asList("Serien Drama", "Serien Krimi"), store.groups("SERIES"));
        // Live rows keep playlist order across groups, so Tagesschau24 comes after Sport Ärena.
        assertEquals(Arrays.asList("Das Erste HD", "ZDF", "Sport Ärena", "Tagesschau24"),
                names(store.select("LIVE", "Alle", Collections.emptySet())));
        Channel film = store.select("MOVIE", "Filme Action", Collections.emptySet()).get(0);
        assertEquals(Arrays.asList("m10", "Stirb langsam (1988)", "Filme Action",
                "http://provider.test/movie/u/p/10.mkv", "MOVIE"),
                Arrays.asList(film.id, film.name, film.group, film.url, film.kind));
        // countKind counts the four episodes, not the two series.
        assertEquals(4, store.countKind("SERIES"));

        int[] last = {-1, -1};
        // The progress callback last reports 4 processed of 4.
        store.awaitSeries((processed, total) -> { last[0] = processed; last[1] = total; });
        assertEquals(4, last[0]);
        assertEquals(4, last[1]);
        assertTrue(store.seriesState().complete);

        ChannelStore.SeriesSnapshot all = store.seriesSnapshot("Alle", "", 0, 10);
        assertEquals(Arrays.asList("Dark", "Tatort"), titles(all));
        ChannelStore.Series dark = all.rows.get(0);
        // The series takes its original text, logo and provider id from its first playlist entry,
        // "Dark S01E02", and counts its three episodes.
        assertEquals(Arrays.asList("Dark S01E02", "http://img.test/dark.png", "s21", "3"),
                Arrays.asList(dark.original, dark.logo, dark.providerId, Integer.toString(dark.count)));
        assertEquals("dark", dark.identity.normalized);
        assertEquals(Arrays.asList(1, 2), store.seasons(dark.id));
        assertEquals(Arrays.asList("Dark S01E01", "Dark S01E02"), names(store.episodes(dark.id, 1)));
        assertEquals("http://provider.test/series/u/p/22.mkv", store.episodes(dark.id, 2).get(0).url);
    }

    @Test public void groupsExclusionAndSearch() throws Exception {
        ChannelStore store = imported(PLAYLIST);
        List<Channel> live = store.select("LIVE", "Alle", Collections.emptySet());
        Set<String> zdf = Collections.singleton(id("ZDF", live));

        assertEquals(Arrays.asList("Das Erste HD", "Tagesschau24"), names(store.select("LIVE", "Nachrichten", zdf)));
        assertEquals(Collections.emptyList(), store.select("MOVIE", "Nachrichten", Collections.emptySet()));
        // Case and accents are ignored; the kind, group and exclusion still apply.
        assertEquals(Arrays.asList("Sport Ärena"), names(store.search("LIVE", "Alle", Collections.emptySet(), "ARENA")));
        // "d" matches only "Das Erste HD" in Nachrichten, because ZDF is excluded.
        assertEquals(Arrays.asList("Das Erste HD"), names(store.search("LIVE", "Nachrichten", zdf, "d")));
        assertEquals(Collections.emptyList(), store.search("LIVE", "Sport", Collections.emptySet(), "erste"));
        // Series entries are not of kind MOVIE, so "dark" finds nothing there.
        assertEquals(Collections.emptyList(), store.search("MOVIE", "Alle", Collections.emptySet(), "dark"));
    }

    @Test public void ownListsAndChannelOrder() throws Exception {
        // Adds a second "ZDF" row with the same tvg-id, in group "Sport" and with another URL.
        // Both rows share one id, as onlyLiveMembers shows.
        ChannelStore store = imported(PLAYLIST + "#EXTINF:-1 tvg-id=\"zdf\" group-title=\"Sport\",ZDF\n"
                + "http://provider.test/live/u/p/9.ts\n");
        List<Channel> live = store.select("LIVE", "Alle", Collections.emptySet());
        String erste = id("Das Erste HD", live), zdf = id("ZDF", live), sport = id("Sport Ärena", live),
                tagesschau = id("Tagesschau24", live);

        // Own lists follow their member order; unknown ids drop out, a duplicate row counts once.
        List<Channel> custom = store.customLive(Arrays.asList(sport, "unbekannt", zdf, erste));
        assertEquals(Arrays.asList("Sport Ärena", "ZDF", "Das Erste HD"), names(custom));
        // Of the two ZDF rows, the first one (with 2.ts) stands for the id.
        assertEquals("http://provider.test/live/u/p/2.ts", custom.get(1).url);
        // Stored order first, the rest in playlist order, excluded ids left out.
        assertEquals(Arrays.asList("Tagesschau24", "Sport Ärena", "ZDF", "ZDF"),
                names(store.arrangeLive(live, Arrays.asList(tagesschau, sport), Collections.singleton(erste))));
        // onlyLiveMembers keeps every row whose id is in the set, so both ZDF rows stay.
        assertEquals(Arrays.asList("ZDF", "ZDF"), names(store.onlyLiveMembers(live, new HashSet<>(Arrays.asList(zdf)))));
        // liveIdentities gives each id once, in playlist order: four ids for five rows.
        assertEquals(Arrays.asList(erste, zdf, sport, tagesschau), store.liveIdentities(live));
        // The hex digest cannot contain "/", even when the key does.
        assertFalse(ChannelStore.sha256Hex("a/b").contains("/"));
    }

    @Test public void seriesPagesByGroupAndQueryAcrossSearchBlocks() throws Exception {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        // 240 live rows come first, so the series entries start at later positions.
        for (int i = 0; i < 240; i++)
            playlist.append("#EXTINF:-1 group-title=\"Live\",Sender ").append(i)
                    .append("\nhttp://provider.test/live/u/p/").append(i).append(".ts\n");
        // 45 series with two episodes each, alternating between two groups; positions reach block 1.
        for (int i = 0; i < 45; i++)
            for (int episode = 1; episode <= 2; episode++)
                playlist.append("#EXTINF:-1 group-title=\"").append(i % 2 == 0 ? "Gerade" : "Ungerade")
                        .append("\",Serie ").append(i).append(" S01E0").append(episode)
                        .append("\nhttp://provider.test/series/u/p/").append(1000 + i * 2 + episode).append(".mkv\n");
        ChannelStore store = imported(playlist.toString());
        store.awaitSeries(null);

        assertEquals(90, store.countKind("SERIES"));
        // Offset 0 with limit 41 gives a full page of 41 of the 45 series, each counting its two
        // episodes.
        ChannelStore.SeriesSnapshot first = store.seriesSnapshot("Alle", "", 0, 41);
        assertEquals(41, first.rows.size());
        assertEquals("Serie 0", first.rows.get(0).title);
        assertEquals(2, first.rows.get(0).count);
        assertTrue(first.state.complete);
        // Offset 40 leaves only the last five of the 45 series.
        assertEquals(Arrays.asList("Serie 40", "Serie 41", "Serie 42", "Serie 43", "Serie 44"),
                titles(store.seriesSnapshot("Alle", "", 40, 41)));
        // "Ungerade" holds the 22 odd series from 1 to 43; offset 20 leaves 41 and 43.
        assertEquals(Arrays.asList("Serie 41", "Serie 43"), titles(store.seriesSnapshot("Ungerade", "", 20, 41)));
        // A query filters the titles before offset and limit apply.
        assertEquals(Arrays.asList("Serie 21", "Serie 22"), titles(store.seriesSnapshot("Alle", "serie 2", 2, 2)));
        // Titles keep playlist order: "serie 2" matches Serie 2 and then 20 to 29, so offset 2
        // with limit 2 gives 21 and 22. In "Gerade", "serie 3" matches 30, 32, 34, 36 and 38, so
        // offset 3 leaves 36 and 38.
        assertEquals(Arrays.asList("Serie 36", "Serie 38"), titles(store.seriesSnapshot("Gerade", "serie 3", 3, 41)));
        assertEquals(Arrays.asList("Live"), store.groups("LIVE"));
        assertEquals(240, store.select("LIVE", "Live", Collections.emptySet()).size());
    }

    @Test public void rowsAreSealedToTheirPositionAndDeleteRemovesTheDatabase() throws Exception {
        ChannelStore store = imported(PLAYLIST);
        String description = store.description();
        store.close();
        opened.remove(store);

        // Swapping two encrypted entries makes them unreadable instead of showing the wrong channel.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(store.name()).getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // Copies row 1's sealed payload over row 0, so row 0 now holds data sealed for another
        // position.
        db.execSQL("UPDATE entries SET payload=(SELECT payload FROM entries WHERE pos=1) WHERE pos=0");
        db.close();
        ChannelStore tampered = ChannelStore.open(context, description);
        assertThrows(IllegalStateException.class, () -> tampered.select("LIVE", "Alle", Collections.emptySet()));
        tampered.close();

        // An empty description is accepted without throwing.
        ChannelStore.delete(context, "");
        ChannelStore.delete(context, description);
        assertFalse(context.getDatabasePath(store.name()).exists());
        // After delete the database file is gone, and reopening fails with IOException.
        assertThrows(IOException.class, () -> ChannelStore.open(context, description));
        // The description is JSON whose "db" field is the database name.
        assertEquals(store.name(), new JSONObject(description).getString("db"));
    }
}
