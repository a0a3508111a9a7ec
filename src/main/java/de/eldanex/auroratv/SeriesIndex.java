/*
 * Builds a derived series index in SQLite from the SERIES entries in the store's encrypted search
 * blocks, running the work on one background worker thread. A build starts lazily from observe,
 * await or retry, and progress goes out as immutable State snapshots to registered listeners,
 * throttled unless a notification is forced. Each build either resumes from the checkpoint row in
 * series_progress or clears the tables and starts over. It then walks the search blocks in
 * batches, each batch in one transaction that also advances the checkpoint. When the processed
 * count reaches the expected total it writes version 2 to series_meta, which later builds take as
 * already finished.
 */
package de.eldanex.auroratv;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;

final class SeriesIndex {
    private final ChannelStore store;
    private final SQLiteDatabase db;
    /**
     * A single-thread executor runs the build and the finalizer queued by close one after the
     * other, so the finalizer starts only once a cancelled build task has returned.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(TvMazeRepository.background("Aurora-series-builder"));
    /**
     * Copy-on-write lets publish iterate on the worker while observe, await and subscriptions add
     * or remove listeners from other threads.
     */
    private final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
    /**
     * Guards the check-and-submit in start and the shutdown sequence in close, so a task cannot be
     * submitted after closing.
     */
    private final Object lock = new Object();
    private volatile boolean closed;
    /**
     * Replaced as a whole object, never mutated, so a reader on any thread sees one consistent set
     * of counters.
     */
    private volatile State state;
    private Future<?> task;
    /**
     * Only read and written in publish, which runs on the worker thread.
     */
    private long lastNotification;

    SeriesIndex(ChannelStore store, SQLiteDatabase db) {
        this.store = store;
        this.db = db;
        // Before any build has run, the snapshot carries only the current SERIES count as total.
        this.state = new State(0, store.countKind("SERIES"), false, false, "");
    }

    State state() { return state; }

    /**
     * Starts a build if none has been submitted yet. Cancelling the returned subscription only
     * removes the listener and leaves the build running.
     */
    Subscription observe(Runnable listener) {
        listeners.add(listener);
        start(false);
        return () -> listeners.remove(listener);
    }

    /**
     * Resubmits only when the previous build has finished without reaching the complete state;
     * otherwise it returns the existing task.
     */
    void retry() { start(true); }

    private Future<?> start(boolean retry) {
        synchronized (lock) {
            if (closed) throw new IllegalStateException("Katalog ist geschlossen.");
            Future<?> running = task;
            // A build is submitted at most once per instance unless retry asks again. After a
            // failure the finished task stays stored, so start(false) keeps returning that failed
            // future; only retry replaces it.
            if (running == null || (retry && running.isDone() && !state.complete)) {
                task = worker.submit(() -> {
                    try {
                        build();
                        return null;
                    } catch (Exception error) {
                        // Keeps the last counters, records the exception's simple class name and
                        // forces a notification. The rethrow makes the failure reach callers
                        // through Future.get.
                        publish(new State(state.processed, state.total, state.initialized,
                                false, error.getClass().getSimpleName()), true);
                        throw error;
                    }
                });
            }
            return task;
        }
    }

    /**
     * Blocks the calling thread until the build ends and reports processed/total to progress on
     * each notification. observerLock serialises the initial report on the calling thread with
     * later reports from the worker.
     */
    void await(ChannelStore.SeriesProgress progress) throws Exception {
        Object observerLock = new Object();
        Runnable observer = () -> {
            synchronized (observerLock) {
                State snapshot = state;
                if (progress != null) progress.update(snapshot.processed, snapshot.total);
            }
        };
        if (progress != null) listeners.add(observer);
        try {
            Future<?> running = start(false);
            // Reports the current counters at once, since the next publish may be throttled or may
            // never come for an index that is already complete.
            observer.run();
            running.get();
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            // Build exceptions are rethrown unwrapped; a non-Exception throwable is replaced by a
            // generic IOException.
            if (cause instanceof Exception) throw (Exception) cause;
            throw new IOException("Serienindex fehlgeschlagen.");
        } finally {
            listeners.remove(observer);
        }
    }

    private void publish(State next, boolean force) {
        state = next;
        long now = System.nanoTime();
        // Unforced updates within 300 ms (300,000,000 ns) of the last notification only replace
        // state silently. With batches a few milliseconds apart, most batches therefore notify no
        // one, but readers of state() still see the latest counters.
        if (!force && now - lastNotification < 300_000_000L) return;
        lastNotification = now;
        for (Runnable listener : listeners) {
            // A failing listener is skipped so the others and the build itself keep going.
            try { listener.run(); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Cooperative cancellation point: close sets closed and interrupts the worker, and the build
     * stops at the next check.
     */
    private void check() throws InterruptedIOException {
        if (closed || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Serienaufbau pausiert.");
        }
    }

    private boolean tableExists(String name) {
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master " +
                "WHERE type='table' AND name=?", new String[]{name}) > 0;
    }

    /**
     * series holds one encrypted payload per series id. series_episodes holds one row per entry
     * position. series_totals and series_groups keep episode counts and the smallest position, and
     * series_progress is the resume checkpoint keyed by version 3. Every statement uses IF NOT
     * EXISTS, so calling this repeatedly is harmless.
     */
    static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS series_meta(version INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS series" +
                "(id TEXT PRIMARY KEY,payload BLOB NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS series_episodes" +
                "(pos INTEGER PRIMARY KEY,series_id TEXT NOT NULL,season INTEGER," +
                "episode INTEGER,group_hash TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS series_order " +
                "ON series_episodes(series_id,season,episode,pos)");
        db.execSQL("CREATE TABLE IF NOT EXISTS series_totals" +
                "(series_id TEXT PRIMARY KEY,episode_count INTEGER NOT NULL," +
                "first_pos INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS series_groups" +
                "(series_id TEXT NOT NULL,group_hash TEXT NOT NULL," +
                "episode_count INTEGER NOT NULL,first_pos INTEGER NOT NULL," +
                "PRIMARY KEY(series_id,group_hash))");
        db.execSQL("CREATE INDEX IF NOT EXISTS series_total_order " +
                "ON series_totals(first_pos)");
        db.execSQL("CREATE INDEX IF NOT EXISTS series_group_order " +
                "ON series_groups(group_hash,first_pos)");
        db.execSQL("CREATE TABLE IF NOT EXISTS series_progress" +
                "(version INTEGER PRIMARY KEY,block_id INTEGER NOT NULL," +
                "row_offset INTEGER NOT NULL,processed INTEGER NOT NULL,total INTEGER NOT NULL)");
    }

    private void build() throws Exception {
        check();
        int total = store.countKind("SERIES");
        boolean hasTables = tableExists("series") && tableExists("series_episodes")
                && tableExists("series_totals") && tableExists("series_groups");
        // A version-2 marker means a previous build finished, so only the complete state is
        // published.
        if (hasTables && tableExists("series_meta") && DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM series_meta WHERE version=2", null) > 0) {
            publish(new State(total, total, true, true, ""), true);
            return;
        }
        // Resuming needs both the data tables and a version-3 checkpoint row; otherwise everything
        // is rebuilt from scratch.
        boolean resume = hasTables && tableExists("series_progress")
                && DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM series_progress WHERE version=3", null) > 0;
        int blockId;
        int row;
        int processed;
        db.beginTransaction();
        try {
            createTables(db);
            if (resume) {
                try (Cursor progress = db.rawQuery("SELECT block_id,row_offset,processed,total " +
                        "FROM series_progress WHERE version=3", null)) {
                    progress.moveToFirst();
                    blockId = progress.getInt(0);
                    row = progress.getInt(1);
                    processed = progress.getInt(2);
                    // If the SERIES count differs from the one recorded at checkpoint time, the
                    // saved offsets no longer match the catalog, so the build aborts and this
                    // transaction is rolled back.
                    if (progress.getInt(3) != total) {
                        throw new IOException("Katalog wurde während des Serienaufbaus geändert.");
                    }
                }
            } else {
                // A fresh build clears all derived tables and seeds the checkpoint at block 0,
                // offset 0, processed 0 with the current total.
                db.execSQL("DELETE FROM series");
                db.execSQL("DELETE FROM series_episodes");
                db.execSQL("DELETE FROM series_totals");
                db.execSQL("DELETE FROM series_groups");
                db.execSQL("DELETE FROM series_meta");
                db.execSQL("DELETE FROM series_progress");
                db.execSQL("INSERT INTO series_progress VALUES(3,0,0,0,?)", new Object[]{total});
                blockId = 0;
                row = 0;
                processed = 0;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        publish(new State(processed, total, true, false, ""), true);
        // Ids already written in an earlier, interrupted run are preloaded so their payloads are
        // not inserted again.
        Set<String> storedIds = new HashSet<>();
        try (Cursor rows = db.rawQuery("SELECT id FROM series", null)) {
            while (rows.moveToNext()) storedIds.add(rows.getString(0));
        }
        // Caches the hash of each identity key for this run so it is computed once per series.
        Map<String, String> ids = new HashMap<>();
        // The first batch of a fresh build is only 32 rows so that first results appear quickly;
        // later batches take 256.
        boolean empty = processed == 0;
        boolean wasPublic = processed > 0;
        SQLiteStatement seriesInsert = db.compileStatement("INSERT OR IGNORE INTO series(id,payload) VALUES(?,?)");
        try (SQLiteStatement episodeInsert = db.compileStatement("INSERT OR IGNORE INTO series_episodes" +
                "(pos,series_id,season,episode,group_hash) VALUES(?,?,?,?,?)")) {
            while (processed < total) {
                check();
                JSONArray array = null;
                int currentId = -1;
                // Picks the lowest block at or after blockId that has mask bit 4 set and still
                // contains a SERIES entry not yet in series_episodes. A block id covers 256
                // positions: block 3 spans 768 to 1023. When no block qualifies, the outer loop
                // ends.
                try (Cursor block = db.rawQuery("SELECT b.id,b.payload FROM search_blocks b " +
                        "WHERE b.id>=? AND (b.mask & 4)!=0 AND EXISTS(SELECT 1 FROM entries e " +
                        "WHERE e.pos>=b.id*256 AND e.pos<(b.id+1)*256 AND e.kind='SERIES' " +
                        "AND NOT EXISTS(SELECT 1 FROM series_episodes se WHERE se.pos=e.pos)) " +
                        "ORDER BY b.id LIMIT 1", new String[]{Integer.toString(blockId)})) {
                    if (block.moveToFirst()) {
                        currentId = block.getInt(0);
                        array = new JSONArray(store.decryptIndex(block.getBlob(1), "search:" + currentId));
                        // A saved offset applies only to the block it was recorded for; if the
                        // query skipped ahead, reading restarts at row 0.
                        if (currentId != blockId) row = 0;
                    }
                }
                if (array == null) {
                    break;
                }
                // Positions of this block that are already indexed are skipped below without
                // counting, because the saved processed count already includes them.
                Set<Integer> existing = new HashSet<>();
                try (Cursor rows = db.rawQuery("SELECT pos FROM series_episodes " +
                        "WHERE pos>=? AND pos<?", new String[]{
                        Integer.toString(currentId * 256), Integer.toString((currentId + 1) * 256)
                })) {
                    while (rows.moveToNext()) existing.add(rows.getInt(0));
                }
                while (row < array.length()) {
                    check();
                    // Example: a fresh build at row 0 of a 300-row block gives batchEnd 32, then
                    // 288, then 300.
                    int batchEnd = Math.min(array.length(), row + (empty ? 32 : 256));
                    Map<String, Delta> seriesDeltas = new HashMap<>();
                    Map<String, Delta> groupDeltas = new HashMap<>();
                    db.beginTransaction();
                    try {
                        for (int position = row; position < batchEnd; position++) {
                            check();
                            JSONArray item = array.getJSONArray(position);
                            // Each item holds the position at index 0, the identity string at 1,
                            // the kind at 2 and the group hash at 3.
                            if (!"SERIES".equals(item.getString(2))) continue;
                            int pos = item.getInt(0);
                            if (existing.contains(pos)) continue;
                            String group = item.getString(3);
                            SeriesIdentity identity = new SeriesIdentity(item.getString(1));
                            String key = identity.key();
                            String id = ids.get(key);
                            if (id == null) {
                                // The id is the hash of the identity key, so every episode with
                                // the same key shares one series id.
                                id = ChannelStore.sha256Hex(key);
                                ids.put(key, id);
                            }
                            // storedIds holds every series id already stored, so each series payload
                            // is encrypted and inserted once.
                            if (storedIds.add(id)) {
                                String payloadJson;
                                // The payload comes from the full entry, decrypted with the
                                // context "entry:" plus payload_pos, falling back to pos when
                                // payload_pos is null. It stores title, original, the entry's
                                // field 3 and field 0, and is encrypted under "series:" plus the
                                // id.
                                try (Cursor source = db.rawQuery("SELECT payload,COALESCE(payload_pos,pos) " +
                                        "FROM entries WHERE pos=?", new String[]{Integer.toString(pos)})) {
                                    if (!source.moveToFirst()) throw new IOException("Serienfolge fehlt.");
                                    JSONArray sourceItem = new JSONArray(store.decryptIndex(
                                            source.getBlob(0), "entry:" + source.getInt(1)));
                                    SeriesIdentity sourceIdentity = new SeriesIdentity(sourceItem.getString(1));
                                    payloadJson = new JSONArray()
                                            .put(sourceIdentity.title).put(sourceIdentity.original)
                                            .put(sourceItem.getString(3)).put(sourceItem.getString(0))
                                            .toString();
                                }
                                seriesInsert.bindString(1, id);
                                seriesInsert.bindBlob(2, store.encryptIndex(payloadJson, "series:" + id));
                                seriesInsert.executeInsert();
                            }
                            episodeInsert.bindLong(1, pos);
                            episodeInsert.bindString(2, id);
                            episodeInsert.bindLong(3, identity.season);
                            episodeInsert.bindLong(4, identity.episode);
                            episodeInsert.bindString(5, group);
                            // executeInsert returns -1 when INSERT OR IGNORE skipped an existing
                            // position, so only newly inserted episodes feed the counters.
                            if (episodeInsert.executeInsert() != -1) {
                                seriesDeltas.computeIfAbsent(id,
                                        seriesId -> new Delta(seriesId, "", pos)).add(pos);
                                // The group key joins id and group with '/'. idFor takes back the
                                // part before the first '/' as the series id.
                                groupDeltas.computeIfAbsent(id + "/" + group,
                                        groupKey -> new Delta(idFor(groupKey), group, pos)).add(pos);
                            }
                            processed++;
                        }
                        // Totals and groups are incremented by this batch's newly inserted episodes.
                        for (Delta delta : seriesDeltas.values()) {
                            // Insert-or-ignore creates a zero row if needed, then the update adds
                            // the batch count and lowers first_pos. Example: an existing row with
                            // count 5 and first 900 plus a delta of 2 from position 770 becomes
                            // count 7, first 770.
                            db.execSQL("INSERT OR IGNORE INTO series_totals VALUES(?,0,?)",
                                    new Object[]{delta.id, delta.first});
                            db.execSQL("UPDATE series_totals SET episode_count=episode_count+?," +
                                    "first_pos=MIN(first_pos,?) WHERE series_id=?",
                                    new Object[]{delta.count, delta.first, delta.id});
                        }
                        for (Delta delta : groupDeltas.values()) {
                            db.execSQL("INSERT OR IGNORE INTO series_groups VALUES(?,?,0,?)",
                                    new Object[]{delta.id, delta.group, delta.first});
                            db.execSQL("UPDATE series_groups SET episode_count=episode_count+?," +
                                    "first_pos=MIN(first_pos,?) WHERE series_id=? AND group_hash=?",
                                    new Object[]{delta.count, delta.first, delta.id, delta.group});
                        }
                        // When the batch ends the block, the checkpoint moves to the next block at
                        // offset 0. Because it is written in the same transaction as the rows, a
                        // restart resumes right after the last committed batch.
                        int nextBlock = currentId;
                        int nextOffset = batchEnd;
                        if (batchEnd == array.length()) {
                            nextBlock = currentId + 1;
                            nextOffset = 0;
                        }
                        db.execSQL("UPDATE series_progress SET block_id=?,row_offset=?," +
                                "processed=? WHERE version=3", new Object[]{
                                nextBlock, nextOffset, processed});
                        // Checking again before commit makes a close during the batch roll back
                        // its rows and its checkpoint together.
                        check();
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    // The first batch that makes any progress visible is pushed to listeners
                    // without throttling.
                    boolean firstResult = !wasPublic && processed > 0;
                    publish(new State(processed, total, true, false, ""), firstResult);
                    wasPublic |= processed > 0;
                    row = batchEnd;
                    empty = false;
                    // The short pause between batches gives other database users a turn; an
                    // interrupt here ends the build with InterruptedException.
                    Thread.sleep(2);
                }
                blockId = currentId + 1;
                row = 0;
            }
        } finally {
            seriesInsert.close();
        }
        check();
        // Running out of qualifying blocks before processed reaches total fails the build instead
        // of marking it complete.
        if (processed != total) throw new IOException("Serien-Suchindex ist unvollständig.");
        db.beginTransaction();
        try {
            // The marker is written in its own transaction, after the final check.
            db.execSQL("DELETE FROM series_meta");
            db.execSQL("INSERT INTO series_meta VALUES(2)");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        publish(new State(processed, total, true, true, ""), true);
    }

    /**
     * Returns the part of a group key before its first '/'.
     */
    private static String idFor(String key) {
        return key.substring(0, key.indexOf('/'));
    }

    /**
     * Marks the index closed, so start throws and the next check stops the build, drops all
     * listeners and interrupts any running task. The finalizer is queued on the same worker, so it
     * runs after the build stops, and shutdown still lets it run while rejecting new work. The
     * returned future completes with the finalizer's result or its error.
     */
    CompletableFuture<Void> close(Runnable finalizer) {
        synchronized (lock) {
            closed = true;
            listeners.clear();
            Future<?> running = task;
            if (running != null) running.cancel(true);
            CompletableFuture<Void> completed = new CompletableFuture<>();
            worker.execute(() -> {
                try {
                    finalizer.run();
                    completed.complete(null);
                } catch (Throwable error) {
                    completed.completeExceptionally(error);
                }
            });
            worker.shutdown();
            return completed;
        }
    }

    interface Subscription { void cancel(); }

    /**
     * Immutable progress snapshot. initialized becomes true once a build has prepared its tables,
     * complete only after the finish marker is present, and error is empty or an exception's
     * simple class name.
     */
    static final class State {
        final int processed;
        final int total;
        final boolean initialized;
        final boolean complete;
        final String error;

        State(int processed, int total, boolean initialized, boolean complete, String error) {
            this.processed = processed;
            this.total = total;
            this.initialized = initialized;
            this.complete = complete;
            this.error = error;
        }
    }

    /**
     * Collects, within one batch, how many episodes were inserted for a series or group and their
     * smallest position. count starts at 0 and first at the seeding pos, so the first add(pos)
     * leaves count 1 with first unchanged.
     */
    private static final class Delta {
        final String id;
        final String group;
        int count;
        int first;

        Delta(String id, String group, int pos) {
            this.id = id;
            this.group = group;
            this.first = pos;
        }

        void add(int pos) {
            count++;
            first = Math.min(first, pos);
        }
    }
}
