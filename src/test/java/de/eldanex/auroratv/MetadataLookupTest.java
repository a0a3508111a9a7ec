/*
 * Tests the TVmaze and TMDB repositories without network by giving their clients open(). open()
 * records each requested path and query in asked and answers from served, or with 503 when nothing
 * is served. A shared Memory cache lets a test count how many requests a repeated call avoids.
 * await starts an asynchronous repository call with a listener and idles the main looper until the
 * listener returns {value, status}, giving up after about 5 s.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import de.eldanex.auroratv.stubs.KeyStoreStandIn;

/** TVmaze and TMDB lookups through the clients' connection seam; no network. */
@RunWith(RobolectricTestRunner.class)
public class MetadataLookupTest {
    /** Bodies by request path and query; any other request answers 503. */
    final Map<String, String> served = new ConcurrentHashMap<>();
    /**
     * Every URL opened, in order. Its size counts the requests that actually reached open().
     */
    final List<String> asked = new CopyOnWriteArrayList<>();
    final Memory cache = new Memory();
    Context context;

    /**
     * In-memory cache used by both repositories. read returns null for a key that was never
     * written.
     */
    static final class Memory implements TvMazeRepository.Cache, TmdbRepository.Cache {
        final Map<String, JSONObject> entries = new ConcurrentHashMap<>();
        @Override public JSONObject read(String key) { return entries.get(key); }
        @Override public void write(String key, JSONObject entry) { entries.put(key, entry); }
    }

    @Before public void start() {
        // Runs before any Vault is built, such as the one the TVmaze repository gets.
        KeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
    }

    HttpURLConnection open(URL url) {
        // getFile() is the path plus the query, for example "/search/shows?q=Dark+Matter", which
        // is the same form as the keys in served.
        asked.add(url.getFile());
        String body = served.get(url.getFile());
        return new HttpURLConnection(url) {
            // Answers 503 when nothing is served for the path and 200 otherwise. connect and
            // disconnect do nothing.
            @Override public int getResponseCode() { return body == null ? 503 : 200; }
            @Override public InputStream getInputStream() { return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)); }
            @Override public void connect() { }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
        };
    }

    /** Starts a call and runs the main looper until its listener has answered; returns {value, status}. */
    static Object[] await(Consumer<BiConsumer<Object, String>> call) throws Exception {
        AtomicReference<Object[]> result = new AtomicReference<>();
        // compareAndSet keeps only the first answer, so a listener that fires twice cannot replace
        // it.
        call.accept((value, status) -> result.compareAndSet(null, new Object[]{value, status}));
        // Runs up to 500 rounds of idling plus a 10 ms sleep. If nothing has answered by then it
        // returns null, and the caller's indexing fails.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    TvMazeRepository tvMaze() {
        // The client's pause callback is a no-op here.
        return new TvMazeRepository(new Vault(context), cache, new TvMazeClient(this::open, pause -> { }),
                context.getSharedPreferences("tvmaze", Context.MODE_PRIVATE), new Handler(Looper.getMainLooper()));
    }

    @Test public void tvMazeSearchAndLookupAreCachedAndAManualMappingStays() throws Exception {
        // The second result has id 0 and no name. Only one show is expected to remain.
        served.put("/search/shows?q=Dark+Matter", "[{\"score\":1,\"show\":{\"id\":1825,\"name\":\"Dark Matter\","
                + "\"premiered\":\"2015-06-12\"}},{\"show\":{\"id\":0}}]");
        served.put("/lookup/shows?thetvdb=292174", "{\"id\":1825,\"name\":\"Dark Matter\",\"summary\":\"<p>Sechs Leute</p>\"}");
        try (TvMazeRepository repository = tvMaze()) {
            // The query has spaces around it. The repeat search without them is answered from the
            // cache, so both searches map to one cache entry.
            Object[] found = await(done -> repository.searchShows("  Dark Matter ", done::accept));
            assertEquals("TVmaze · aktuell", found[1]);
            List<?> shows = (List<?>) found[0];
            assertEquals(1, shows.size());
            assertEquals("Dark Matter (2015)", ((TvMaze.Show) shows.get(0)).label());
            assertEquals("Cache", await(done -> repository.searchShows("Dark Matter", done::accept))[1]);

            String lookup = TvMaze.lookup("tvdb:292174");
            assertEquals("TVmaze · aktuell", await(done -> repository.get(lookup, done::accept))[1]);
            TvMaze.Show show = (TvMaze.Show) await(done -> repository.cached(lookup, value -> done.accept(value, "")))[0];
            assertEquals("Sechs Leute", show.summary);
            // Two requests were made: the search and the lookup. Neither the repeat search nor
            // cached() reached the network.
            assertEquals(2, asked.size());

            ChannelStore.Series series = new ChannelStore.Series("s1", "Dark Matter", "Dark Matter", "", "77", 3);
            // The manual mapping is accepted. The later search mapping to id 4 with score 0.9 is
            // refused, so the stored mapping remains 1825 and manual.
            assertEquals(true, await(done -> repository.map("p1", series, 1825, "manual", 1, true, ok -> done.accept(ok, "")))[0]);
            assertEquals(false, await(done -> repository.map("p1", series, 4, "search", 0.9, false, ok -> done.accept(ok, "")))[0]);
            JSONObject mapping = (JSONObject) await(done -> repository.mapping("p1", "s1", value -> done.accept(value, "")))[0];
            assertEquals(1825, mapping.getInt("tvmazeId"));
            assertTrue(mapping.getBoolean("manual"));
        }
    }

    @Test public void aFailingTvMazeEndpointIsRetriedThenPaused() throws Exception {
        try (TvMazeRepository repository = tvMaze()) {
            Object[] failed = await(done -> repository.get("/shows/82", done::accept));
            assertNull(failed[0]);
            assertEquals("Offline / Aktualisierung fehlgeschlagen · vorhandene Daten bleiben verfügbar", failed[1]);
            // Nothing is served for this path, so each attempt gets 503. Three attempts are made
            // before the call reports failure.
            assertEquals(3, asked.size());
            assertEquals("Offline / Aktualisierung pausiert · Cache bleibt verfügbar",
                    await(done -> repository.get("/shows/82", done::accept))[1]);
            // The next call reports paused without opening any URL, so the count stays at 3.
            assertEquals(3, asked.size());
        }
    }

    @Test public void tmdbShowAndSeasonFallBackToEnglishAndAreCached() throws Exception {
        served.put("/3/find/292174?external_source=tvdb_id&language=de-DE", "{\"tv_results\":[{\"id\":62425}]}");
        served.put("/3/tv/62425?language=de-DE", "{\"id\":62425,\"name\":\"Dark Matter\",\"overview\":\"\",\"genres\":[{\"name\":\"Drama\"}]}");
        served.put("/3/tv/62425?language=en-US", "{\"id\":62425,\"name\":\"Dark Matter\",\"overview\":\"Six wake up.\"}");
        served.put("/3/tv/62425/season/1?language=de-DE",
                "{\"overview\":\"Erste Staffel\",\"episodes\":[{\"episode_number\":1,\"name\":\"Folge 1\",\"overview\":\"\"}]}");
        served.put("/3/tv/62425/season/1?language=en-US",
                "{\"overview\":\"Season one\",\"episodes\":[{\"episode_number\":1,\"name\":\"Episode 1\",\"overview\":\"They wake.\"}]}");
        TvMaze.Show show = new TvMaze.Show(new JSONObject("{\"id\":1825,\"name\":\"Dark Matter\",\"externals\":{\"thetvdb\":\"292174\"}}"));
        try (TmdbRepository repository = new TmdbRepository(new TmdbClient(() -> "read-token-0123456789", this::open), cache)) {
            Object[] found = await(done -> repository.show(show, "de-DE", done::accept));
            assertEquals("TMDB", found[1]);
            Tmdb.Show details = (Tmdb.Show) found[0];
            // The German overview is empty, so the English one is used and englishFallback is set.
            // The genres come from the German reply.
            assertEquals("Six wake up.", details.summary);
            assertEquals("Drama", details.genres);
            assertTrue(details.englishFallback);
            Tmdb.Season season = (Tmdb.Season) await(done -> repository.season(62425, 1, "de-DE", done::accept))[0];
            assertEquals("Erste Staffel", season.summary);
            assertEquals("Folge 1", season.episodes.get(1).getString("name"));
            // Episode 1 keeps its German name but takes its English overview, because the German
            // overview is empty.
            assertEquals("They wake.", season.episodes.get(1).getString("overview"));
            // Five requests were made: the find, two show calls and two season calls, one per
            // language each.
            assertEquals(5, asked.size());
            assertEquals("TMDB", await(done -> repository.show(show, "de-DE", done::accept))[1]);
            // The repeated show call is answered from the cache and makes no new request.
            assertEquals(5, asked.size());
        }
        // With an empty token, the show call returns no value and a TVmaze status.
        try (TmdbRepository unconfigured = new TmdbRepository(new TmdbClient(() -> "", this::open), new Memory())) {
            Object[] none = await(done -> unconfigured.show(show, "de-DE", done::accept));
            assertNull(none[0]);
            assertEquals("TVmaze · Übersetzung derzeit nicht verfügbar", none[1]);
            // That call opened no URL, so the count is still 5.
            assertEquals(5, asked.size());
        }
    }
}
