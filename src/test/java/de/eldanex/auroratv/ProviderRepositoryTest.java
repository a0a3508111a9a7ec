/*
 * Exercises ProviderRepository's caching, account check and series matching without a network.
 * repository(profile) hands it a fetch function that answers each URL from the answers map by the
 * text after "&action=", logs that action in requests, and throws IOException when no answer is
 * set. start() builds a Vault and an xtream config and fills a ChannelStore from PLAYLIST. await()
 * starts one lookup, records every (info, status) report, and idles the main looper until the
 * expected number of reports has arrived. Results stored through the Vault outlive one repository
 * instance, so a second repository for the same profile can answer without requests.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.eldanex.auroratv.stubs.KeyStoreStandIn;

/** ProviderRepository's cache and matching rules against a scripted provider. */
@RunWith(RobolectricTestRunner.class)
public class ProviderRepositoryTest {
    /**
     * Two episodes of two series. The last path segment of each URL (21, 31) is the stream id the
     * series test looks for in the provider's episode lists, and "(2017)" is the year that rules
     * out candidate 2 there.
     */
    static final String PLAYLIST = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"Serien\",Dark (2017) S01E01\nhttp://p.test/series/u/p/21.mkv\n"
            + "#EXTINF:-1 group-title=\"Serien\",Lost S01E01\nhttp://p.test/series/u/p/31.mkv\n";
    /**
     * Its URL carries account u/p and stream 10, the same account as config, so a movie lookup for
     * it asks for get_vod_info&vod_id=10.
     */
    static final Channel FILM = new Channel("f", "Film", "Filme", "", "http://p.test/movie/u/p/10.mkv");

    Vault vault;
    ChannelStore store;
    JSONObject config;
    /** Answers by the part of the address after "&action="; a missing one fails as HTTP 500. */
    final Map<String, String> answers = new HashMap<>();
    /**
     * Every action asked for by any repository, in order, including ones that then fail; only the
     * tests themselves clear it.
     */
    final List<String> requests = new ArrayList<>();
    /**
     * statuses and infos are filled together by the listener in await(), so index i in both
     * belongs to the i-th report of the latest lookup.
     */
    final List<String> statuses = new ArrayList<>();
    final List<ProviderMetadata.Info> infos = new ArrayList<>();

    /**
     * KeyStoreStandIn is installed before the Vault is created. The store is finished and its
     * series awaited here, because series() reads seriesSnapshot and expects both playlist series
     * in it.
     */
    @Before public void start() throws Exception {
        KeyStoreStandIn.install();
        vault = new Vault(RuntimeEnvironment.getApplication());
        // server, username and password must agree with the account in FILM's URL, and
        // ProviderSource.from(config, profile) also derives the scope used in the cache file name.
        config = new JSONObject().put("mode", "xtream").put("server", "http://p.test/").put("username", "u").put("password", "p");
        store = ChannelStore.create(RuntimeEnvironment.getApplication());
        Playlist.scan(new StringReader(PLAYLIST), "", null, store);
        store.finish();
        store.awaitSeries(null);
    }

    @After public void stop() {
        store.close();
    }

    ProviderRepository repository(String profile) {
        return new ProviderRepository(vault, profile, config, url -> {
            // Takes everything after "&action=" (8 characters), so
            // "...&action=get_vod_info&vod_id=10" gives "get_vod_info&vod_id=10", which is also
            // the key the tests use in answers.
            String action = url.substring(url.indexOf("&action=") + 8);
            requests.add(action);
            // The action was logged just before this check, so failed requests still appear in
            // requests.
            if (!answers.containsKey(action)) throw new IOException("HTTP 500");
            return answers.get(action);
        });
    }

    /** Runs one lookup until it has reported count times. */
    void await(java.util.function.Function<ProviderRepository.Listener, ProviderRepository.Subscription> lookup,
            int count) throws Exception {
        statuses.clear();
        infos.clear();
        lookup.apply((info, status) -> { infos.add(info); statuses.add(status); });
        // Up to 300 rounds of idling the main looper and sleeping 10 ms, about 3 s, leaving as
        // soon as count reports are in. idle() runs work queued on the main looper, and the sleep
        // gives background work time. Too few reports, or more than count in the same round, fail
        // the assert below.
        for (int i = 0; i < 300 && statuses.size() < count; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, statuses.size());
    }

    ChannelStore.Series series(int index) throws Exception {
        // First page of the "Alle" series list; the tests take Dark at index 0 and Lost at index
        // 1.
        return store.seriesSnapshot("Alle", "", 0, 10).rows.get(index);
    }

    /**
     * A first repository fetches and stores. A fresh repository for the same profile then reports
     * the stored info without any network request.
     */
    @Test public void movieInfoIsStoredForADayAndKeptWhenTheProviderFails() throws Exception {
        answers.put("get_vod_info&vod_id=10", "{\"info\":{\"name\":\"Film\",\"plot\":\"Handlung\"},\"movie_data\":{\"stream_id\":10}}");
        await(repository("a")::movie, FILM, 1);
        assertEquals(Arrays.asList("Anbieterinfos · gespeichert"), statuses);
        assertEquals("Handlung", infos.get(0).plot);
        ProviderRepository cached = repository("a");
        await(cached::movie, FILM, 1);
        assertEquals(Arrays.asList("Anbieterinfos · dauerhaft gespeichert"), statuses);
        assertEquals(0, cached.networkRequests.get());
        // A day later the stored info shows first, then a failed refresh keeps it.
        String file = "provider-" + ProviderSource.from(config, "a").scope + "-" + ChannelStore.sha256Hex("movie:10") + ".enc";
        // Backdates fetched by exactly DAY so the stored info counts as a day old. Clearing
        // answers then makes the refresh fail with HTTP 500, which gives the second report.
        vault.write(file, new JSONObject(vault.read(file)).put("fetched", System.currentTimeMillis() - ProviderRepository.DAY).toString());
        answers.clear();
        await(repository("a")::movie, FILM, 2);
        assertEquals(Arrays.asList("Anbieterinfos · dauerhaft gespeichert", "Anbieter derzeit nicht erreichbar · gespeicherte Infos"), statuses);
        assertEquals("Handlung", infos.get(1).plot);
    }

    @Test public void movieLookupRefusesOtherAccountsAndRepliesForAnotherStream() throws Exception {
        // Account x in the URL differs from config's u, so the lookup ends at once without a
        // single request.
        await(repository("a")::movie, new Channel("g", "Fremd", "Filme", "", "http://p.test/movie/x/p/10.mkv"), 1);
        assertEquals(Arrays.asList("Keine Anbieter-Schnittstelle für diesen Film · Playlist bleibt nutzbar"), statuses);
        assertEquals(0, requests.size());
        // The answer for vod_id 10 names stream_id 11, so the repository rejects it and reports
        // null info.
        answers.put("get_vod_info&vod_id=10", "{\"info\":{\"name\":\"Anderer\"},\"movie_data\":{\"stream_id\":11}}");
        await(repository("a")::movie, FILM, 1);
        assertEquals(Arrays.asList("Keine Anbieterinfos verfügbar · Film bleibt abspielbar"), statuses);
        assertNull(infos.get(0));
    }

    @Test public void seriesMatchNeedsOneCandidateWithTheStreamAndReusesTheIndex() throws Exception {
        // "Dark (2017)" matches 1 and 3 by title; 2 has another year, 4 another title.
        answers.put("get_series", "[{\"name\":\"Dark\",\"series_id\":1},{\"name\":\"Dark (2019)\",\"series_id\":2},"
                + "{\"name\":\"Dark\",\"series_id\":3},{\"name\":\"Darker\",\"series_id\":4}]");
        // Candidate 1 lists only episode id 99, so it does not hold Dark's stream 21.
        answers.put("get_series_info&series_id=1", "{\"info\":{\"name\":\"Dark\"},\"episodes\":{\"1\":[{\"id\":\"99\"}]}}");
        // Candidate 3 holds id 21, which makes it the single candidate with the stream, so its
        // episodes are taken.
        answers.put("get_series_info&series_id=3", "{\"info\":{\"name\":\"Dark\"},\"episodes\":{\"1\":[{\"id\":\"21\",\"title\":\"Folge 1\"}]}}");
        ChannelStore.Series dark = series(0), lost = series(1);
        await(listener -> repository("a").series(store, dark, listener), 1);
        assertEquals(Arrays.asList("Anbieterinfos · gespeichert"), statuses);
        assertEquals("Folge 1", infos.get(0).episodes.get("21").title);
        // One get_series, then get_series_info only for the title matches 1 and 3.
        assertEquals(Arrays.asList("get_series", "get_series_info&series_id=1", "get_series_info&series_id=3"), requests);
        // The stored index serves the next series: no second get_series; Lost has no candidate.
        requests.clear();
        await(listener -> repository("a").series(store, lost, listener), 1);
        assertEquals(Arrays.asList("Keine sicheren Anbieterinfos gefunden · lokale Folgen bleiben nutzbar"), statuses);
        assertEquals(0, requests.size());
        // Two candidates holding the stream are ambiguous.
        answers.put("get_series_info&series_id=1", answers.get("get_series_info&series_id=3"));
        await(listener -> repository("b").series(store, dark, listener), 1);
        assertEquals(Arrays.asList("Keine sicheren Anbieterinfos gefunden · lokale Folgen bleiben nutzbar"), statuses);
        // More than eight candidates are refused before any get_series_info.
        StringBuilder many = new StringBuilder("[");
        // Nine candidates, all named Dark, with ids 1 to 9: one more than eight.
        for (int id = 1; id <= 9; id++) many.append(id > 1 ? "," : "").append("{\"name\":\"Dark\",\"series_id\":").append(id).append('}');
        answers.put("get_series", many.append(']').toString());
        requests.clear();
        await(listener -> repository("c").series(store, dark, listener), 1);
        // Only the index request was made, and no candidate's info was fetched.
        assertEquals(Arrays.asList("get_series"), requests);
    }

    void await(java.util.function.BiFunction<Channel, ProviderRepository.Listener, ProviderRepository.Subscription> movie,
            Channel channel, int count) throws Exception {
        // Binds channel so that a method reference such as repository("a")::movie fits the
        // one-argument await above.
        await(listener -> movie.apply(channel, listener), count);
    }
}
