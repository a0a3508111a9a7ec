package de.eldanex.auroratv;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-profile settings of the Live lists, one encrypted Vault entry per profile. Every change that
 * alters the stored settings raises the profile's revision by one and is written at once; atomic
 * makes a batch one change.
 */
final class BouquetStore {
    static final int MAX_CUSTOM = 128;
    private final Vault vault;
    private final Map<String, Lists> loaded = new HashMap<>();
    // Settings as they were before the first change of the running batch, per profile.
    private final Map<String, String> before = new LinkedHashMap<>();
    private int depth;

    BouquetStore(Vault vault) {
        this.vault = vault;
    }

    /** One profile's settings. Channel ids are the row ids BouquetWeb uses. */
    private static final class Lists {
        long revision;
        String mode = "provider", start = "Alle";
        boolean last = true;
        List<String> order = new ArrayList<>();
        Map<String, String> areas = new LinkedHashMap<>();
        Map<String, List<String>> channels = new LinkedHashMap<>();
        Set<String> hidden = new LinkedHashSet<>(), dismissed = new LinkedHashSet<>();
        // Own lists in creation order: key to name, and key to member ids.
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, List<String>> members = new LinkedHashMap<>();

        JSONObject json() throws Exception {
            JSONObject channelJson = new JSONObject(), memberJson = new JSONObject(), custom = new JSONObject();
            for (Map.Entry<String, List<String>> e : channels.entrySet()) channelJson.put(e.getKey(), new JSONArray(e.getValue()));
            JSONArray keys = new JSONArray();
            for (String key : names.keySet()) {
                keys.put(key);
                custom.put(key, new JSONObject().put("name", names.get(key)).put("members", new JSONArray(members.get(key))));
            }
            return new JSONObject().put("revision", revision).put("mode", mode).put("start", start)
                    .put("last", last).put("order", new JSONArray(order)).put("areas", new JSONObject(areas))
                    .put("channels", channelJson).put("hidden", new JSONArray(hidden))
                    .put("dismissed", new JSONArray(dismissed)).put("customOrder", keys).put("custom", custom);
        }

        static Lists from(String raw) throws Exception {
            Lists lists = new Lists();
            if (raw.isEmpty()) return lists;
            JSONObject json = new JSONObject(raw);
            lists.revision = json.getLong("revision");
            lists.mode = json.getString("mode");
            lists.start = json.getString("start");
            lists.last = json.getBoolean("last");
            lists.order = strings(json.getJSONArray("order"));
            JSONObject areas = json.getJSONObject("areas"), channels = json.getJSONObject("channels"),
                    custom = json.getJSONObject("custom");
            for (String key : keys(areas)) lists.areas.put(key, areas.getString(key));
            for (String key : keys(channels)) lists.channels.put(key, strings(channels.getJSONArray(key)));
            lists.hidden.addAll(strings(json.getJSONArray("hidden")));
            lists.dismissed.addAll(strings(json.getJSONArray("dismissed")));
            for (String key : strings(json.getJSONArray("customOrder"))) {
                lists.names.put(key, custom.getJSONObject(key).getString("name"));
                lists.members.put(key, strings(custom.getJSONObject(key).getJSONArray("members")));
            }
            return lists;
        }

        private static List<String> keys(JSONObject json) {
            List<String> keys = new ArrayList<>();
            for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) keys.add(it.next());
            return keys;
        }

        private static List<String> strings(JSONArray array) throws Exception {
            List<String> values = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) values.add(array.getString(i));
            return values;
        }
    }

    /** The Vault name for a profile: a hash, so any profile id gives a valid name. */
    private static String file(String profile) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(profile.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder("bouquets-");
            for (int i = 0; i < 16; i++) name.append(String.format(Locale.ROOT, "%02x", hash[i]));
            return name.append(".enc").toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Lists lists(String profile) {
        Lists lists = loaded.get(profile);
        if (lists != null) return lists;
        try { lists = Lists.from(vault.read(file(profile))); }
        catch (Exception e) { throw new IllegalStateException("Senderlisten konnten nicht gelesen werden.", e); }
        loaded.put(profile, lists);
        return lists;
    }

    private static String text(Lists lists) {
        try { return lists.json().toString(); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Runs one change. Only a change that alters the settings counts; outside a batch it is
     * written at once.
     */
    private synchronized <T> T edit(String profile, Function<Lists, T> change) {
        Lists lists = lists(profile);
        String old = text(lists);
        T result = change.apply(lists);
        if (!text(lists).equals(old)) {
            before.putIfAbsent(profile, old);
            if (depth == 0) commit();
        }
        return result;
    }

    /** Raises the revision of every changed profile and writes it; a failed write restores all. */
    private void commit() {
        try {
            for (String profile : before.keySet()) {
                Lists lists = loaded.get(profile);
                lists.revision++;
                vault.write(file(profile), text(lists));
            }
            before.clear();
        } catch (Exception e) {
            rollback();
            throw new IllegalStateException("Senderlisten konnten nicht gespeichert werden.", e);
        }
    }

    private void rollback() {
        try {
            for (Map.Entry<String, String> e : before.entrySet()) loaded.put(e.getKey(), Lists.from(e.getValue()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            before.clear();
        }
    }

    /** Applies the batch as one change: one revision step and one write, or nothing when it fails. */
    synchronized void atomic(Runnable batch) {
        depth++;
        boolean done = false;
        try {
            batch.run();
            done = true;
        } finally {
            if (--depth == 0) {
                if (done) commit();
                else rollback();
            }
        }
    }

    synchronized long revision(String profile) {
        return lists(profile).revision;
    }

    /** Provider groups as given, then the own lists in creation order. */
    synchronized List<String> available(String profile, List<String> groups) {
        Set<String> all = new LinkedHashSet<>(groups);
        all.addAll(lists(profile).names.keySet());
        return new ArrayList<>(all);
    }

    /**
     * The lists in display order for the sort mode. "provider" keeps the given order, "alpha" sorts
     * by label, "category" groups by area rank (then area name) keeping the own order inside, and
     * "manual" is the stored order with lists it does not know yet at the end.
     */
    synchronized List<String> ordered(String profile, List<String> available) {
        Lists lists = lists(profile);
        List<String> result = new ArrayList<>();
        for (String key : lists.order) if (available.contains(key) && !result.contains(key)) result.add(key);
        for (String key : available) if (!result.contains(key)) result.add(key);
        switch (lists.mode) {
            case "alpha": {
                Collator collator = Collator.getInstance(Locale.GERMAN);
                result.sort((a, b) -> collator.compare(label(profile, a), label(profile, b)));
                return result;
            }
            case "category": {
                Collator collator = Collator.getInstance(Locale.GERMAN);
                result.sort((a, b) -> {
                    String first = category(profile, a), second = category(profile, b);
                    int rank = Integer.compare(BouquetCategory.rank(first), BouquetCategory.rank(second));
                    return rank != 0 ? rank : collator.compare(first, second);
                });
                return result;
            }
            case "manual": return result;
            default: return new ArrayList<>(new LinkedHashSet<>(available));
        }
    }

    synchronized String mode(String profile) {
        return lists(profile).mode;
    }

    void setMode(String profile, String mode) {
        edit(profile, lists -> lists.mode = mode);
    }

    /** "last": the last used list is opened, value holds it ("Alle" until one is used). "fixed": always value. */
    void setStart(String profile, boolean last, String value) {
        edit(profile, lists -> { lists.last = last; lists.start = value; return null; });
    }

    synchronized String startMode(String profile) {
        return lists(profile).last ? "last" : "fixed";
    }

    synchronized String startValue(String profile) {
        return lists(profile).start;
    }

    synchronized String startLabel(String profile) {
        Lists lists = lists(profile);
        return lists.last ? "Zuletzt verwendete Liste" : label(profile, lists.start);
    }

    /** The assigned area, or the automatic one. */
    synchronized String category(String profile, String group) {
        String area = lists(profile).areas.get(group);
        return area != null ? area : automaticCategory(profile, group);
    }

    synchronized String automaticCategory(String profile, String group) {
        return BouquetCategory.detect(label(profile, group));
    }

    /** The preset areas, then the own areas in use, sorted. */
    synchronized List<String> categories(String profile) {
        List<String> result = new ArrayList<>(BouquetCategory.PRESETS);
        Set<String> own = new TreeSet<>(Collator.getInstance(Locale.GERMAN));
        for (String area : lists(profile).areas.values()) if (!result.contains(area)) own.add(area);
        result.addAll(own);
        return result;
    }

    /** null returns the list to automatic detection. */
    void assign(String profile, String group, String category) {
        edit(profile, lists -> category == null ? lists.areas.remove(group) : lists.areas.put(group, category));
    }

    /**
     * Moves id within the displayed order of all by delta places, clamped to the ends;
     * Integer.MIN_VALUE and MAX_VALUE move it to the start and the end. The result becomes the
     * own order ("manual").
     */
    void move(String profile, List<String> all, String id, int delta) {
        edit(profile, lists -> {
            List<String> order = ordered(profile, all);
            int from = order.indexOf(id);
            if (from < 0) return null;
            long to = Math.max(0, Math.min(order.size() - 1, (long) from + delta));
            order.remove(from);
            order.add((int) to, id);
            lists.order = order;
            lists.mode = "manual";
            return null;
        });
    }

    /** Puts id directly in front of before in the displayed order; the result becomes the own order. */
    void moveBefore(String profile, List<String> all, String id, String before) {
        edit(profile, lists -> {
            List<String> order = ordered(profile, all);
            if (id.equals(before) || !order.contains(id) || !order.contains(before)) return null;
            order.remove(id);
            order.add(order.indexOf(before), id);
            lists.order = order;
            lists.mode = "manual";
            return null;
        });
    }

    /** The stored channel order of a group; empty means the catalogue's order. */
    synchronized List<String> channelOrder(String profile, String group) {
        return new ArrayList<>(lists(profile).channels.getOrDefault(group, Collections.emptyList()));
    }

    /**
     * visible is the group's current channel order. id goes in front of before, or by delta places
     * when before is null, and that order is stored for the group.
     */
    void moveChannel(String profile, String group, List<String> visible, String id, String before, int delta) {
        edit(profile, lists -> {
            List<String> order = new ArrayList<>(new LinkedHashSet<>(visible));
            int from = order.indexOf(id);
            if (from < 0 || id.equals(before) || (before != null && !order.contains(before))) return null;
            order.remove(from);
            int to = before != null ? order.indexOf(before) : (int) Math.max(0, Math.min(order.size(), (long) from + delta));
            order.add(to, id);
            lists.channels.put(group, order);
            return null;
        });
    }

    void resetChannels(String profile, String group) {
        edit(profile, lists -> lists.channels.remove(group));
    }

    synchronized Set<String> hidden(String profile) {
        return new LinkedHashSet<>(lists(profile).hidden);
    }

    void hide(String profile, String id, boolean hidden) {
        edit(profile, lists -> hidden ? lists.hidden.add(id) : lists.hidden.remove(id));
    }

    /** Channels whose suggestion was declined. */
    synchronized Set<String> dismissed(String profile) {
        return new LinkedHashSet<>(lists(profile).dismissed);
    }

    void dismiss(String profile, String id) {
        edit(profile, lists -> lists.dismissed.add(id));
    }

    void resetDismissed(String profile) {
        edit(profile, lists -> { lists.dismissed.clear(); return null; });
    }

    synchronized List<String> customKeys(String profile) {
        return new ArrayList<>(lists(profile).names.keySet());
    }

    synchronized boolean isCustom(String profile, String key) {
        return lists(profile).names.containsKey(key);
    }

    /** An own list's name; any other list is named by its key. */
    synchronized String label(String profile, String key) {
        return lists(profile).names.getOrDefault(key, key);
    }

    /** The key of the own list with this name, ignoring case, or "" when there is none. */
    synchronized String findCustom(String profile, String name) {
        String wanted = name.trim();
        for (Map.Entry<String, String> e : lists(profile).names.entrySet())
            if (e.getValue().equalsIgnoreCase(wanted)) return e.getKey();
        return "";
    }

    /** Trims the name and returns it; 1–64 characters, and "Alle" and "Favoriten" are taken. */
    static String validName(String name) {
        String value = name == null ? "" : name.trim();
        if (value.isEmpty() || value.length() > 64)
            throw new IllegalArgumentException("Der Listenname muss 1–64 Zeichen haben.");
        if (value.equalsIgnoreCase("Alle") || value.equalsIgnoreCase("Favoriten"))
            throw new IllegalArgumentException("Dieser Listenname ist reserviert.");
        return value;
    }

    /** Creates an empty own list and returns its key. */
    synchronized String createCustom(String profile, String name) {
        String value = validName(name);
        if (!findCustom(profile, value).isEmpty()) throw new IllegalArgumentException("Listenname bereits vorhanden.");
        if (lists(profile).names.size() >= MAX_CUSTOM)
            throw new IllegalArgumentException("Maximal " + MAX_CUSTOM + " eigene Listen möglich.");
        String key = "custom:" + UUID.randomUUID();
        return edit(profile, lists -> {
            lists.names.put(key, value);
            lists.members.put(key, new ArrayList<>());
            return key;
        });
    }

    /** A name only this list already has (another case) is allowed. */
    synchronized void renameCustom(String profile, String key, String name) {
        String value = validName(name);
        if (!isCustom(profile, key)) throw new IllegalArgumentException("Eigene Liste nicht gefunden.");
        String conflict = findCustom(profile, value);
        if (!conflict.isEmpty() && !conflict.equals(key)) throw new IllegalArgumentException("Listenname bereits vorhanden.");
        edit(profile, lists -> lists.names.put(key, value));
    }

    /** Only the list goes; its channels stay in the catalogue. A start list pointing at it falls back to "Alle". */
    void deleteCustom(String profile, String key) {
        edit(profile, lists -> {
            if (lists.names.remove(key) == null) return null;
            lists.members.remove(key);
            lists.order.remove(key);
            lists.areas.remove(key);
            lists.channels.remove(key);
            if (lists.start.equals(key)) lists.start = "Alle";
            return null;
        });
    }

    /** Member ids of an own list in the order they were added; empty for any other list. */
    synchronized List<String> members(String profile, String key) {
        return new ArrayList<>(lists(profile).members.getOrDefault(key, Collections.emptyList()));
    }

    void addMember(String profile, String key, String id) {
        edit(profile, lists -> {
            List<String> members = lists.members.get(key);
            if (members != null && !members.contains(id)) members.add(id);
            return null;
        });
    }

    /** forget also drops the id from the list's channel order. */
    void removeMember(String profile, String key, String id, boolean forget) {
        edit(profile, lists -> {
            List<String> members = lists.members.get(key);
            if (members == null) return null;
            members.remove(id);
            List<String> order = lists.channels.get(key);
            if (forget && order != null) order.remove(id);
            return null;
        });
    }
}
