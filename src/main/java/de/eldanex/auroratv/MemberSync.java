/*
 * Keeps a device's favorites, playback progress and playlist sources in step with a remote member
 * account, sealing each value with an account key before upload and opening downloaded records
 * with it. All state sits in one JSON document that is written through the Vault after each
 * change. That document is loaded on a single background executor, which also runs every network
 * call, a five-second tick and each task started from the UI. Local edits go through queue into an
 * outbox that holds at most one request per entity, later edits wait in a deferred map, and a 409
 * reply moves the entity into conflicts. Pairing stores a temporary key pair and polls until the
 * pairing is approved, then unwraps the account key; the show dialog drives pairing, enabling,
 * importing, publishing, conflict choices and unlinking.
 */
package de.eldanex.auroratv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.interfaces.ECPublicKey;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns a single-thread executor, so callers must call close to stop the tick and release the
 * thread.
 */
final class MemberSync implements AutoCloseable {

    private final Activity activity;
    private final Vault vault;
    private final ProfileStore profiles;
    private final Consumer<JSONObject> importSource;
    private final Runnable changed;
    /**
     * Posts UI work such as the changed callback, toasts and dialog updates back to the main
     * thread, because all sync work runs on the executor.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * This one thread serializes every read and write of state, auth, pending, deferred, conflicts
     * and activeSessions, which are plain fields; the code relies on touching them only from tasks
     * run here.
     */
    private final ScheduledExecutorService work = Executors.newSingleThreadScheduledExecutor();
    /**
     * Persisted document with the keys installationId, auth, enabled, outbox, deferred, conflicts,
     * records and, only while pairing, pairing.
     */
    private JSONObject state = new JSONObject();
    private JSONObject auth = new JSONObject();
    /**
     * Outbox keyed by entityId; each entry holds the ready request with its sealed payload, plus
     * the clear value used later for rows, previews and conflicts.
     */
    private JSONObject pending = new JSONObject();
    /**
     * Newest change per entity that waits while a request or conflict for that entity is open; a
     * later change overwrites the earlier one, so only the last intent survives.
     */
    private JSONObject deferred = new JSONObject();
    /**
     * Changes the server rejected with 409, keyed by entityId, kept until the user keeps the cloud
     * version or re-sends the local one.
     */
    private JSONObject conflicts = new JSONObject();
    /**
     * Per progress entity: sessionId, cycleId, seq, time of last write and the blocked flag; it
     * lives only in memory and is never persisted.
     */
    private final Map<String, JSONObject> activeSessions = new HashMap<>();
    /**
     * Last known server records with their decrypted value; always replaced as a whole
     * unmodifiable map, so readers on other threads only ever see a complete snapshot.
     */
    private volatile Map<String, JSONObject> rows = Collections.emptyMap();
    /**
     * Rows as the player and favorite lists should see them, rebuilt by persist to include unsent
     * local changes.
     */
    private volatile Map<String, JSONObject> effectiveRows = Collections.emptyMap();

    /**
     * Set only when restoreAuth decodes exactly 32 bytes; null means this device is not linked,
     * which connected reports.
     */
    private volatile byte[] accountKey;
    private volatile String accountId = "";
    private volatile String accountName = "";
    /**
     * Code and expiry copied from the pairing entry by persist, so the dialog ticker on the main
     * thread can read them without touching state.
     */
    private volatile String pairingCode = "";
    private volatile long pairingExpiresAt;

    private volatile boolean enabled;
    private volatile boolean closed;
    /**
     * Read and written only by tick, to hold automatic syncs at least 30 seconds apart.
     */
    private long lastSync;
    /**
     * Status text for the dialog; tasks overwrite it with the outcome of their last step.
     */
    private volatile String message = "Noch nicht verbunden";
    /**
     * While false, tick does nothing, so neither polling nor background sync runs.
     */
    private volatile boolean visible = true;
    /**
     * Posted to the main thread after the enable flow finishes; it does nothing until
     * initialUpload sets it.
     */
    private volatile Runnable initialUpload = () -> {};

    MemberSync(
        Activity activity,
        Vault vault,
        ProfileStore profiles,
        Consumer<JSONObject> importSource,
        Runnable changed
    ) {
        // Delegates with the fixed endpoint, which the other constructor requires.
        this(activity, vault, profiles, importSource, changed, ROOT);
    }

    MemberSync(
        Activity activity,
        Vault vault,
        ProfileStore profiles,
        Consumer<JSONObject> importSource,
        Runnable changed,
        String endpoint
    ) {
        // Any endpoint other than ROOT is refused, so every request goes to the same base address.
        if (!ROOT.equals(endpoint)) {
            throw new IllegalArgumentException("Test endpoint unavailable");
        }
        this.endpoint = endpoint;
        this.activity = activity;
        this.vault = vault;
        this.profiles = profiles;
        this.importSource = importSource;
        this.changed = changed;
        // Loading runs on the executor, not in the constructor, so fields keep their defaults
        // until it runs; because the executor has one thread and runs tasks in order, every later
        // task sees the loaded values.
        work.execute(() -> {
            try {
                var saved = vault.read(FILE);
                // An empty read is treated as a first start and keeps the empty state.
                if (!saved.isEmpty()) state = new JSONObject(saved);
                // Created once and then persisted below; later sent with each pairing start to
                // identify this installation.
                if (state.optString("installationId").isEmpty()) {
                    state.put("installationId", UUID.randomUUID().toString());
                }
                auth = state.optJSONObject("auth");
                if (auth == null) auth = new JSONObject();
                pending = stored("outbox");
                deferred = stored("deferred");
                conflicts = stored("conflicts");
                var loaded = new HashMap<String, JSONObject>();
                var list = state.optJSONArray("records");
                // Rebuilds the record map from the saved list; if two records share an entityId,
                // the later one wins.
                for (var index = 0; list != null && index < list.length(); index++) {
                    var record = list.getJSONObject(index);
                    loaded.put(record.getString("entityId"), record);
                }
                rows = Collections.unmodifiableMap(loaded);
                enabled = state.optBoolean("enabled");
                // restoreAuth can switch enabled off when the key is invalid, and the persist call
                // that follows writes that back and also builds effectiveRows and the pairing
                // fields.
                restoreAuth();
                persist();
            } catch (Exception error) {
                message = "Kontodaten konnten nicht geöffnet werden. Bitte neu verbinden.";
                enabled = false;
            }
        });
        // The fixed delay counts from the end of the previous run, so slow network calls never
        // overlap or pile up; the first run comes after five seconds, behind the load task.
        work.scheduleWithFixedDelay(this::tick, 5, 5, TimeUnit.SECONDS);
    }

    void initialUpload(Runnable action) {
        initialUpload = action;
    }

    private static final String ROOT = "https://portal.example/api/members";
    private static final String FILE = "member-sync-v1.enc";
    private final String endpoint;

    private JSONObject stored(String key) {
        var object = state.optJSONObject(key);
        return object != null ? object : new JSONObject();
    }

    /**
     * Takes id, name and key from auth; any key that is missing, undecodable or not 32 bytes long
     * drops the link in memory (key null, id empty, enabled false) and leaves message unchanged.
     */
    private void restoreAuth() {
        accountId = auth.optString("accountId");
        accountName = auth.optString("username");
        try {
            accountKey = MemberCrypto.bytes(auth.getString("key"));
            if (accountKey.length != 32) throw new Exception();
            message = "Verbunden mit " + accountName;
        } catch (Exception ignored) {
            accountKey = null;
            accountId = "";
            enabled = false;
        }
    }

    /**
     * Writes the whole document, then refreshes the derived caches; if vault.write throws, the
     * pairing fields and effectiveRows keep their previous values.
     */
    private void persist() throws Exception {
        state.put("auth", auth)
            .put("enabled", enabled)
            .put("outbox", pending)
            .put("deferred", deferred)
            .put("conflicts", conflicts);
        var list = new JSONArray();
        rows.values().forEach(list::put);
        state.put("records", list);
        vault.write(FILE, state.toString());
        // With no pairing entry this yields an empty code and expiry 0, which the dialog treats as
        // no active code.
        var pair = state.optJSONObject("pairing");
        pairingCode = pair != null ? pair.optString("code") : "";
        pairingExpiresAt = pair != null ? pair.optLong("expires") : 0;

        // Server rows overlaid with unsent local changes, except entries in conflict.
        var merged = new HashMap<>(rows);
        // Each unsent entity not in conflict gets a preview row: a copy of its request with
        // revision set to the base revision and the clear value attached.
        for (var keys = pending.keys(); keys.hasNext();) {
            var entityId = keys.next();
            if (conflicts.has(entityId)) continue;
            var entry = pending.getJSONObject(entityId);
            var request = entry.getJSONObject("request");
            // A deferred change is newer than the request in flight, so its value and deleted flag
            // take precedence in the preview.
            var nextState = deferred.optJSONObject(entityId);
            var preview = new JSONObject(request.toString())
                .put("revision", request.getString("baseRevision"))
                .put("value", nextState != null ? nextState.getJSONObject("value") : entry.getJSONObject("value"));
            if (nextState != null) preview.put("deleted", nextState.optBoolean("deleted"));
            merged.put(entityId, preview);
        }
        effectiveRows = Collections.unmodifiableMap(merged);
    }

    /**
     * Sends a POST when a body is given and a GET otherwise, without following redirects, with a
     * 10 s connect and 15 s read timeout; responses with status 200 to 299 are returned as JSON,
     * and all others become an ApiFailure carrying the status and the parsed body.
     */
    private JSONObject api(String path, JSONObject body, boolean authorized) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Origin", "https://portal.example");
        connection.setRequestProperty("Accept", "application/json");
        // getString throws before any connection traffic when no token is stored.
        if (authorized) connection.setRequestProperty("Authorization", "Bearer " + auth.getString("token"));
        try {
            if (body != null) {
                var data = body.toString().getBytes(MemberCrypto.UTF8);
                // Bodies above 64 KiB are refused before anything is sent.
                if (data.length > 64 * 1024) throw new IOException("member_limit");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(data); }
            }
            var status = connection.getResponseCode();
            // Status 400 and above is read from the error stream, which can be null; that case
            // becomes member_unavailable.
            try (var stream = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (stream == null) throw new IOException("member_unavailable");
                var buffer = new ByteArrayOutputStream();
                var chunk = new byte[8192];
                for (int read; (read = stream.read(chunk)) != -1;) {
                    // Caps the response near six million bytes: with 5,999,000 bytes buffered,
                    // another full 8192-byte chunk goes past the cap and aborts the read.
                    if (buffer.size() + read > 6_000_000) throw new IOException("member_limit");
                    buffer.write(chunk, 0, read);
                }
                var response = new JSONObject(buffer.toString("UTF-8"));
                // Because redirects are not followed, a 3xx reply is read like a normal body but
                // still ends in an ApiFailure here.
                if (status < 200 || status >= 300) throw new ApiFailure(status, response);
                return response;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Carries the HTTP status and parsed body, so callers can react to 401, 409, 410 or 429 and
     * read a 409 body's current record.
     */
    private static final class ApiFailure extends IOException {
        final int status;
        final JSONObject response;

        ApiFailure(int status, JSONObject response) {
            super("member_api");
            this.status = status;
            this.response = response;
        }
    }

    /**
     * Lets task bodies throw checked exceptions, which task turns into status messages.
     */
    private interface Checked { void run() throws Exception; }

    /**
     * Runs the action on the executor and turns its failure into a status message: 401 also
     * switches sync off and persists that, while other failures leave queued changes in the
     * persisted outbox for the next sync.
     */
    private void task(Checked action) {
        if (closed) return;
        work.execute(() -> {
            try {
                action.run();
            } catch (ApiFailure error) {
                if (error.status == 401) {
                    enabled = false;
                    message = "Geräteverbindung abgelaufen oder widerrufen. Bitte neu verbinden.";
                    try { persist(); } catch (Exception ignored) {}
                    return;
                }
                message = error.status == 429
                    ? "Abgleich pausiert kurz. Zu viele Anfragen."
                    : "Abgleich nicht bestätigt. Lokale Daten bleiben erhalten.";
            } catch (Exception ignored) {
                message = "Offline oder Abgleich nicht bestätigt. Ausstehende Änderungen bleiben verschlüsselt gespeichert.";
            }
        });
    }

    /**
     * Pairing takes priority, so no record sync runs while a code is pending; lastSync is set
     * before sync runs, so a failed attempt also waits the full 30 seconds.
     */
    private void tick() {
        if (closed || !visible) return;
        try {
            if (state.has("pairing")) {
                poll();
            } else if (enabled && accountKey != null && System.currentTimeMillis() - lastSync >= 30_000) {
                lastSync = System.currentTimeMillis();
                sync();
            }
        } catch (ApiFailure error) {
            if (error.status == 401) {
                enabled = false;
                message = "Verbindung widerrufen oder abgelaufen. Bitte neu verbinden.";
                try { persist(); } catch (Exception ignored) {}
            } else {
                message = "Abgleich vorübergehend nicht möglich. Lokale Daten bleiben erhalten.";
            }
        } catch (Exception ignored) {
            message = "Offline. Änderungen werden beim nächsten Abgleich erneut versucht.";
        }
    }

    /**
     * Coming back to the foreground syncs at once through task, without waiting for the 30-second
     * spacing and without updating lastSync.
     */
    void visible(boolean active) {
        visible = active;
        if (active && enabled) task(this::sync);
    }

    boolean connected() { return accountKey != null; }
    boolean enabled() { return enabled; }
    String status() { return message; }

    /**
     * Uses a fresh 12-byte nonce for each value and passes account, entity and type as associated
     * data; plain passes the same three, taken from the record, when opening.
     */
    private JSONObject sealed(JSONObject value, String entityId, String type) throws Exception {
        var iv = MemberCrypto.random(12);
        var ciphertext = MemberCrypto.seal(accountKey, iv, value.toString().getBytes(MemberCrypto.UTF8), MemberCrypto.aad(accountId, entityId, type));
        return new JSONObject().put("v", 1).put("nonce", MemberCrypto.b64(iv)).put("ciphertext", MemberCrypto.b64(ciphertext));
    }

    /**
     * Rejects any payload whose version is not 1, then opens it with the record's own entityId and
     * type and parses the clear bytes as JSON.
     */
    private JSONObject plain(JSONObject record) throws Exception {
        var sealed = record.getJSONObject("payload");
        if (sealed.getInt("v") != 1) throw new IOException("member_schema");
        var clear = MemberCrypto.open(accountKey, MemberCrypto.bytes(sealed.getString("nonce")),
                MemberCrypto.bytes(sealed.getString("ciphertext")), MemberCrypto.aad(accountId, record.getString("entityId"), record.getString("type")));
        return new JSONObject(new String(clear, MemberCrypto.UTF8));
    }

    /**
     * Keeps the row with the higher revision, comparing revisions as numbers. For example, a
     * stored "12" stays when "9" arrives, while an equal or higher revision replaces it. A missing
     * stored revision counts as 0, and a non-numeric one throws.
     */
    private void putRow(JSONObject record) throws Exception {
        var copy = new HashMap<>(rows);
        var old = copy.get(record.getString("entityId"));
        if (old == null || Long.parseLong(old.optString("revision", "0")) <= Long.parseLong(record.getString("revision"))) {
            copy.put(record.getString("entityId"), record);
        }
        rows = Collections.unmodifiableMap(copy);
    }

    /**
     * Walks the paged record list: the first request sends only cursor=0, and each later one adds
     * the previous page's nextAfter and cursor. Records are decrypted into rows, and persist and
     * changed run once, after the last page.
     */
    private void pull() throws Exception {
        String after = "", cursor = "";
        var pages = 0;
        do {
            var response = api("/records?cursor=0" + (after.isEmpty() ? "" : "&after="
                + URLEncoder.encode(after, "UTF-8") + "&snapshot=" + cursor), null, true);
            cursor = response.getString("cursor");
            var list = response.getJSONArray("records");
            for (var index = 0; index < list.length(); index++) {
                var record = list.getJSONObject(index);
                var value = plain(record);
                // Values with any other schema are skipped and never stored.
                if (value.optInt("schema") != 1) continue;
                record.put("value", value);
                var entityId = record.getString("entityId");
                var active = activeSessions.get(entityId);
                // Progress written by another playback session stops this session from overwriting it.
                if (active != null && record.optString("type").equals("progress")
                        && !value.optString("sessionId").equals(active.optString("sessionId"))) {
                    // Blocks only when the server revision differs from the row held before this
                    // page, so a record delivered again never blocks the session; the check runs
                    // before putRow replaces that row.
                    var existing = rows.get(entityId);
                    if (existing != null && !existing.optString("revision").equals(record.optString("revision"))) {
                        active.put("blocked", true);
                    }
                }
                putRow(record);
            }
            after = response.optBoolean("more") ? response.getString("nextAfter") : "";
            // pages reaches 22 while the 22nd page is handled; its records are already in rows,
            // but the exception skips persist and changed.
            if (++pages > 21) throw new IOException("member_limit");
        } while (!after.isEmpty());
        persist();
        main.post(changed);
    }

    /**
     * Drops the change silently while sync is off or the device is unlinked. Otherwise it opens a
     * request with a new operationId, its base revision taken from the server row ("0" when none),
     * or parks the change in deferred while the entity already has a request or conflict; either
     * way it persists.
     */
    private void queue(String entityId, String type, JSONObject value, boolean deleted) throws Exception {
        if (!enabled || accountKey == null) return;
        var change = new JSONObject().put("type", type).put("value", value).put("deleted", deleted);
        // Only one request per entity is in flight; later changes wait in deferred.
        if (pending.has(entityId) || conflicts.has(entityId)) {
            deferred.put(entityId, change);
        } else {
            var server = rows.get(entityId);
            var request = new JSONObject().put("entityId", entityId).put("type", type)
                .put("baseRevision", server == null ? "0" : server.getString("revision"))
                .put("operationId", UUID.randomUUID().toString()).put("deleted", deleted)
                .put("payload", sealed(value, entityId, type));
            pending.put(entityId, new JSONObject().put("request", request).put("value", value));
        }
        persist();
    }

    /**
     * Sends each outbox entry in turn; a 409 turns the entry into a conflict, while any other
     * failure stops the loop and leaves the remaining entries for a later flush.
     */
    private void flush() throws Exception {
        // Copies the keys first, because the loop removes entries and queue can add new ones; an
        // entry added during this loop waits for the next flush.
        var keys = new ArrayList<String>();
        pending.keys().forEachRemaining(keys::add);
        for (var entityId : keys) {
            var entry = pending.getJSONObject(entityId);
            var request = entry.getJSONObject("request");
            try {
                var accepted = api("/records", request, true);
                // The accepted row is the request plus the server's revision and the clear value,
                // so later requests for this entity use that revision as their base.
                putRow(new JSONObject(request.toString()).put("revision", accepted.getString("revision"))
                    .put("value", entry.getJSONObject("value")));
                pending.remove(entityId);
                var next = deferred.optJSONObject(entityId);
                deferred.remove(entityId);
                persist();
                // The deferred change becomes the next request only after this one is accepted,
                // which keeps the one-request-per-entity rule.
                if (next != null) queue(entityId, next.getString("type"), next.getJSONObject("value"), next.optBoolean("deleted"));
            } catch (ApiFailure error) {
                if (error.status != 409) throw error;
                // When the 409 body includes the current server record, it is decrypted and stored
                // through putRow, so the dialog's cloud choice refers to it.
                var current = error.response.optJSONObject("current");
                if (current != null) {
                    current.put("value", plain(current));
                    putRow(current);
                }
                // Keeps the newest local intent: the deferred change if one exists, otherwise the
                // rejected request's own type, value and deleted flag.
                conflicts.put(entityId, deferred.has(entityId) ? deferred.getJSONObject(entityId)
                    : new JSONObject().put("type", request.getString("type"))
                        .put("value", entry.getJSONObject("value")).put("deleted", request.getBoolean("deleted")));
                pending.remove(entityId);
                deferred.remove(entityId);
                // Playback of the conflicting entity stops writing progress until a new session
                // starts.
                var active = activeSessions.get(entityId);
                if (active != null) active.put("blocked", true);
                persist();
                message = "Gleichzeitige Änderung. Unter Mein ZapFaster kannst du den Konflikt prüfen.";
            }
        }
    }

    /**
     * Downloads first, then uploads only while enabled, so the manual sync button on a linked but
     * paused device still refreshes rows; with two open conflicts the status reads "Gleichzeitige
     * Änderung: 2 Konflikt(e) prüfen."
     */
    private void sync() throws Exception {
        if (accountKey == null) return;
        pull();
        if (enabled) flush();
        message = conflicts.length() == 0
            ? "Zuletzt abgeglichen: " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date())
            : "Gleichzeitige Änderung: " + conflicts.length() + " Konflikt(e) prüfen.";
    }

    /**
     * One year in milliseconds, 31,536,000,000; larger positions are treated as invalid, and
     * durations are clamped to it.
     */
    private static final long MAX = 365L * 24 * 60 * 60 * 1_000;

    private String sourceId(String profile) throws Exception {
        // An empty value means the profile has no member source yet, which turns off syncing for
        // its channels.
        return profiles.config(profile).optString("memberSourceId");
    }

    /**
     * Returns an empty id when the profile has no member source or no key is present; every caller
     * treats an empty id as "skip". Otherwise the id comes from MemberCrypto.entity using the key,
     * type, source and the channel's kind and url.
     */
    private String entity(String profile, Channel channel, String type) throws Exception {
        String source = sourceId(profile);
        if (source.isEmpty() || accountKey == null) return "";
        return MemberCrypto.entity(accountKey, type, source, MemberCrypto.content(channel.kind, channel.url));
    }

    /**
     * Returns -1 when nothing is known, 0 to start from the beginning, or the saved position.
     * Reading effectiveRows means unsent local progress counts. For example, position 120000 with
     * duration 100000 gives 0, completed gives 0, and position 90000 with duration 0 gives 90000.
     */
    long resume(String profile, Channel channel) {
        if (!enabled) return -1;
        try {
            var entityId = entity(profile, channel, "progress");
            var row = effectiveRows.get(entityId);
            if (row == null || row.optBoolean("deleted")) return -1;
            var value = row.getJSONObject("value");
            if (value.optBoolean("completed")) return 0;
            var position = value.optLong("positionMs", -1);
            var duration = value.optLong("durationMs");
            return position < 0 || position > MAX
                || (duration > 0 && position >= duration) ? 0 : position;
        } catch (Exception ignored) { return -1; }
    }

    /**
     * Only a resumed playback opens a session; without one, progressNow ignores every report for
     * that entity. The cycleId is kept when resuming past 0 and the row has one, otherwise a new
     * one is made. Conflict and deferred entries are cleared, and the start position is written at
     * once.
     */
    void started(String profile, Channel channel, long position, boolean resuming) {
        if (!enabled || "LIVE".equals(channel.kind)) return;
        task(() -> {
            var entityId = entity(profile, channel, "progress");
            if (entityId.isEmpty() || !resuming) return;
            var old = rows.get(entityId);
            var value = old == null ? null : old.optJSONObject("value");
            var cycle = position > 0 && value != null && !value.optString("cycleId").isEmpty()
                ? value.optString("cycleId") : UUID.randomUUID().toString();
            activeSessions.put(entityId, new JSONObject().put("sessionId", UUID.randomUUID().toString())
                .put("cycleId", cycle).put("seq", 0).put("last", 0));
            conflicts.remove(entityId);
            deferred.remove(entityId);
            progressNow(profile, channel, position, 0, false, true);
        });
    }

    /**
     * Hands the report to the executor; all filtering and spacing happens in progressNow.
     */
    void progress(String profile, Channel channel, long position, long duration, boolean finished, boolean force) {
        if (!enabled || "LIVE".equals(channel.kind)) return;
        task(() -> progressNow(profile, channel, position, duration, finished, force));
    }

    /**
     * Writes progress only for an open, unblocked session with a position between 0 and MAX.
     * Unless forced or finished, writes come at least 30 seconds apart, so a call 10 s after the
     * last write is dropped. Each write raises seq and tries to upload at once.
     */
    private void progressNow(String profile, Channel channel, long position, long duration, boolean finished, boolean force) throws Exception {
        var entityId = entity(profile, channel, "progress");
        var active = activeSessions.get(entityId);
        if (entityId.isEmpty() || active == null || active.optBoolean("blocked")
                || position < 0 || position > MAX) return;
        var now = System.currentTimeMillis();
        if (!force && !finished && now - active.optLong("last") < 30_000) return;
        active.put("last", now).put("seq", active.optLong("seq") + 1);
        queue(entityId, "progress", new JSONObject().put("schema", 1)
            .put("sourceId", sourceId(profile)).put("contentKey", MemberCrypto.content(channel.kind, channel.url))
            .put("name", channel.name).put("kind", channel.kind.toLowerCase(Locale.ROOT)).put("guideId", channel.id)
            .put("group", channel.group).put("positionMs", position)
            .put("durationMs", Math.max(0, Math.min(duration, MAX))).put("completed", finished)
            .put("cycleId", active.getString("cycleId")).put("sessionId", active.getString("sessionId"))
            .put("sessionSeq", active.getLong("seq")), false);
        flush();
    }

    /**
     * Unstarring queues a deleted change with favorite false. changed is posted once after queue,
     * so lists show the preview at once, and again after the upload attempt.
     */
    void favorite(String profile, Channel channel, boolean starred) {
        if (!enabled) return;
        task(() -> {
            var entityId = entity(profile, channel, "favorite");
            if (entityId.isEmpty()) return;
            queue(entityId, "favorite", new JSONObject().put("schema", 1).put("sourceId", sourceId(profile))
                .put("contentKey", MemberCrypto.content(channel.kind, channel.url))
                .put("name", channel.name).put("kind", channel.kind.toLowerCase(Locale.ROOT))
                .put("guideId", channel.id).put("group", channel.group).put("favorite", starred), !starred);
            main.post(changed);
            flush();
            main.post(changed);
        });
    }

    /**
     * Seeds progress only for a position of at least one second and an entity with no row, outbox
     * entry, conflict or session; it opens a session so progressNow accepts the forced write, and
     * that session stays open afterwards.
     */
    void seedProgress(String profile, Channel channel, long position, long duration) {
        if (!enabled || "LIVE".equals(channel.kind) || position < 1_000) return;
        task(() -> {
            var entityId = entity(profile, channel, "progress");
            if (entityId.isEmpty() || rows.containsKey(entityId) || pending.has(entityId)
                    || conflicts.has(entityId) || activeSessions.containsKey(entityId)) return;
            activeSessions.put(entityId, new JSONObject().put("sessionId", UUID.randomUUID().toString())
                .put("cycleId", UUID.randomUUID().toString()).put("seq", 0).put("last", 0));
            progressNow(profile, channel, position, duration, false, true);
        });
    }

    /**
     * Uploads a starred favorite only when the entity has no row, outbox entry or conflict, so an
     * existing cloud state is never overwritten.
     */
    void seedFavorite(String profile, Channel channel) {
        if (!enabled) return;
        task(() -> {
            var entityId = entity(profile, channel, "favorite");
            if (entityId.isEmpty() || rows.containsKey(entityId) || pending.has(entityId) || conflicts.has(entityId)) return;
            queue(entityId, "favorite", new JSONObject().put("schema", 1).put("sourceId", sourceId(profile))
                .put("contentKey", MemberCrypto.content(channel.kind, channel.url))
                .put("name", channel.name).put("kind", channel.kind.toLowerCase(Locale.ROOT))
                .put("guideId", channel.id).put("group", channel.group).put("favorite", true), false);
            main.post(changed);
            flush();
        });
    }

    /**
     * Maps "guideId|name", or "name|group" when guideId is empty, to whether the channel is
     * starred. A deleted row or favorite false gives false, and rows of other sources or with name
     * or guideId longer than 500 characters are skipped. For example, name "A", group "G" and no
     * guideId give "A|G".
     */
    Map<String, Boolean> favorites(String profile) {
        var favorites = new HashMap<String, Boolean>();
        try {
            var source = sourceId(profile);
            if (source.isEmpty()) return favorites;
            for (var delivered : effectiveRows.values()) {
                if (!"favorite".equals(delivered.optString("type"))) continue;
                var value = delivered.optJSONObject("value");
                if (value == null || !source.equals(value.optString("sourceId"))) continue;
                var name = value.optString("name");
                var guideId = value.optString("guideId");
                if (name.length() > 500 || guideId.length() > 500) continue;
                var key = guideId.isEmpty() ? name + "|" + value.optString("group")
                    : guideId + "|" + name;
                favorites.put(key, !delivered.optBoolean("deleted") && value.optBoolean("favorite"));
            }
        } catch (Exception ignored) { return favorites; }
        return favorites;
    }

    /**
     * Xtream sources match on mode, server without trailing slashes and username, others on mode
     * and url; for example, server "abc//" and user "u" give "xtream\nabc\nu".
     */
    private static String sourceIdentity(JSONObject source) {
        var mode = source.optString("mode");
        return mode + "\n" + (mode.equals("xtream")
            ? source.optString("server").replaceAll("/+$", "") + "\n" + source.optString("username")
            : source.optString("url"));
    }

    /**
     * Binds each local source to a live cloud source with the same identity. A matched source is
     * uploaded again only when relink is true, and then under the cloud sourceId. A source without
     * a match needs its own memberSourceId, or getString throws.
     */
    private void publishSources(boolean relink) throws Exception {
        var local = profiles.memberSources();
        for (var index = 0; index < local.length(); index++) {
            var source = local.getJSONObject(index);
            JSONObject existing = null;
            for (var row : rows.values()) {
                if (!row.optString("type").equals("source") || row.optBoolean("deleted")) continue;
                var existingValue = row.optJSONObject("value");
                if (existingValue != null && sourceIdentity(source).equals(sourceIdentity(existingValue))) {
                    existing = existingValue;
                    break;
                }
            }
            if (existing != null) {
                var id = existing.getString("sourceId");
                profiles.memberBindSource(source.getString("profileId"), id);
                source.put("memberSourceId", id);
                if (!relink) continue;
            }
            var value = new JSONObject().put("schema", 1).put("sourceId", source.getString("memberSourceId"));
            for (var key : Arrays.asList("name", "mode")) {
                if (source.has(key)) value.put(key, source.get(key));
            }
            // Credential fields depend on mode: server, username and password for xtream,
            // otherwise only url.
            for (var key : source.optString("mode").equals("xtream")
                    ? Arrays.asList("server", "username", "password") : Arrays.asList("url")) {
                if (source.has(key)) value.put(key, source.get(key));
            }
            queue("source:" + value.getString("sourceId"), "source", value, false);
        }
        flush();
    }

    /**
     * Refuses when already linked and reuses a code that has not expired. Otherwise it creates a
     * key pair and a 32-byte poll secret and derives the device token from the secret. It saves
     * the private key, token and a 600,000 ms (ten-minute) expiry, and once that is persisted,
     * tick starts polling.
     */
    private void startPair() throws Exception {
        if (accountKey != null) throw new IOException("Already linked");
        if (!pairingCode.isEmpty() && pairingExpiresAt > System.currentTimeMillis()) {
            message = "Code: " + pairingCode;
            return;
        }
        var pair = MemberCrypto.pair();
        var publicKey = (ECPublicKey) pair.getPublic();
        var pollSecret = MemberCrypto.b64(MemberCrypto.random(32));
        var deviceToken = MemberCrypto.hash(pollSecret + ":device");
        var response = api("/pair/start", new JSONObject().put("installationId", state.getString("installationId"))
            .put("pollSecret", pollSecret).put("deviceToken", deviceToken)
            .put("name", Build.MANUFACTURER + " " + Build.MODEL).put("platform", "android").put("mac", "")
            .put("publicKey", new JSONObject().put("kty", "EC").put("crv", "P-256")
                .put("x", MemberCrypto.b64(MemberCrypto.coordinate(publicKey.getW().getAffineX())))
                .put("y", MemberCrypto.b64(MemberCrypto.coordinate(publicKey.getW().getAffineY())))), false);
        state.put("pairing", new JSONObject().put("pairId", response.getString("pairId"))
            .put("code", response.getString("code")).put("pollSecret", pollSecret).put("token", deviceToken)
            .put("privateKey", MemberCrypto.b64(pair.getPrivate().getEncoded()))
            .put("expires", System.currentTimeMillis() + 600_000));
        persist();
        message = "Code: " + response.getString("code");
    }

    /**
     * Drops an expired or 410-gone pairing; other errors keep the pairing and reach tick. Until
     * the status is approved, it returns and tick asks again five seconds later.
     */
    private void poll() throws Exception {
        var pair = state.getJSONObject("pairing");
        if (pair.optLong("expires") < System.currentTimeMillis()) {
            state.remove("pairing");
            persist();
            message = "Gerätecode abgelaufen. Bitte neu erzeugen.";
            return;
        }
        JSONObject response;
        try {
            response = api("/pair/poll", new JSONObject().put("pairId", pair.getString("pairId"))
                .put("pollSecret", pair.getString("pollSecret")), false);
        } catch (ApiFailure error) {
            if (error.status == 410) {
                state.remove("pairing");
                persist();
            }
            throw error;
        }
        if (!response.optString("status").equals("approved")) return;
        var bundle = response.getJSONObject("bundle");
        var server = bundle.getJSONObject("publicKey");
        var wrapped = bundle.getJSONObject("wrappedKey");
        // The account key arrives wrapped with a key agreed from this device's pairing key pair.
        var wrapKey = MemberCrypto.pairingKey(pair.getString("privateKey"), server.getString("x"),
                server.getString("y"), pair.getString("pairId"));
        var keyBundle = new JSONObject(new String(MemberCrypto.open(wrapKey, MemberCrypto.bytes(wrapped.getString("nonce")),
                MemberCrypto.bytes(wrapped.getString("ciphertext")),
                MemberCrypto.aad(response.getString("accountId"), pair.getString("pairId"), "pairing")),
                MemberCrypto.UTF8));
        // The bearer token is the device token sent at pairing start, and the account key comes
        // from the unwrapped bundle; restoreAuth then checks that key's length.
        auth = new JSONObject().put("accountId", response.getString("accountId"))
            .put("username", response.getString("username")).put("deviceId", response.getString("deviceId"))
            .put("token", pair.getString("token")).put("key", keyBundle.getString("key"));
        state.remove("pairing");
        // Linking never enables sync by itself; the user must enable it in the dialog.
        enabled = false;
        restoreAuth();
        persist();
        main.post(() -> Toast.makeText(activity, "Gerät verbunden. Abgleich unter Mein ZapFaster aktivieren.", Toast.LENGTH_LONG).show());
    }

    /**
     * Tries a server logout only while linked, and the finally block clears every local record,
     * queue, conflict, session and key even when that call fails; installationId is kept.
     */
    private void unlink() throws Exception {
        try { if (accountKey != null) api("/logout", new JSONObject(), true); }
        finally {
            auth = new JSONObject();
            pending = new JSONObject();
            deferred = new JSONObject();
            conflicts = new JSONObject();
            rows = Collections.emptyMap();
            effectiveRows = Collections.emptyMap();
            activeSessions.clear();
            accountKey = null;
            accountId = "";
            accountName = "";
            enabled = false;
            state.remove("pairing");
            persist();
            message = "Gerät lokal getrennt. Bei fehlender Verbindung zusätzlich im Portal widerrufen.";
        }
    }

    /**
     * Builds the account dialog on the main thread; each button hands its work to task. The set of
     * linked-only buttons and the pause label are chosen once, when the dialog opens.
     */
    void show() {
        var content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels for the padding.
        var padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        var text = new TextView(activity);
        text.setTextColor(0xFFF6F2EF);
        text.setTextSize(18);
        text.setText(status()
            + "\n\nportal.example/mitglieder/\nMAC-Adressen sind optionale Gerätenamen, kein Kontozugang.\n\n");
        content.addView(text);
        var scroll = new ScrollView(activity);
        scroll.addView(content);
        var dialog = new AlertDialog.Builder(activity).setTitle("Mein ZapFaster").setView(scroll)
            .setNegativeButton("Schließen", null).create();
        var code = new TextView(activity);
        code.setTextColor(0xFFF6F2EF);
        code.setTextSize(26);
        code.setTypeface(android.graphics.Typeface.MONOSPACE);
        code.setVisibility(View.GONE);
        content.addView(code);
        var qr = new ImageView(activity);
        qr.setVisibility(View.GONE);
        qr.setContentDescription("QR-Code zum Verbinden dieses Geräts");
        qr.setBackgroundColor(0xFFFFFFFF);
        int size = (int) (220 * activity.getResources().getDisplayMetrics().density);
        int maxSize = activity.getResources().getDisplayMetrics().widthPixels - padding * 2;
        // 220 dp, but never wider than the screen minus padding and never below 1; for example, at
        // density 2 with a 400 px screen and 40 px padding, 440 is cut to 320.
        int qrSize = Math.max(1, Math.min(size, maxSize));
        var qrLayout = new LinearLayout.LayoutParams(qrSize, qrSize);
        qrLayout.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(qr, qrLayout);
        var qrText = new TextView(activity);
        qrText.setTextColor(0xFFF6F2EF);
        qrText.setTextSize(16);
        qrText.setText(
            "Mit dem Handy scannen. Der Gerätecode wird im Mitgliederbereich vorausgefüllt. " +
                "Dort anmelden, Gerät prüfen und bestätigen. Der Code gilt zehn Minuten. " +
                "Du kannst ihn auch von Hand eingeben."
        );
        qrText.setVisibility(View.GONE);
        content.addView(qrText);
        // Its label is refreshed by the ticker, so one button serves as "pair" before linking and
        // "sync now" after.
        var pair = addButton(content, connected() ? "Jetzt abgleichen" : "Gerät verbinden",
            () -> task(() -> { if (connected()) sync(); else startPair(); }));
        // Refreshes status, button label and pairing code/QR once per second while the dialog is open.
        var ticker = new Runnable() {
            // Remembers the last code drawn, so the QR image is rebuilt only when the code
            // changes.
            private String shown = "";
            private String shownStatus = "";
            @Override public void run() {
                if (closed || !dialog.isShowing()) return;
                // A code is shown only while unlinked and before its expiry.
                var active = !connected() && pairingExpiresAt > System.currentTimeMillis() ? pairingCode : "";
                if (!status().equals(shownStatus)) {
                    shownStatus = status();
                    text.setText(shownStatus + "\n\nportal.example/mitglieder/\nMAC-Adressen sind optionale Gerätenamen, kein Kontozugang.");
                }
                pair.setText(connected() ? "Jetzt abgleichen" : "Gerät verbinden");
                if (!active.equals(shown)) {
                    shown = active;
                    qr.setImageDrawable(null);
                    code.setVisibility(active.isEmpty() ? View.GONE : View.VISIBLE);
                    qrText.setVisibility(active.isEmpty() ? View.GONE : View.VISIBLE);
                    qr.setVisibility(View.GONE);
                    code.setText(active);
                    if (!active.isEmpty()) {
                        try {
                            var matrix = MemberPairingLink.matrix(active, qrSize);
                            var bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
                            var pixels = new int[matrix.getWidth() * matrix.getHeight()];
                            for (var y = 0; y < matrix.getHeight(); y++) {
                                for (var x = 0; x < matrix.getWidth(); x++) {
                                    // Set modules become black pixels and clear ones white, one
                                    // pixel for each matrix cell.
                                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                                }
                            }
                            bitmap.setPixels(pixels, 0, matrix.getWidth(), 0, 0, matrix.getWidth(), matrix.getHeight());
                            qr.setImageBitmap(bitmap);
                            qr.setVisibility(View.VISIBLE);
                        } catch (Exception ignored) {
                            qrText.setText("QR-Code nicht verfügbar. Öffne portal.example/mitglieder/ und gib den Gerätecode oben ein.");
                        }
                    }
                }
                // Re-posts itself every second; the dismiss listener or the closed and showing
                // check at the top ends the loop.
                main.postDelayed(this, 1_000);
            }
        };
        dialog.setOnDismissListener(dismissed -> main.removeCallbacks(ticker));
        addButton(content, "Konto verwalten / löschen", () -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/mitglieder/#konto-loeschen")));
            } catch (ActivityNotFoundException ignored) {
                text.setText("Öffne auf deinem Handy oder PC:\nportal.example/mitglieder/#konto-loeschen\nDort kannst du dein Konto nach Passwortbestätigung löschen.");
            }
        });
        if (connected()) {
            // Pausing switches sync off and persists on the executor; enabling first asks for
            // consent.
            addButton(content, enabled ? "Synchronisierung pausieren" : "Synchronisierung aktivieren", () -> {
                if (enabled) {
                    task(() -> { enabled = false; persist(); message = "Synchronisierung pausiert."; });
                    dialog.dismiss();
                } else new AlertDialog.Builder(activity).setTitle("Verschlüsselten Abgleich aktivieren?")
                    .setMessage("Deine Playlist-Zugänge, Favoriten und Wiedergabepositionen werden vor dem Upload verschlüsselt. Verbundene Geräte können sie lesen. VPN-Schlüssel und Diagnosedaten werden nicht übertragen. Quellen aus dem Konto werden nur nach deiner Auswahl importiert.\n\nGleichzeitige Änderungen werden als Konflikt angezeigt. Die lokale App bleibt ohne Abgleich nutzbar.")
                    .setNegativeButton("Abbrechen", null).setPositiveButton("Aktivieren", (ignored, choice) -> {
                        // Enables and persists, downloads, binds matching local sources without
                        // uploading them again, syncs, then posts initialUpload; if a step throws,
                        // task reports it, enabled stays stored as true and initialUpload is not
                        // posted.
                        task(() -> {
                            enabled = true;
                            persist();
                            pull();
                            publishSources(false);
                            sync();
                            main.post(initialUpload);
                        });
                        dialog.dismiss();
                    }).show();
            });
            // Downloads first, then offers only live schema-1 cloud sources with mode m3u or
            // xtream; names fall back to a default, and the chosen index selects from the same
            // captured list.
            addButton(content, "Quelle aus meinem Konto übernehmen", () -> task(() -> {
                pull();
                var available = new ArrayList<JSONObject>();
                for (var row : rows.values()) {
                    if (!row.optString("type").equals("source") || row.optBoolean("deleted")) continue;
                    var value = row.getJSONObject("value");
                    if (value.optInt("schema") != 1) continue;
                    if (!Arrays.asList("m3u", "xtream").contains(value.optString("mode"))) continue;
                    available.add(value);
                }
                var names = new String[available.size()];
                for (var index = 0; index < names.length; index++) names[index] = available.get(index).optString("name", "Meine Quelle");
                main.post(() -> {
                    if (names.length == 0) {
                        text.setText("Noch keine Quelle im Konto. Im Portal hinzufügen oder auf einem anderen Gerät freigeben.");
                        return;
                    }
                    new AlertDialog.Builder(activity).setTitle("Quelle bewusst übernehmen").setItems(names, (ignored, choice) -> {
                        try {
                            var imported = profiles.memberImport(available.get(choice));
                            importSource.accept(imported);
                            dialog.dismiss();
                        } catch (Exception ignoredError) {
                            text.setText("Quelle konnte nicht übernommen werden.");
                        }
                    }).setNegativeButton("Abbrechen", null).show();
                });
            }));
            addButton(content, "Lokale Quellen verschlüsselt freigeben", () -> task(() -> {
                if (!enabled) { message = "Bitte zuerst Synchronisierung aktivieren."; return; }
                pull();
                // relink true uploads matched sources again too, under their cloud sourceId.
                publishSources(true);
                message = "Quellen verschlüsselt freigegeben.";
                main.post(() -> text.setText(message));
            }));
            // Reads the conflicts on the executor and shows them on the main thread; the captured
            // ids and names keep the choice index aligned.
            addButton(content, "Konflikte prüfen", () -> task(() -> {
                var ids = new ArrayList<String>();
                conflicts.keys().forEachRemaining(ids::add);
                var names = new String[ids.size()];
                for (var index = 0; index < names.length; index++) {
                    names[index] = conflicts.getJSONObject(ids.get(index)).getJSONObject("value").optString("name", "Eintrag");
                }
                main.post(() -> {
                    if (names.length == 0) { text.setText("Keine offenen Konflikte."); return; }
                    new AlertDialog.Builder(activity).setTitle("Gleichzeitige Änderungen").setItems(names, (ignored, choice) ->
                        new AlertDialog.Builder(activity).setTitle(names[choice]).setMessage("Welche Version soll künftig verwendet werden? Laufende Wiedergabe wird nicht automatisch verändert.")
                            .setNegativeButton("Cloud behalten", (ignored2, action) -> task(() -> {
                                // Drops the local intent; rows already hold any server record that
                                // came with the 409.
                                conflicts.remove(ids.get(choice));
                                deferred.remove(ids.get(choice));
                                persist();
                                message = "Cloud-Version beibehalten.";
                            }))
                            .setPositiveButton("Lokale Version übernehmen", (ignored2, action) -> task(() -> {
                                // queue drops changes while sync is off, so the conflict stays until it is on.
                                if (!enabled) { message = "Bitte zuerst Synchronisierung aktivieren."; return; }
                                // With the conflict and deferred entries removed, queue builds a
                                // fresh request based on the revision stored from the 409 reply,
                                // or "0" when none came, and flush sends it at once.
                                var id = ids.get(choice);
                                var conflict = conflicts.getJSONObject(id);
                                conflicts.remove(id);
                                deferred.remove(id);
                                queue(id, conflict.getString("type"), conflict.getJSONObject("value"), conflict.optBoolean("deleted"));
                                flush();
                            })).show()
                    ).setNegativeButton("Schließen", null).show();
                });
            }));
            addButton(content, "Dieses Gerät trennen", () -> new AlertDialog.Builder(activity)
                .setTitle("Gerät trennen?").setMessage("Die gespeicherten lokalen Playlists bleiben erhalten. Ausstehende Sync-Änderungen werden auf diesem Gerät verworfen.")
                .setNegativeButton("Abbrechen", null).setPositiveButton("Trennen", (ignored, choice) -> {
                    // Unlinking runs on the executor; the dialog closes right away, before the
                    // logout finishes.
                    task(this::unlink);
                    dialog.dismiss();
                }).show());
        }
        dialog.show();
        pair.requestFocus();
        ticker.run();
    }

    /**
     * Appends a button that runs the action on the main thread when clicked.
     */
    private Button addButton(LinearLayout parent, String label, Runnable action) {
        var button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(ignored -> action.run());
        parent.addView(button);
        return button;
    }

    /**
     * Marks the object closed so task and tick stop, and shuts the executor down without waiting
     * for work already queued.
     */
    @Override public void close() {
        closed = true;
        visible = false;
        work.shutdown();
    }
}
