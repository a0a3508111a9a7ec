/*
 * Collects projected diagnostic events into JSON batches, keeps them in an encrypted vault file
 * and uploads the oldest batch over HTTPS within a daily byte budget. Public calls such as record
 * and setEnabled read the generation under the lock and then hand the real work to a single
 * background worker, so the queue and the vault file are changed on that one thread. A generation
 * counter is raised by every consent change and by close. That makes queued tasks, stored batches
 * and in-flight sends from an older setting invalid. When scheduling is requested, a timer feeds
 * pump into the same worker.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small diagnostic batches, disabled and empty by default; queue and upload work runs on a background worker. */
final class DiagnosticsUploads implements AutoCloseable {
    /**
     * DAILY caps the bytes sent per epoch day, counted in prefs. MAX_QUEUE caps the serialized
     * queue, which drops oldest batches first. MAX_BATCH is the largest body that pump will send;
     * bigger bodies are dropped without being sent.
     */
    static final int DAILY = 256 * 1024, MAX_QUEUE = 512 * 1024, MAX_BATCH = 64 * 1024;
    /**
     * A batch older than this, or one whose creation time lies in the future, is removed by prune.
     */
    static final long TTL = 24 * 60 * 60 * 1000L;
    /**
     * A stored consent counts only when its notice string equals this one. With any other stored
     * value, uploads stay off and needsInitialConsent asks again.
     */
    static final String NOTICE = "diagnostics-1";
    private final Object lock = new Object();
    /**
     * Uses one thread with a queue of 128 tasks and AbortPolicy. Because submit swallows the
     * rejection, work offered while the queue is full or after shutdown is silently dropped.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(128), r -> { Thread t = new Thread(r, "AuroraDiagnostics"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.AbortPolicy());
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "AuroraDiagnosticsTimer"); t.setDaemon(true); return t; });
    /**
     * Cancellation runs on its own thread because the worker may be blocked inside transport.send
     * at that moment.
     */
    private final ExecutorService canceller = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "AuroraDiagnosticsCancel"); t.setDaemon(true); return t; });
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs; private final Vault vault; private final String file, notice;
    private final Transport transport; private final LongSupplier clock; private final BiFunction<String, Object[], Map<String, Object>> projector;
    private final Predicate<Map<String, Object>> validator; private final long build;
    /**
     * Each queue entry wraps a batch body with its created time, generation, attempt count and
     * earliest next-send time. The generation field is read and written under lock.
     */
    private final JSONArray queue = new JSONArray(); private long generation; private volatile boolean enabled; private volatile boolean closed;
    private volatile String status = "Aus";
    private static DiagnosticsUploads shared;

    /**
     * If HttpsTransport rejects the configured endpoint, the transport stays null, and the shared
     * instance reports itself unavailable for the life of the process.
     */
    static synchronized DiagnosticsUploads shared(Context context) {
        if (shared == null) { Transport t = null; try { t = new HttpsTransport(BuildConfig.DIAGNOSTICS_ENDPOINT); } catch (Exception ignored) {}
            shared = new DiagnosticsUploads(context, "diagnostics-consent", "diagnostics-upload.enc", t, System::currentTimeMillis, true); }
        return shared;
    }
    DiagnosticsUploads(Context context, String preferences, String file, Transport transport, LongSupplier clock, boolean schedule) {
        this(context, preferences, file, transport, clock, schedule, NOTICE, DiagnosticsProjector::project, DiagnosticsProjector::validProjected);
    }
    DiagnosticsUploads(Context context, String preferences, String file, Transport transport, LongSupplier clock, boolean schedule,
                       String notice, BiFunction<String, Object[], Map<String, Object>> projector, Predicate<Map<String, Object>> validator) {
        this.notice = notice;
        this.projector = projector;
        this.validator = validator;
        prefs = context.getSharedPreferences(preferences, Context.MODE_PRIVATE); vault = new Vault(context); this.file = file; this.transport = transport; this.clock = clock;
        // If the package lookup fails, build stays 0. validBody then rejects every batch this
        // instance creates, because it requires app_build to be at least 1.
        long b = 0; try { PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0); b = Build.VERSION.SDK_INT >= 28 ? i.getLongVersionCode() : i.versionCode; } catch (Exception ignored) {}
        // Uploads start enabled only with a transport, a stored opt-in and a stored notice that
        // matches the current one.
        build = b; generation = prefs.getLong("generation", 0); enabled = transport != null && prefs.getBoolean("enabled", false) && notice.equals(prefs.getString("notice", ""));
        status = enabled ? "Ein – noch nichts übertragen" : "Aus";
        // The worker runs tasks one at a time in order, so restore finishes before any record or
        // pump task queued after it.
        submit(this::restore);
        if (schedule) timer.scheduleWithFixedDelay(() -> submit(this::pump), 30, 60, TimeUnit.SECONDS);
    }
    /**
     * Returns true when a transport exists and either the notice version changed or no decision
     * time was ever stored.
     */
    boolean needsInitialConsent() { return available() && (!notice.equals(prefs.getString("notice", "")) || !prefs.contains("decided_ms")); }
    boolean available() { return transport != null; }
    boolean enabled() { return enabled; }
    String status() { return status; }
    /**
     * Pump calls this before and after each slow step, so a setEnabled or close that happens in
     * between makes it stop.
     */
    private boolean valid(long expected) { synchronized (lock) { return !closed && enabled && generation == expected; } }
    private void submit(Runnable r) { try { worker.execute(r); } catch (RejectedExecutionException ignored) {} }

    void setEnabled(boolean shouldEnable, Consumer<Boolean> complete) {
        // Raising the generation and clearing enabled right away makes new record calls and any
        // running pump fail their checks, even before the worker reaches the task below.
        long expected; synchronized (lock) { generation += 1; enabled = false; expected = generation; }
        Future<?> cancellation = transport == null ? null : canceller.submit(transport::cancel);
        submit(() -> { boolean ok; try { if (cancellation != null) cancellation.get(12, TimeUnit.SECONDS); // Already-started attempts enter their byte budget before this clear.
                clear(); vault.remove(file);
                // commit writes synchronously. Storing the generation means prune drops batches
                // from older generations after a restart, and decided_ms makes needsInitialConsent
                // false.
                ok = prefs.edit().putBoolean("enabled", shouldEnable && transport != null).putString("notice", notice).putLong("generation", expected).putLong("decided_ms", clock.getAsLong()).commit();
                // The result is applied only if no later setEnabled or close has raised the
                // generation in the meantime.
                synchronized (lock) { if (generation == expected) enabled = ok && shouldEnable && transport != null; }
                status = enabled ? "Ein – neue technische Ereignisse werden übertragen" : "Aus";
            } catch (Exception ignored) { status = "Gestoppt – Einstellung konnte nicht gespeichert werden"; ok = false; }
            // The callback runs on the main thread and is skipped once a newer call has superseded
            // this one, so only the latest caller hears a result.
            boolean result = ok; main.post(() -> { synchronized (lock) { if (generation != expected) return; } complete.accept(result); });
        });
    }

    /**
     * Projection runs on the caller's thread, and a null projection drops the event. Everything
     * else happens on the worker under the generation read here.
     */
    void record(String kind, Object... values) {
        long expected; synchronized (lock) { if (!enabled || closed) return; expected = generation; }
        Map<String, Object> event = projector.apply(kind, values); if (event == null) return;
        submit(() -> { if (!valid(expected)) return; try {
            // Under the usage-1 notice, an installation event gets its own batch. Its batch id is
            // stored in prefs so a restart reuses it, and the event is skipped entirely once a
            // send has been accepted.
            long now = clock.getAsLong(); prune(now); boolean installation = "usage-1".equals(notice) && "installation".equals(event.get("kind"));
            if (installation && prefs.getBoolean("installation_reported", false)) return; String id = null;
            if (installation) { id = prefs.getString("installation_batch_id", null); if (id == null) { id = UUID.randomUUID().toString();
                if (!prefs.edit().putString("installation_batch_id", id).commit()) return; }
                // If a batch with the installation id is already queued, the event is not added a
                // second time.
                for (int i = 0; i < queue.length(); i++) if (id.equals(queue.getJSONObject(i).getJSONObject("body").getString("batch_id"))) return; }
            JSONObject open = queue.length() == 0 ? null : queue.getJSONObject(queue.length() - 1);
            // A new batch is started in these cases: for installation, on an empty queue, after an
            // installation batch, when the last batch holds 50 events, or after a batch has been
            // attempted. An attempted body is never appended to, so a retry sends the same events.
            if (installation || open == null || isInstallation(open.getJSONObject("body")) || open.getJSONObject("body").getJSONArray("events").length() >= 50 || open.optInt("attempts") > 0) { open = new JSONObject().put("created", now).put("generation",
                expected).put("attempts", 0).put("next", now).put("body", new JSONObject().put("schema_version", 1).put("batch_id",
                    installation ? id : UUID.randomUUID().toString()).put("notice_version", notice).put("app_build", build).put("platform", "android_tv").put("os_api", Build.VERSION.SDK_INT).put("events", new JSONArray())); queue.put(open); }
            // After the event is appended, whole batches are dropped from the front until the
            // serialized queue fits MAX_QUEUE. If the queue is still too large, this can remove
            // the batch just written.
            open.getJSONObject("body").getJSONArray("events").put(new JSONObject(event));
            while (queue.length() > 0 && queue.toString().getBytes(StandardCharsets.UTF_8).length > MAX_QUEUE) queue.remove(0);
            persist();
        } catch (Exception ignored) { status = "Ein – Diagnose konnte nicht zwischengespeichert werden"; } });
    }
    /**
     * A batch counts as an installation batch when, under usage-1, it holds exactly one event and
     * that event's kind is installation.
     */
    private boolean isInstallation(JSONObject body) throws Exception { return "usage-1".equals(notice) && body.getJSONArray("events").length() == 1 && "installation".equals(body.getJSONArray("events").getJSONObject(0).optString("kind")); }

    private void clear() { while (queue.length() > 0) queue.remove(0); }
    /**
     * The loop walks backwards so each removal does not shift entries it has not checked yet.
     * Batches from any other generation are dropped as well.
     */
    private void prune(long now) throws Exception {
        for (int i = queue.length() - 1; i >= 0; i--) { JSONObject b = queue.getJSONObject(i); if (now < b.getLong("created") || now - b.getLong("created") > TTL || b.optLong("generation") != generation) queue.remove(i); }
    }
    private static Set<String> jsonKeys(JSONObject object) { Set<String> keys = new HashSet<>(); Iterator<String> names = object.keys(); while (names.hasNext()) keys.add(names.next()); return keys; }
    /**
     * Checks the exact field set and the value ranges. Each event is then checked again with the
     * validator. A malformed batch_id makes UUID.fromString throw instead of returning false.
     */
    private boolean validBody(JSONObject body) throws Exception {
        Set<String> expectedFields = new HashSet<>(Arrays.asList("schema_version", "batch_id", "notice_version", "app_build", "platform", "os_api", "events"));
        if (!jsonKeys(body).equals(expectedFields) || body.getInt("schema_version") != 1 || !notice.equals(body.getString("notice_version")) || !body.getString("platform").equals("android_tv") || body.getLong("app_build") < 1 || body.getLong("app_build") > 1000000 || body.getInt("os_api") < 26 || body.getInt("os_api") > 100) return false;
        UUID.fromString(body.getString("batch_id")); JSONArray events = body.getJSONArray("events"); if (events.length() < 1 || events.length() > 50) return false;
        for (int i = 0; i < events.length(); i++) { JSONObject event = events.getJSONObject(i); Map<String, Object> map = new HashMap<>(); for (String key : jsonKeys(event)) map.put(key, event.get(key));
            if (!validator.test(map)) return false; } return true;
    }
    /**
     * When disabled, any file left over is deleted. A body that fails the check is skipped on its
     * own, but any exception clears the whole queue and deletes the file.
     */
    private void restore() { try { if (!enabled) { vault.remove(file); return; }
        String value = vault.read(file); if (value.isEmpty()) return; JSONArray source = new JSONArray(value); if (value.getBytes(StandardCharsets.UTF_8).length > MAX_QUEUE) throw new IOException();
        for (int i = 0; i < source.length(); i++) { JSONObject b = source.getJSONObject(i); if (validBody(b.getJSONObject("body"))) queue.put(b); } prune(clock.getAsLong()); persist(); }
        catch (Exception ignored) { clear(); try { vault.remove(file); } catch (Exception ignoredToo) {} } }
    /**
     * An empty queue deletes the file rather than writing an empty array.
     */
    private void persist() throws Exception { if (queue.length() == 0) vault.remove(file); else vault.write(file, queue.toString()); }
    /**
     * Each call handles at most the oldest batch. If that batch is waiting for its next time,
     * later batches wait too.
     */
    private void pump() {
        long expected; synchronized (lock) { if (!enabled || closed || transport == null) return; expected = generation; }
        try { long now = clock.getAsLong(); prune(now); if (queue.length() == 0) { persist(); return; } JSONObject b = queue.getJSONObject(0);
        if (b.getLong("next") > now) return; JSONObject body = b.getJSONObject("body");
        if (!validBody(body)) { queue.remove(0); persist(); return; } byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BATCH) { queue.remove(0); persist(); return; }
        // The day is epoch milliseconds divided by one day, and the counter starts again from 0
        // when the day changes. For example, with 255,000 bytes used, an 8,000-byte batch makes
        // 263,000, which exceeds 262,144, so the batch waits.
        long day = now / 86_400_000L, used = prefs.getLong("upload_day", -1) == day ? prefs.getLong("sent_bytes", 0) : 0;
        if (used + bytes.length > DAILY) { status = "Ein – Tageslimit erreicht"; return; }
        // The budget is committed before sending, so the bytes count even when the send fails or
        // is cancelled.
        if (!valid(expected)) return; if (!prefs.edit().putLong("upload_day", day).putLong("sent_bytes", used + bytes.length).commit()) return;
        // An IOException, including the InterruptedIOException raised after cancel, counts as code
        // -1 and is retried.
        int code; try { code = valid(expected) ? transport.send(bytes, () -> valid(expected)) : -1; } catch (IOException ignored) { code = -1; }
        // 2xx means the batch was accepted. 3xx and 4xx are dropped, except 408 and 429. Those
        // two, 5xx and -1 are retried, up to three attempts in total.
        if (!valid(expected)) return; int attempts = b.getInt("attempts") + 1; boolean accepted = code >= 200 && code < 300, discard = code >= 300 && code < 500 && code != 408 && code != 429;
        // installation_reported must commit before the batch is removed. If that commit fails, the
        // batch stays and is sent again.
        if (accepted || discard || attempts >= 3) { if (accepted && isInstallation(body) && !prefs.edit().putBoolean("installation_reported", true).commit()) return; queue.remove(0);
            status = accepted ? "Ein – technischer Bericht übertragen" : "Ein – Bericht verworfen, kein weiterer Versuch"; }
        else { b.put("attempts", attempts).put("next", now + (60_000L << Math.min(2, attempts - 1)) + ThreadLocalRandom.current().nextInt(30_001));
            status = "Ein – Übertragung wird später erneut versucht"; }
        persist(); } catch (Exception ignored) { status = "Ein – Übertragung derzeit nicht möglich"; }
    }
    /**
     * These helpers run on the worker, so they see the state after every task queued before them.
     */
    void flushForTest() throws Exception { worker.submit(() -> {}).get(10, TimeUnit.SECONDS); }
    int queuedForTest() throws Exception { return worker.submit(queue::length).get(10, TimeUnit.SECONDS); }
    void uploadNowForTest() throws Exception { worker.submit(this::pump).get(20, TimeUnit.SECONDS); }
    /**
     * Raising the generation makes queued record and pump tasks, and any send in flight, fail
     * their checks. shutdown still lets queued tasks run, but they return early.
     */
    @Override public void close() { synchronized (lock) { closed = true; enabled = false; generation += 1; } timer.shutdownNow();
        if (transport != null) try { canceller.execute(transport::cancel); } catch (RejectedExecutionException ignored) {}
        worker.shutdown(); canceller.shutdown(); }

    /**
     * send returns the HTTP status and polls valid so it can give up between steps.
     */
    interface Transport { int send(byte[] body, BooleanSupplier valid) throws IOException; void cancel(); }
    static final class HttpsTransport implements Transport {
        private final URL endpoint; private volatile HttpURLConnection active;
        /**
         * Accepts only https with a host and this exact path, with no user info, query or
         * fragment.
         */
        HttpsTransport(String value) throws Exception { endpoint = new URL(value); if (!endpoint.getProtocol().equals("https") || endpoint.getHost().isEmpty() || endpoint.getUserInfo() != null || endpoint.getQuery() != null || endpoint.getRef() != null || !endpoint.getPath().equals("/v1/diagnostics/batches")) throw new IllegalArgumentException("Ungültiges Diagnoseziel"); }
        /**
         * Redirects are turned off, so a 3xx reaches pump as a status and the batch is dropped.
         * valid is checked before connecting, before opening the stream and before writing.
         */
        @Override public int send(byte[] body, BooleanSupplier valid) throws IOException { if (!valid.getAsBoolean()) throw new InterruptedIOException();
            HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection(); active = connection; try { connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false); connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json"); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("User-Agent", "AuroraDiagnostics/1");
                connection.setFixedLengthStreamingMode(body.length); if (!valid.getAsBoolean()) throw new InterruptedIOException(); try (OutputStream stream = connection.getOutputStream()) { if (!valid.getAsBoolean()) throw new InterruptedIOException(); stream.write(body); } return connection.getResponseCode();
            } finally { connection.disconnect(); if (active == connection) active = null; } }
        /**
         * Disconnects whatever connection send is using right now. send clears active in its
         * finally block only if it still refers to its own connection.
         */
        @Override public void cancel() { HttpURLConnection connection = active; if (connection != null) connection.disconnect(); }
    }
}
