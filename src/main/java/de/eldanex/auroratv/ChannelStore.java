package de.eldanex.auroratv;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The encrypted catalogue of one profile: one SQLite database with its own AES-256 key. Every
 * entry, search block, group name and series payload is sealed with AES-GCM under associated data
 * that names its row, so rows cannot be swapped. The description (database name and key) is what
 * the profile keeps to open it again.
 */
final class ChannelStore implements Playlist.Sink {
    /** Positions per search block: block b holds b*256 to b*256+255. */
    private static final int BLOCK = 256;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** The type SeriesIndex.await reports to. */
    interface SeriesProgress { void update(int processed, int total); }

    private final String name;
    private final byte[] secret;
    private final SecretKeySpec key;
    private final SQLiteDatabase db;
    private volatile SeriesIndex index;
    private boolean closed;

    // Import state. add() and finish() run on one thread, because the transaction belongs to it.
    private boolean writing;
    private int count, groupCount, blockId;
    private int blockMask;
    private JSONArray block = new JSONArray();
    private final Set<String> seenGroups = new HashSet<>();
    private final EntryFingerprint encoder = new EntryFingerprint();
    private SQLiteStatement entryInsert;

    private ChannelStore(String name, byte[] secret, SQLiteDatabase db) {
        this.name = name;
        this.secret = secret;
        this.key = new SecretKeySpec(secret, "AES");
        this.db = db;
    }

    /** A new, empty catalogue with a fresh database name and a fresh random key. */
    static ChannelStore create(Context context) {
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        String name = "catalogue-" + UUID.randomUUID() + ".db";
        SQLiteDatabase db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS entries(pos INTEGER PRIMARY KEY," +
                "kind TEXT NOT NULL,payload BLOB NOT NULL,payload_pos INTEGER)");
        db.execSQL("CREATE INDEX IF NOT EXISTS entries_kind ON entries(kind,pos)");
        db.execSQL("CREATE TABLE IF NOT EXISTS search_blocks(id INTEGER PRIMARY KEY," +
                "payload BLOB NOT NULL,mask INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS catalogue_groups(pos INTEGER PRIMARY KEY," +
                "kind TEXT NOT NULL,payload BLOB NOT NULL)");
        SeriesIndex.createTables(db);
        return new ChannelStore(name, secret, db);
    }

    /** Opens the catalogue a profile keeps as its description. */
    static ChannelStore open(Context context, String description) throws Exception {
        JSONObject value = new JSONObject(description);
        String name = value.getString("db");
        File file = context.getDatabasePath(name);
        if (!file.exists()) throw new IOException("Senderliste nicht gefunden. Bitte Playlist neu laden.");
        byte[] secret = Base64.decode(value.getString("key"), Base64.NO_WRAP);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ChannelStore store = new ChannelStore(name, secret, db);
        store.index = new SeriesIndex(store, db);
        return store;
    }

    /** Removes a catalogue's database; "" (no catalogue) is ignored. */
    static void delete(Context context, String description) throws JSONException {
        if (description == null || description.isEmpty()) return;
        context.deleteDatabase(new JSONObject(description).getString("db"));
    }

    String name() { return name; }

    /** JSON with the database name and the key (Base64); kept encrypted by ProfileStore. */
    String description() {
        try {
            return new JSONObject().put("db", name)
                    .put("key", Base64.encodeToString(secret, Base64.NO_WRAP)).toString();
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Stores one channel after the previous one; the first call opens the import transaction. */
    @Override public void add(Channel channel) throws IOException {
        if (index != null) throw new IllegalStateException("Katalog ist bereits abgeschlossen.");
        try {
            if (!writing) {
                db.beginTransaction();
                writing = true;
                entryInsert = db.compileStatement("INSERT INTO entries(pos,kind,payload) VALUES(?,?,?)");
            }
            int pos = count;
            if (pos / BLOCK != blockId) flushBlock();
            entryInsert.bindLong(1, pos);
            entryInsert.bindString(2, channel.kind);
            entryInsert.bindBlob(3, encrypt(encoder.canonicalBytes(channel), "entry:" + pos));
            entryInsert.executeInsert();
            String groupHash = sha256Hex(channel.group);
            // Groups are listed per kind in the order they first appear.
            if (seenGroups.add(channel.kind + "\n" + groupHash)) {
                int groupPos = groupCount++;
                db.execSQL("INSERT INTO catalogue_groups(pos,kind,payload) VALUES(?,?,?)", new Object[]{
                        groupPos, channel.kind, encryptIndex(channel.group, "group:" + groupPos)});
            }
            block.put(new JSONArray().put(pos).put(channel.name).put(channel.kind).put(groupHash));
            blockMask |= bit(channel.kind);
            count++;
        } catch (GeneralSecurityException error) {
            throw new IOException("Senderliste konnte nicht gespeichert werden.", error);
        }
    }

    private void flushBlock() throws GeneralSecurityException {
        if (block.length() > 0) {
            db.execSQL("INSERT INTO search_blocks(id,payload,mask) VALUES(?,?,?)", new Object[]{
                    blockId, encryptIndex(block.toString(), "search:" + blockId), blockMask});
        }
        block = new JSONArray();
        blockMask = 0;
        blockId = count / BLOCK;
    }

    /** Commits the import (on the thread that called add) and sets up the series index. */
    void finish() throws IOException {
        if (index != null) return;
        try {
            if (!writing) {
                db.beginTransaction();
                writing = true;
            }
            flushBlock();
            db.setTransactionSuccessful();
        } catch (GeneralSecurityException error) {
            throw new IOException("Senderliste konnte nicht gespeichert werden.", error);
        } finally {
            if (writing) db.endTransaction();
            writing = false;
            if (entryInsert != null) entryInsert.close();
            entryInsert = null;
        }
        seenGroups.clear();
        index = new SeriesIndex(this, db);
    }

    /**
     * Closes the series index (stopping its build) and then the database. An unfinished import is
     * rolled back; call it on the importing thread in that case.
     */
    void close() {
        if (closed) return;
        closed = true;
        SeriesIndex current = index;
        if (current == null) {
            try {
                if (writing) {
                    writing = false;
                    if (entryInsert != null) entryInsert.close();
                    db.endTransaction();
                }
            } finally {
                db.close();
            }
            return;
        }
        current.close(db::close).join();
    }

    /** Waits until the series index is complete, reporting processed and total episodes. */
    void awaitSeries(SeriesProgress progress) throws Exception { index().await(progress); }

    SeriesIndex.Subscription observeSeries(Runnable listener) { return index().observe(listener); }

    void retrySeries() { index().retry(); }

    SeriesIndex.State seriesState() { return index().state(); }

    private SeriesIndex index() {
        SeriesIndex current = index;
        if (current == null) throw new IllegalStateException("Katalog ist noch nicht abgeschlossen.");
        return current;
    }

    int countKind(String kind) {
        return (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM entries WHERE kind=?",
                new String[]{kind});
    }

    /** Provider groups of one kind in playlist order. */
    List<String> groups(String kind) {
        List<String> groups = new ArrayList<>();
        try (Cursor rows = db.rawQuery("SELECT pos,payload FROM catalogue_groups WHERE kind=? ORDER BY pos",
                new String[]{kind})) {
            while (rows.moveToNext()) groups.add(decryptIndex(rows.getBlob(1), "group:" + rows.getInt(0)));
        } catch (GeneralSecurityException error) {
            throw unreadable(error);
        }
        return groups;
    }

    /** Channels of one kind and group ("Alle" = every group) in playlist order, without excluded ids. */
    List<Channel> select(String kind, String group, Set<String> excluded) {
        return rows(kind, group, excluded, null);
    }

    /** Like select, narrowed to names that contain the query (case and accents ignored). */
    List<Channel> search(String kind, String group, Set<String> excluded, String query) {
        return rows(kind, group, excluded, SeriesIdentity.normalize(query));
    }

    /**
     * Reads the search blocks that hold this kind, picks the matching positions from them and
     * decrypts only those entries.
     */
    private List<Channel> rows(String kind, String group, Set<String> excluded, String needle) {
        String groupHash = group.equals("Alle") ? null : sha256Hex(group);
        List<Channel> result = new ArrayList<>();
        try (Cursor blocks = db.rawQuery("SELECT id,payload FROM search_blocks WHERE (mask & ?)!=0 ORDER BY id",
                new String[]{Integer.toString(bit(kind))})) {
            while (blocks.moveToNext()) {
                int id = blocks.getInt(0);
                JSONArray items = new JSONArray(decryptIndex(blocks.getBlob(1), "search:" + id));
                Set<Integer> wanted = new HashSet<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONArray item = items.getJSONArray(i);
                    if (!kind.equals(item.getString(2))) continue;
                    if (groupHash != null && !groupHash.equals(item.getString(3))) continue;
                    if (needle != null && !SeriesIdentity.normalize(item.getString(1)).contains(needle)) continue;
                    wanted.add(item.getInt(0));
                }
                if (wanted.isEmpty()) continue;
                try (Cursor entries = db.rawQuery("SELECT pos,payload,COALESCE(payload_pos,pos) FROM entries " +
                        "WHERE pos>=? AND pos<? ORDER BY pos", new String[]{
                        Integer.toString(id * BLOCK), Integer.toString((id + 1) * BLOCK)})) {
                    while (entries.moveToNext()) {
                        if (!wanted.contains(entries.getInt(0))) continue;
                        Channel channel = entry(entries.getBlob(1), entries.getInt(2));
                        if (excluded.isEmpty() || !excluded.contains(sha256Hex(channel.key()))) result.add(channel);
                    }
                }
            }
        } catch (GeneralSecurityException | JSONException error) {
            throw unreadable(error);
        }
        return result;
    }

    /** Live channels of an own list, in the order of its ids; the first catalogue row per id counts. */
    List<Channel> customLive(Collection<String> ids) {
        Set<String> wanted = new HashSet<>(ids);
        Map<String, Channel> found = new HashMap<>();
        try (Cursor rows = db.rawQuery("SELECT payload,COALESCE(payload_pos,pos) FROM entries " +
                "WHERE kind='LIVE' ORDER BY pos", null)) {
            while (found.size() < wanted.size() && rows.moveToNext()) {
                Channel channel = entry(rows.getBlob(0), rows.getInt(1));
                String id = sha256Hex(channel.key());
                if (wanted.contains(id)) found.putIfAbsent(id, channel);
            }
        } catch (GeneralSecurityException | JSONException error) {
            throw unreadable(error);
        }
        List<Channel> result = new ArrayList<>();
        for (String id : new LinkedHashSet<>(ids)) {
            Channel channel = found.get(id);
            if (channel != null) result.add(channel);
        }
        return result;
    }

    /**
     * Puts rows into the stored channel order: ids named in order come first in that order, the
     * rest follow in their current order; excluded ids are left out.
     */
    List<Channel> arrangeLive(List<Channel> rows, List<String> order, Set<String> excluded) {
        Map<String, Integer> rank = new HashMap<>();
        for (String id : order) rank.putIfAbsent(id, rank.size());
        List<Channel> result = new ArrayList<>();
        List<Integer> ranks = new ArrayList<>();
        for (Channel row : rows) {
            String id = sha256Hex(row.key());
            if (excluded.contains(id)) continue;
            result.add(row);
            ranks.add(rank.getOrDefault(id, Integer.MAX_VALUE));
        }
        Integer[] positions = new Integer[result.size()];
        for (int i = 0; i < positions.length; i++) positions[i] = i;
        // The sort is stable, so equal ranks keep their current order.
        java.util.Arrays.sort(positions, (left, right) -> Integer.compare(ranks.get(left), ranks.get(right)));
        List<Channel> arranged = new ArrayList<>(positions.length);
        for (int position : positions) arranged.add(result.get(position));
        return arranged;
    }

    /** The live rows whose id is one of ids, in their current order. */
    List<Channel> onlyLiveMembers(List<Channel> rows, Set<String> ids) {
        List<Channel> result = new ArrayList<>();
        for (Channel row : rows)
            if (row.kind.equals("LIVE") && ids.contains(sha256Hex(row.key()))) result.add(row);
        return result;
    }

    /** The ids of the live rows, each once, in row order. */
    List<String> liveIdentities(List<Channel> rows) {
        Set<String> ids = new LinkedHashSet<>();
        for (Channel row : rows) if (row.kind.equals("LIVE")) ids.add(sha256Hex(row.key()));
        return new ArrayList<>(ids);
    }

    /**
     * One page of series, ordered by their first playlist position: all of them for "Alle",
     * otherwise those with episodes in the group. A query keeps titles that contain it.
     */
    SeriesSnapshot seriesSnapshot(String group, String query, int offset, int limit) throws Exception {
        // The state is read first, so a page never claims a completeness its rows did not see.
        SeriesIndex.State state = index().state();
        String needle = SeriesIdentity.normalize(query);
        boolean all = group.equals("Alle");
        String sql = all
                ? "SELECT t.series_id,t.episode_count,s.payload FROM series_totals t " +
                "JOIN series s ON s.id=t.series_id ORDER BY t.first_pos"
                : "SELECT g.series_id,g.episode_count,s.payload FROM series_groups g " +
                "JOIN series s ON s.id=g.series_id WHERE g.group_hash=? ORDER BY g.first_pos";
        List<String> arguments = new ArrayList<>();
        if (!all) arguments.add(sha256Hex(group));
        if (needle.isEmpty()) {
            sql += " LIMIT ? OFFSET ?";
            arguments.add(Integer.toString(limit));
            arguments.add(Integer.toString(offset));
        }
        List<Series> rows = new ArrayList<>();
        int skipped = 0;
        try (Cursor cursor = db.rawQuery(sql, arguments.toArray(new String[0]))) {
            while (cursor.moveToNext() && rows.size() < limit) {
                Series series = series(cursor.getString(0), cursor.getInt(1), cursor.getBlob(2));
                if (!needle.isEmpty()) {
                    if (!SeriesIdentity.normalize(series.title).contains(needle)) continue;
                    if (skipped++ < offset) continue;
                }
                rows.add(series);
            }
        }
        return new SeriesSnapshot(rows, state);
    }

    private Series series(String id, int count, byte[] payload) throws Exception {
        JSONArray value = new JSONArray(decryptIndex(payload, "series:" + id));
        return new Series(id, value.getString(0), value.getString(1), value.getString(2),
                value.getString(3), count);
    }

    /** Season numbers of a series, ascending (-1 unsorted, 0 specials). */
    List<Integer> seasons(String id) {
        List<Integer> seasons = new ArrayList<>();
        try (Cursor rows = db.rawQuery("SELECT DISTINCT season FROM series_episodes WHERE series_id=? " +
                "ORDER BY season", new String[]{id})) {
            while (rows.moveToNext()) seasons.add(rows.getInt(0));
        }
        return seasons;
    }

    /** Episodes of one season in episode order, then playlist order. */
    List<Channel> episodes(String id, int season) throws Exception {
        List<Channel> episodes = new ArrayList<>();
        try (Cursor rows = db.rawQuery("SELECT e.payload,COALESCE(e.payload_pos,e.pos) FROM series_episodes se " +
                "JOIN entries e ON e.pos=se.pos WHERE se.series_id=? AND se.season=? " +
                "ORDER BY se.episode,se.pos", new String[]{id, Integer.toString(season)})) {
            while (rows.moveToNext()) episodes.add(entry(rows.getBlob(0), rows.getInt(1)));
        }
        return episodes;
    }

    private Channel entry(byte[] payload, int payloadPos) throws GeneralSecurityException, JSONException {
        JSONArray value = new JSONArray(decryptIndex(payload, "entry:" + payloadPos));
        return new Channel(value.getString(0), value.getString(1), value.getString(2),
                value.getString(3), value.getString(4), value.getString(5));
    }

    private static int bit(String kind) {
        return kind.equals("LIVE") ? 1 : kind.equals("MOVIE") ? 2 : kind.equals("SERIES") ? 4 : 0;
    }

    private static IllegalStateException unreadable(Exception error) {
        return new IllegalStateException("Senderliste konnte nicht gelesen werden.", error);
    }

    byte[] encryptIndex(String value, String associated) throws GeneralSecurityException {
        return encrypt(value.getBytes(StandardCharsets.UTF_8), associated);
    }

    /** Layout: 12-byte IV, then ciphertext with the 16-byte tag. */
    private byte[] encrypt(byte[] plain, String associated) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(associated.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(plain);
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return out;
    }

    String decryptIndex(byte[] value, String associated) throws GeneralSecurityException {
        if (value.length < 28) throw new GeneralSecurityException("Ungültiger Katalogeintrag.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, value, 0, 12));
        cipher.updateAAD(associated.getBytes(StandardCharsets.UTF_8));
        return new String(cipher.doFinal(value, 12, value.length - 12), StandardCharsets.UTF_8);
    }

    /** SHA-256 as 64 lowercase hex digits, so it never contains '/'. */
    static String sha256Hex(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            char[] out = new char[64];
            for (int i = 0; i < bytes.length; i++) {
                out[i * 2] = HEX[(bytes[i] >> 4) & 15];
                out[i * 2 + 1] = HEX[bytes[i] & 15];
            }
            return new String(out);
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    /** One series as SeriesIndex stores it, with its episode count in the chosen group. */
    static final class Series {
        final String id, title, original, logo, providerId;
        final int count;
        final SeriesIdentity identity;

        Series(String id, String title, String original, String logo, String providerId, int count) {
            this.id = id; this.title = title; this.original = original; this.logo = logo;
            this.providerId = providerId; this.count = count;
            identity = new SeriesIdentity(original);
        }
    }

    static final class SeriesSnapshot {
        final List<Series> rows;
        final SeriesIndex.State state;

        SeriesSnapshot(List<Series> rows, SeriesIndex.State state) {
            this.rows = Collections.unmodifiableList(rows);
            this.state = state;
        }
    }
}
