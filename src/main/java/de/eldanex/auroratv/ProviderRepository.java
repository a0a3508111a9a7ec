/*
 * Loads provider metadata for movies and series on one daemon worker thread and reports each
 * result to a Listener on the main thread. Each response is cached in the vault under a
 * per-account scope, wrapped in a version-1 envelope with its fetch time. Every lookup goes
 * through submit, which pairs it with a cancel flag and a child RequestScope and returns a
 * Subscription that cancels it. A valid cache entry is emitted first, and the network is asked
 * again only when that entry is at least DAY old and the repository is not offline. When a fetch
 * fails, the lookup falls back to the cached Info or to a status text.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProviderRepository implements AutoCloseable {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 86_400_000L;
    interface Listener { void result(ProviderMetadata.Info info, String status); }
    interface Subscription { void cancel(); }
    /**
     * Work receives the cancel flag so that long loops can stop between network fetches.
     */
    interface Work { void run(AtomicBoolean cancelled) throws Exception; }
    /**
     * The transport is replaceable through the second constructor, which lets tests avoid real
     * HTTP.
     */
    interface Transport { String get(String endpoint) throws Exception; }

    private final Vault vault;
    private final String profile;
    private final JSONObject suppliedConfig;
    private final Transport transport;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs queued lookups one after another. It is a daemon thread, so it does not
     * keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Aurora-provider-metadata"); thread.setDaemon(true); return thread;
    });
    private final RequestScope requests = new RequestScope();
    /**
     * Volatile because close() runs on the caller's thread while emit checks this flag on the main
     * thread and write checks it on the worker.
     */
    private volatile boolean closed;
    private volatile boolean offline;
    private ProviderSource source;
    private JSONObject index;
    /**
     * networkRequests counts fetch attempts made while online, and cacheHits counts lookups
     * answered from a valid cache entry.
     */
    final AtomicLong networkRequests = new AtomicLong();
    final AtomicLong cacheHits = new AtomicLong();

    ProviderRepository(Context context, Vault vault, String profile) {
        // The response size is capped at 24 × 1024 × 1024 = 25,165,824 bytes.
        this(vault, profile, null, url -> Playlist.text(Playlist.fetchProvider(url, 24 * 1024 * 1024)));
    }
    ProviderRepository(Vault vault, String profile, JSONObject suppliedConfig, Transport transport) {
        this.vault = vault; this.profile = profile; this.suppliedConfig = suppliedConfig; this.transport = transport;
    }
    ProviderSource sourceForImagesAndEpisodes() throws Exception { return source(); }
    void offlineForTest() { offline = true; }

    /**
     * The source is built lazily on first use. Its config comes from ProfileStore unless one was
     * supplied, and a bad config throws into submit's handler.
     */
    private ProviderSource source() throws Exception {
        if (source == null) source = ProviderSource.from(suppliedConfig == null
                ? new ProfileStore(vault).config(profile) : suppliedConfig, profile);
        return source;
    }
    /**
     * The kind is hashed so that ids stay out of file names, e.g. "movie:42" becomes
     * provider-<scope>-<sha256 of movie:42>.enc.
     */
    private String filename(String kind) throws Exception {
        return "provider-" + source().scope + "-" + ChannelStore.sha256Hex(kind) + ".enc";
    }
    /**
     * A read error, an empty file, unparsable JSON or a version other than 1 all count as a cache
     * miss and return null.
     */
    private JSONObject read(String kind) throws Exception {
        String text; try { text = vault.read(filename(kind)); } catch (Exception ignored) { return null; }
        if (text.isEmpty()) return null;
        try { JSONObject value = new JSONObject(text); return value.optInt("version") == 1 ? value : null; }
        catch (Exception ignored) { return null; }
    }
    private void write(String kind, JSONObject data) throws Exception {
        // Writing is refused after close or interrupt, so a cancelled lookup stores nothing.
        if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        vault.write(filename(kind), new JSONObject().put("version", 1)
                .put("fetched", System.currentTimeMillis()).put("data", data).toString());
    }
    private String fetch(String action, String id) throws Exception {
        // The offline check comes before the counter, so offline lookups record no network
        // requests.
        if (offline) throw new IOException("Offline"); networkRequests.incrementAndGet();
        return transport.get(source().endpoint(action, id));
    }
    private void emit(AtomicBoolean cancelled, Listener listener, ProviderMetadata.Info info, String status) {
        // The flags are checked at delivery time, so results that arrive after close() or cancel()
        // are dropped.
        main.post(() -> { if (!closed && !cancelled.get()) listener.result(info, status); });
    }
    private Subscription submit(Work work, Listener listener) {
        AtomicBoolean cancelled = new AtomicBoolean(); RequestScope scope = requests.child();
        final Future<?>[] future = new Future<?>[1];
        // Any exception from the work reports the generic status, unless the thread was
        // interrupted by cancel or shutdown.
        try { future[0] = worker.submit(() -> scope.run(() -> { try { work.run(cancelled); }
            catch (Exception ignored) { if (!Thread.currentThread().isInterrupted())
                emit(cancelled, listener, null, "Keine Anbieterinfos verfügbar · lokale Inhalte bleiben nutzbar"); } })); }
        catch (RejectedExecutionException ignored) { scope.close(); return () -> {}; }
        // Cancelling sets the flag to silence emits, closes the scope to disconnect open requests,
        // and then interrupts the running task.
        return () -> { cancelled.set(true); scope.close(); future[0].cancel(true); };
    }

    Subscription series(ChannelStore store, ChannelStore.Series series, Listener listener) {
        return submit(cancelled -> {
            String stream = "";
            // The stream id comes from the first episode, in season order, that resolves to a
            // non-empty provider id.
            for (int seasonNumber : store.seasons(series.id)) { List<Channel> episodes = store.episodes(series.id, seasonNumber);
                if (!episodes.isEmpty()) { stream = source().streamId(episodes.get(0)); if (!stream.isEmpty()) break; } }
            if (stream.isEmpty()) { emit(cancelled, listener, null, "Keine sichere Anbieter-Zuordnung · lokale Folgen bleiben nutzbar"); return; }
            String kind = "series-stream:" + stream; JSONObject cache = read(kind); ProviderMetadata.Info info = decode(cache);
            // A cached series entry counts only if it still lists this stream among its episodes.
            if (info != null && !info.episodes.containsKey(stream)) info = null;
            if (info != null) { cacheHits.incrementAndGet(); emit(cancelled, listener, info, "Anbieterinfos · dauerhaft gespeichert");
                // A cache fetched 10 hours ago ends the lookup here. One fetched 30 hours ago is
                // emitted and then refreshed.
                if (offline || System.currentTimeMillis() - cache.optLong("fetched") < DAY) return; }
            if (cancelled.get()) return;
            try { ProviderMetadata.Info best = null; List<JSONObject> candidates = ProviderMetadata.candidates(
                        seriesIndex(), series.identity); if (candidates.size() > 8) throw new IOException("Mehrdeutige Zuordnung");
                // Exactly one candidate series may contain the stream, otherwise the match is rejected
                for (JSONObject option : candidates) { if (cancelled.get()) return;
                    String id = ProviderMetadata.value(option, "series_id");
                    ProviderMetadata.Info candidate = new ProviderMetadata.Info(id, new JSONObject(fetch("get_series_info", id)));
                    if (candidate.episodes.containsKey(stream)) { if (best != null) throw new IOException("Mehrdeutige Zuordnung"); best = candidate; } }
                if (best == null) throw new IOException("Keine sichere Zuordnung");
                write(kind, new JSONObject().put("id", best.id).put("detail", best.raw));
                emit(cancelled, listener, best, "Anbieterinfos · gespeichert"); }
            catch (Exception ignored) { if (Thread.currentThread().isInterrupted()) return;
                emit(cancelled, listener, info, info == null ? "Keine sicheren Anbieterinfos gefunden · lokale Folgen bleiben nutzbar"
                        : "Anbieter derzeit nicht erreichbar · gespeicherte Infos"); } }, listener);
    }
    private JSONArray seriesIndex() throws Exception {
        // The index is held in memory after its first read and is used as is while it is under DAY
        // old or the repository is offline.
        if (index == null) index = read("series-index"); if (index != null && (offline || System.currentTimeMillis() - index.optLong("fetched") < DAY))
            return index.getJSONObject("data").getJSONArray("items");
        try { JSONArray fresh = new JSONArray(fetch("get_series", "")); JSONObject data = new JSONObject().put("items", fresh);
            // The in-memory copy is given the same fetched/data shape as the vault envelope, so
            // the freshness check above works on it.
            write("series-index", data); index = new JSONObject().put("fetched", System.currentTimeMillis()).put("data", data); return fresh; }
        catch (Exception e) { if (index != null) return index.getJSONObject("data").getJSONArray("items"); throw e; }
    }

    Subscription movie(Channel channel, Listener listener) {
        return submit(cancelled -> {
            String id = source().streamId(channel);
            if (id.isEmpty()) { emit(cancelled, listener, null, "Keine Anbieter-Schnittstelle für diesen Film · Playlist bleibt nutzbar"); return; }
            String kind = "movie:" + id; JSONObject cache = read(kind); ProviderMetadata.Info info = decode(cache);
            if (info != null) { cacheHits.incrementAndGet(); emit(cancelled, listener, info, "Anbieterinfos · dauerhaft gespeichert");
                if (offline || System.currentTimeMillis() - cache.optLong("fetched") < DAY) return; }
            try { JSONObject wire = new JSONObject(fetch("get_vod_info", id)); JSONObject api = wire.optJSONObject("info");
                // A missing or empty "info" object is treated as a failed fetch.
                if (api == null || api.length() == 0) throw new IOException();
                JSONObject movie = wire.optJSONObject("movie_data");
                // A response whose movie_data names a different stream_id is rejected, so one
                // movie's details are never cached under another id.
                if (movie != null && movie.has("stream_id") && !id.equals(ProviderMetadata.value(movie, "stream_id"))) throw new IOException();
                ProviderMetadata.Info fresh = new ProviderMetadata.Info(id, wire); write(kind, new JSONObject().put("id", id).put("detail", wire));
                emit(cancelled, listener, fresh, "Anbieterinfos · gespeichert"); }
            catch (Exception ignored) { if (!Thread.currentThread().isInterrupted())
                emit(cancelled, listener, info, info == null ? "Keine Anbieterinfos verfügbar · Film bleibt abspielbar"
                        : "Anbieter derzeit nicht erreichbar · gespeicherte Infos"); } }, listener);
    }
    /**
     * A null or malformed cache raises an exception inside the try, and the method returns null.
     */
    private ProviderMetadata.Info decode(JSONObject cache) {
        try { JSONObject data = cache.getJSONObject("data"); return new ProviderMetadata.Info(
                data.getString("id"), data.getJSONObject("detail")); } catch (Exception ignored) { return null; } }
    /**
     * Cancelling the scopes disconnects live requests, shutdownNow interrupts the worker, and
     * removing callbacks drops results already posted.
     */
    @Override public void close() { closed = true; requests.close(); worker.shutdownNow(); main.removeCallbacksAndMessages(null); }
}
