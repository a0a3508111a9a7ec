/*
 * Keeps resume positions per profile for non-live channels, at most MAX entries, in an
 * insertion-ordered map keyed by profile plus channel key. The constructor loads an encrypted JSON
 * array from the vault; each change queues a rewrite of the whole list from a snapshot on one
 * background writer thread, so the vault write runs outside the object's lock. Load and write
 * errors are not thrown; they set a flag that consumeFailure reports. shared gives one instance
 * per process.
 */
package de.eldanex.auroratv;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class WatchHistory implements AutoCloseable {
    static final int MAX = 50;
    private static WatchHistory shared;
    static synchronized WatchHistory shared(Context context) {
        if (shared == null) shared = new WatchHistory(new Vault(context.getApplicationContext()));
        return shared;
    }

    static final class Entry {
        final String profile, id, name, group, kind; final long position, duration, updated;
        Entry(String profile, Channel channel, long position, long duration, long updated) {
            this.profile = profile; id = channel.id; name = channel.name; group = channel.group; kind = channel.kind;
            this.position = position; this.duration = duration; this.updated = updated;
        }
        /**
         * Only id, name, group and kind are stored, so the rebuilt Channel gets empty strings for
         * its other two fields.
         */
        Channel identity() { return new Channel(id, name, group, "", "", kind); }
        /**
         * The newline separates profile from channel key; find and remove build the same string.
         */
        String key() { return profile + "\n" + identity().key(); }
    }

    private final Vault vault;
    private final LinkedHashMap<String, Entry> values = new LinkedHashMap<>();
    private final java.util.concurrent.ExecutorService writer = java.util.concurrent.Executors.newSingleThreadExecutor();
    private final AtomicBoolean failure = new AtomicBoolean();
    WatchHistory(Vault vault) {
        this.vault = vault;
        // A parse or decrypt error keeps whatever entries were loaded before it and sets the
        // failure flag; the next persist then overwrites the file.
        try {
            var text = vault.read("watch-history.enc");
            if (!text.isEmpty()) {
                var array = new org.json.JSONArray(text);
                // Only the last MAX items load, which are the latest saved since persist writes in
                // map order; example: 60 stored items load indices 10 to 59.
                for (int i = Math.max(0, array.length() - MAX); i < array.length(); i++) {
                    var object = array.getJSONObject(i);
                    var channel = new Channel(object.optString("id"), object.getString("name"), object.optString("group"), "", "", object.getString("kind"));
                    var entry = new Entry(object.getString("profile"), channel, object.getLong("position"), object.optLong("duration"), object.optLong("updated"));
                    values.put(entry.key(), entry);
                }
            }
        } catch (Exception e) { failure.set(true); }
    }
    synchronized Entry find(String profile, Channel channel) { return values.get(profile + "\n" + channel.key()); }
    synchronized java.util.List<Entry> entries(String profile) {
        var list = new java.util.ArrayList<Entry>();
        for (var entry : values.values()) if (entry.profile.equals(profile)) list.add(entry);
        // Newest first by the updated time.
        list.sort((a, b) -> Long.compare(b.updated, a.updated));
        return list;
    }
    synchronized void save(String profile, Channel channel, long position, long duration) {
        // Live channels and positions under one second are never recorded.
        if ("LIVE".equals(channel.kind) || position < 1000L) return;
        var entry = new Entry(profile, channel, position, Math.max(0, duration), System.currentTimeMillis());
        // Removing first moves a saved entry to the end of insertion order, so the trimming below
        // drops the entries saved least recently.
        values.remove(entry.key());
        // A finished item is dropped and not reinserted; example: position 5000 with duration 5000
        // is finished, while duration 0 never counts as finished.
        if (!finished(position, duration)) values.put(entry.key(), entry);
        while (values.size() > MAX) values.remove(values.keySet().iterator().next());
        persist();
    }
    synchronized void remove(String profile, Channel channel) {
        if (values.remove(profile + "\n" + channel.key()) != null) persist();
    }
    synchronized void removeProfile(String profile) { values.values().removeIf(entry -> entry.profile.equals(profile)); persist(); }
    private void persist() {
        // After close, changes stay in memory only.
        if (writer.isShutdown()) return;
        // The copy is taken under the lock, so the writer thread never iterates the live map.
        var snapshot = new java.util.ArrayList<>(values.values());
        writer.execute(() -> {
            try {
                var array = new org.json.JSONArray();
                for (var entry : snapshot) array.put(new org.json.JSONObject()
                        .put("profile", entry.profile).put("id", entry.id).put("name", entry.name).put("group", entry.group)
                        .put("kind", entry.kind).put("position", entry.position).put("duration", entry.duration).put("updated", entry.updated));
                vault.write("watch-history.enc", array.toString());
            } catch (Exception e) { failure.set(true); }
        });
    }
    /**
     * Returns true once per failure and clears the flag.
     */
    boolean consumeFailure() { return failure.getAndSet(false); }
    /**
     * The executor runs tasks in order, so this empty task finishes only after every earlier
     * write; it waits at most 5 seconds.
     */
    void flushForTest() throws Exception { writer.submit(() -> {}).get(5, java.util.concurrent.TimeUnit.SECONDS); }
    @Override public synchronized void close() { writer.shutdown(); }
    static boolean finished(long position, long duration) { return duration > 0 && position >= duration; }
}
