/*
 * Serves TVmaze metadata offline-first: get reads the cached entry on a single disk thread and
 * emits it at once. It fetches only when that entry is older than its ttl and no retryAt pause is
 * set, using a one-thread network pool. Concurrent calls for one endpoint share a Flight, so one
 * fetch answers all its watchers, and cancelling the last watcher cancels that fetch. A fetched
 * body is validated and written back. On failure the stale data is re-emitted and a retry time is
 * stored. Every listener result is posted to the main handler and dropped after close or cancel,
 * and series-to-show mappings live in separate vault entries under hashed names.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bounded, cancellable, offline-first repository with request coalescing. */
final class TvMazeRepository implements AutoCloseable {
    /**
     * Milliseconds per hour; ttl multiplies the configured hour counts by it.
     */
    static final long HOUR = 60L * 60L * 1000L;

    /**
     * Keys are endpoint paths; entries carry the fields get and fetch use: data, fetched and
     * retryAt.
     */
    interface Cache {
        JSONObject read(String key) throws Exception;

        void write(String key, JSONObject entry) throws Exception;
    }

    /**
     * Returns the raw response body for an endpoint path; any exception is handled as a failed
     * fetch.
     */
    interface Transport {
        String get(String endpoint) throws Exception;
    }

    private final Vault vault;
    private final Cache cache;
    private final Transport transport;
    private final SharedPreferences settings;
    final Handler main;
    /**
     * One thread serialises cache reads, cache and vault writes, and decoding, so these never run
     * concurrently with each other.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor(background("Aurora-TVmaze-cache"));
    /**
     * One worker and a queue of 32: a further submit throws RejectedExecutionException, which get
     * reports to the caller as busy.
     */
    private final ThreadPoolExecutor network = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(32), background("Aurora-TVmaze-network"));
    /**
     * One in-flight fetch per endpoint, guarded by the repository lock.
     */
    private final Map<String, Flight> flights = new HashMap<>();
    private boolean closed;

    interface Subscription {
        void cancel();
    }

    interface Listener {
        void result(String json, String status);
    }

    /**
     * A single get registration; cancelled is volatile because the caller sets it while disk and
     * main threads read it.
     */
    private static final class Watch {
        final Listener listener;
        volatile boolean cancelled;

        Watch(Listener listener) {
            this.listener = listener;
        }
    }

    interface Decoder<T> {
        T decode(String json) throws Exception;
    }

    <T> Subscription parsed(String endpoint, Decoder<T> decoder, BiConsumer<T, String> listener) {
        // Decodes each string delivered by get on the disk thread and posts the typed value to
        // main with the original status. Empty, "null" or undecodable bodies arrive as a null
        // value, not as an error.
        AtomicBoolean cancelled = new AtomicBoolean();
        Subscription subscription = get(endpoint, (json, status) -> {
            try {
                // After close the disk executor rejects new work, and that rejection is swallowed,
                // so nothing is delivered.
                disk.execute(() -> {
                    if (cancelled.get()) return;
                    T value = null;
                    try {
                        if (json != null && !json.isEmpty() && !json.equals("null")) value = decoder.decode(json);
                    } catch (Exception ignored) {
                    }
                    T decoded = value;
                    main.post(() -> {
                        synchronized (TvMazeRepository.this) {
                            if (closed) return;
                        }
                        if (!cancelled.get()) listener.accept(decoded, status);
                    });
                });
            } catch (RejectedExecutionException ignored) {
            }
        });
        // The local flag stops decodes already queued, and the inner cancel removes the watch from
        // its flight.
        return () -> {
            cancelled.set(true);
            subscription.cancel();
        };
    }

    /**
     * An invalid query is answered synchronously with a null list and a no-op subscription.
     */
    Subscription searchShows(String query, BiConsumer<List<TvMaze.Show>, String> listener) {
        try {
            return parsed(searchPath(query), TvMaze::search, listener);
        } catch (Exception ignored) {
            listener.accept(null, "Bitte nur einen Serientitel eingeben.");
            return () -> {};
        }
    }

    /**
     * Shared state of one fetch; watchers change only under the repository lock, and closing scope
     * together with task cancellation stops the running fetch.
     */
    private static final class Flight {
        final List<Watch> watchers = new ArrayList<>();
        final RequestScope scope = new RequestScope();
        Future<?> task;
    }


    TvMazeRepository(Vault vault, Cache cache, Transport transport, SharedPreferences settings, Handler main) {
        this.vault = vault;
        this.cache = cache;
        this.transport = transport;
        this.settings = settings;
        this.main = main;
    }

    /**
     * Production wiring: vault-backed disk cache, the HTTP client, a private "tvmaze" preferences
     * file and the main looper.
     */
    TvMazeRepository(Context context, Vault vault) {
        this(vault, new DiskCache(context, vault), new TvMazeClient(), context.getSharedPreferences("tvmaze", Context.MODE_PRIVATE),
                new Handler(Looper.getMainLooper()));
    }

    /**
     * Daemon threads that lower their own priority to background before running the task.
     */
    static ThreadFactory background(String name) {
        return runnable -> {
            Thread thread = new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Chooses the preference key: empty results use negative_hours (default 6), /search paths
     * search_hours, exact /shows/<digits> show_hours (default 6), and everything else
     * episode_hours. Searches fall through to the default of 24, so a non-empty
     * "/search/shows?q=x" lives 24 × HOUR = 86,400,000 ms. "/shows/5/episodes" is not a full match
     * and counts as episodes.
     */
    long ttl(String endpoint, boolean empty) {
        String key = empty ? "negative_hours" : endpoint.startsWith("/search") ? "search_hours" : endpoint.matches("/shows/\\d+") ? "show_hours" : "episode_hours";
        long hours = settings.getLong(key, empty ? 6L : endpoint.matches("/shows/\\d+") ? 6L : 24L);
        return hours * HOUR;
    }

    /**
     * Accepts a trimmed title of 2 to 120 characters. It rejects text containing "://", "@" or a
     * case-insensitive password=, token= or username= anywhere. For example "  The Office "
     * becomes "/search/shows?q=The+Office", while "a" throws.
     */
    static String searchPath(String query) throws Exception {
        String text = query.trim();
        if (text.length() < 2 || text.length() > 120 || text.contains("://") || text.contains("@") ||
                text.matches("(?is).*(password|token|username)=.*")) {
            throw new IOException("Bitte nur einen Serientitel eingeben");
        }
        return "/search/shows?q=" + URLEncoder.encode(text, StandardCharsets.UTF_8.name());
    }

    /**
     * Same checks as searchShows but delivers the raw JSON; a rejected query is answered
     * synchronously.
     */
    Subscription search(String query, Listener listener) {
        try {
            return get(searchPath(query), listener);
        } catch (Exception ignored) {
            listener.result(null, "Bitte einen Serientitel eingeben.");
            return () -> {};
        }
    }

    /**
     * The returned subscription may be cancelled from any thread; all cache and flight work
     * happens on the disk thread.
     */
    Subscription get(String endpoint, Listener listener) {
        Watch watch = new Watch(listener);
        synchronized (this) {
            // After close, nothing is scheduled and cancel does nothing.
            if (closed) return () -> {};
        }
        disk.execute(() -> {
            // A cancel that arrived before the disk thread ran skips even the cache read.
            if (watch.cancelled) return;
            JSONObject entry = null;
            try {
                entry = cache.read(endpoint);
            } catch (Exception ignored) {
            }
            String value = entry == null ? null : TvMaze.string(entry, "data");
            long now = System.currentTimeMillis();
            // Cached data is always shown first. The method stops here only while the data is
            // younger than its ttl. For example, a show entry fetched 5 h ago with a 6 h ttl
            // returns, while one fetched 7 h ago goes on to refresh.
            if (value != null && !value.isEmpty()) {
                emit(watch, value, "Cache");
                // Empty results use the separate negative ttl.
                boolean empty = value.equals("[]") || value.equals("null");
                if (now - entry.optLong("fetched") < ttl(endpoint, empty)) return;
            }
            // While a retry pause is set, the network is skipped. Stale data was already emitted
            // above, so this second emit only adds the pause status, and the value may be null.
            if (entry != null && entry.optLong("retryAt") > now) {
                emit(watch, value, "Offline / Aktualisierung pausiert · Cache bleibt verfügbar");
                return;
            }
            synchronized (this) {
                // Rechecked under the lock because cancel or close may have happened since the
                // disk task started.
                if (closed || watch.cancelled) return;
                Flight flight = flights.get(endpoint);
                // Another call is already fetching this endpoint, so this watch waits for that
                // result instead.
                if (flight != null) {
                    flight.watchers.add(watch);
                    return;
                }
                flight = new Flight();
                flight.watchers.add(watch);
                flights.put(endpoint, flight);
                // Effectively final copies for the submitted lambda.
                Flight current = flight;
                JSONObject staleEntry = entry;
                try {
                    flight.task = network.submit(() -> current.scope.run(() -> fetch(endpoint, current, staleEntry)));
                } catch (RejectedExecutionException ignored) {
                    flights.remove(endpoint);
                    emit(watch, value, "Metadaten ausgelastet · später erneut öffnen");
                }
            }
        });
        // When the last watcher leaves, the flight is removed, its scope closed and its task
        // interrupted. purge drops cancelled tasks still in the queue, freeing their slots. A
        // cancel that finds no flight relies on the disk task seeing watch.cancelled.
        return () -> {
            watch.cancelled = true;
            synchronized (this) {
                Flight flight = flights.get(endpoint);
                if (flight != null) {
                    flight.watchers.remove(watch);
                    if (flight.watchers.isEmpty()) {
                        flights.remove(endpoint);
                        flight.scope.close();
                        if (flight.task != null) flight.task.cancel(true);
                        network.purge();
                    }
                }
            }
        };
    }

    /**
     * Runs on the network thread inside the flight's scope.
     */
    private void fetch(String endpoint, Flight flight, JSONObject stale) {
        String value;
        String status;
        try {
            value = transport.get(endpoint);
            // Validation comes before the write, so a malformed body never replaces cached data
            // and takes the failure path instead.
            validate(endpoint, value);
            // fetched is what get compares against ttl; no retryAt is written, so a success clears
            // any pause.
            JSONObject entry = new JSONObject().put("version", 1).put("data", value)
                    .put("fetched", System.currentTimeMillis()).put("source", "https://www.tvmaze.com/api")
                    .put("license", TvMaze.LICENSE);
            // A failed cache write still delivers the fresh data.
            try { cache.write(endpoint, entry); } catch (Exception ignored) {}
            boolean empty = value.equals("[]") || value.equals("null");
            status = empty ? "Keine Metadaten vorhanden" : "TVmaze · aktuell";
        } catch (Exception failure) {
            // An interrupt means cancel or close, so nothing is written or emitted.
            if (Thread.currentThread().isInterrupted()) return;
            value = stale == null ? null : TvMaze.string(stale, "data");
            status = "Offline / Aktualisierung fehlgeschlagen · vorhandene Daten bleiben verfügbar";
            try {
                // Copies the stale entry so its data survives and only retryAt is added; without
                // an entry, a data-less one is stored.
                JSONObject entry = stale == null ? new JSONObject() : new JSONObject(stale.toString());
                // The pause is at least 15 minutes and longer if the server asked: a retryDelay of
                // 3,600,000 waits an hour, and 60,000 still waits 15 minutes.
                long delay = failure instanceof TvMazeClient.HttpFailure ? Math.max(15 * 60 * 1000L,
                        ((TvMazeClient.HttpFailure) failure).retryDelay) : 15 * 60 * 1000L;
                // Clamps to Long.MAX_VALUE instead of overflowing when the delay is huge.
                entry.put("retryAt", delay > Long.MAX_VALUE - System.currentTimeMillis() ? Long.MAX_VALUE
                        : System.currentTimeMillis() + delay);
                cache.write(endpoint, entry);
            } catch (Exception ignored) {
            }
        }
        List<Watch> watchers;
        synchronized (this) {
            // The identity check skips emitting when this flight was cancelled or closed. It also
            // avoids removing a newer flight for the same endpoint.
            if (flights.get(endpoint) != flight) return;
            flights.remove(endpoint);
            // Copied under the lock and emitted outside it.
            watchers = new ArrayList<>(flight.watchers);
        }
        for (Watch watch : watchers) emit(watch, value, status);
    }

    /**
     * Throws unless the body parses as the shape its endpoint returns: a show object, a search
     * result or an array; the literal "null" is accepted.
     */
    static void validate(String endpoint, String json) throws Exception {
        if (json.equals("null")) return;
        if (endpoint.matches("/shows/\\d+") || endpoint.startsWith("/lookup/")) new TvMaze.Show(new JSONObject(json));
        else if (endpoint.startsWith("/search/")) TvMaze.search(json);
        else new JSONArray(json);
    }

    /**
     * Posted to main; closed and cancelled are checked at delivery time, so a cancel before
     * delivery suppresses it.
     */
    private void emit(Watch watch, String value, String status) {
        main.post(() -> {
            synchronized (this) {
                if (closed) return;
            }
            if (!watch.cancelled) watch.listener.result(value, status);
        });
    }

    /**
     * Reads a cached show regardless of ttl or retry pause; a missing or unparseable entry
     * delivers null.
     */
    void cached(String endpoint, Consumer<TvMaze.Show> listener) {
        disk.execute(() -> {
            TvMaze.Show show = null;
            try {
                JSONObject entry = cache.read(endpoint);
                if (entry != null) show = new TvMaze.Show(new JSONObject(TvMaze.string(entry, "data")));
            } catch (Exception ignored) {
            }
            TvMaze.Show value = show;
            main.post(() -> {
                synchronized (this) {
                    if (closed) return;
                }
                listener.accept(value);
            });
        });
    }

    /**
     * Delivers the stored mapping object, or null when absent or unreadable.
     */
    void mapping(String profile, String series, Consumer<JSONObject> listener) {
        disk.execute(() -> {
            JSONObject value = null;
            try {
                String raw = vault.read(mappingName(profile, series));
                if (!raw.isEmpty()) value = new JSONObject(raw);
            } catch (Exception ignored) {
                // Missing or corrupt mapping file is treated as no mapping.
            }
            JSONObject decoded = value;
            main.post(() -> {
                synchronized (this) {
                    if (closed) return;
                }
                listener.accept(decoded);
            });
        });
    }

    /**
     * An automatic mapping (manual false) never replaces a manual or suppressed one and reports
     * false. A show id of 0 or less is stored as suppressed. The listener gets true only after the
     * vault write succeeded.
     */
    void map(String profile, ChannelStore.Series series, int show, String method, double confidence,
             boolean manual, Consumer<Boolean> listener) {
        disk.execute(() -> {
            boolean saved = false;
            try {
                String entryName = mappingName(profile, series.id);
                String existing = vault.read(entryName);
                JSONObject current = existing.isEmpty() ? null : new JSONObject(existing);
                if (!manual && current != null && (current.optBoolean("manual") || current.optBoolean("suppressed"))) {
                    main.post(() -> listener.accept(false));
                    return;
                }
                JSONObject value = new JSONObject().put("version", 1).put("profile", profile)
                        .put("localSeriesId", series.id).put("providerId", series.providerId)
                        .put("tvmazeId", show).put("method", method).put("confidence", confidence)
                        .put("manual", manual).put("suppressed", show <= 0).put("updated", System.currentTimeMillis());
                vault.write(entryName, value.toString());
                saved = true;
            } catch (Exception ignored) {
            }
            boolean written = saved;
            main.post(() -> listener.accept(written));
        });
    }

    /**
     * The file name carries only the digest of profile and series id.
     */
    private static String mappingName(String profile, String series) {
        return "tvmaze-map-" + hash(profile + "|" + series) + ".enc";
    }

    /**
     * Lowercase hex SHA-256, always 64 characters; item & 255 keeps negative bytes from
     * sign-extending, so byte 0xfa prints "fa".
     */
    static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 255));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Vault-backed cache whose files are evicted oldest-modified first.
     */
    private static final class DiskCache implements Cache {
        private final Context context;
        private final Vault vault;

        DiskCache(Context context, Vault vault) {
            this.context = context.getApplicationContext();
            this.vault = vault;
        }

        private String name(String endpoint) {
            return "tvmaze-cache-" + hash(endpoint) + ".enc";
        }

        @Override
        public synchronized JSONObject read(String endpoint) throws Exception {
            File file = new File(context.getFilesDir(), name(endpoint));
            String value = vault.read(name(endpoint));
            if (value.isEmpty()) return null;
            // Touching the file under the same name in getFilesDir marks it recently used for
            // eviction in write.
            file.setLastModified(System.currentTimeMillis());
            return new JSONObject(value);
        }

        /**
         * After each write, deletes the oldest-modified files until the total is at most 32 MiB
         * and there are at most 128 files. With 130 small files, the two oldest go.
         */
        @Override
        public synchronized void write(String endpoint, JSONObject value) throws Exception {
            vault.write(name(endpoint), value.toString());
            File[] files = context.getFilesDir().listFiles((folder, child) -> child.startsWith("tvmaze-cache-") && child.endsWith(".enc"));
            // listFiles returns null on an I/O error, and eviction is then skipped.
            if (files == null) return;
            java.util.Arrays.sort(files, java.util.Comparator.comparingLong(File::lastModified));
            long total = 0L;
            for (File file : files) total += file.length();
            int count = files.length;
            for (File file : files) {
                if (total <= 32L * 1024L * 1024L && count <= 128) break;
                total -= file.length();
                count--;
                vault.remove(file.getName());
            }
        }
    }

    /**
     * Marks closed, cancels every flight and interrupts both executors; results posted later are
     * dropped by their closed checks.
     */
    @Override
    public void close() {
        synchronized (this) {
            closed = true;
            for (Flight flight : flights.values()) {
                flight.scope.close();
                if (flight.task != null) flight.task.cancel(true);
            }
            flights.clear();
        }
        disk.shutdownNow();
        network.shutdownNow();
    }
}
