/*
 * Keeps the playlist profiles as one JSON document, with an "active" id and an "items" array whose
 * entries hold id, name, config, catalogue and count. Every change rewrites the whole document to
 * the vault entry "profiles.enc". The constructor loads that entry, or starts an empty document
 * when the entry is empty. bootstrap then saves a first version, turning a legacy single config
 * into a profile with id "main". merge builds a config from form input without storing it, and
 * completed later stores it with its catalogue and makes it active. Every method that reads or
 * changes the document is synchronized on the store, so one call's read, change and save cannot
 * interleave with another's.
 */
package de.eldanex.auroratv;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the encrypted profile collection.
 */
final class ProfileStore {
    private static final String STANDARD_NAME = "Meine Playlist";
    private final Vault vault;
    /**
     * The live document. find returns items inside it, so the methods that change a profile edit
     * it in place and then call save.
     */
    private JSONObject data;
    /**
     * Becomes true when the vault already held a document or once bootstrap has saved, after which
     * bootstrap does nothing.
     */
    private boolean initialized;

    ProfileStore(Vault vault) throws Exception {
        this.vault = vault;
        String raw = vault.read("profiles.enc");
        // An empty vault entry marks a first run, and bootstrap must then write the initial
        // document.
        initialized = !raw.isEmpty();
        data = raw.isEmpty()
                ? new JSONObject().put("active", "").put("items", new JSONArray()) : new JSONObject(raw);
    }

    synchronized void bootstrap(JSONObject config, String catalogueJson,
            int count) throws Exception {
        // Runs at most once per vault, so migration never overwrites an existing profile list.
        if (initialized) return;
        // Migrate the original single-playlist vault entry.
        if (config.has("mode")) {
            // Works on a copy so the caller's object is left unchanged, and stamps profileId
            // "main" so later lookups through the config's profileId find the migrated item.
            config = new JSONObject(config.toString())
                    .put("profileId", "main").put("name", STANDARD_NAME);
            JSONObject migrated = new JSONObject()
                    .put("id", "main").put("name", STANDARD_NAME)
                    .put("config", config).put("catalogue", catalogueJson)
                    .put("count", count);
            data.getJSONArray("items").put(migrated);
            data.put("active", "main");
        }
        // Saves even when there was nothing to migrate, so the next construction reads a non-empty
        // entry and sets initialized.
        save();
        initialized = true;
    }

    /** Merge a successfully entered source into its profile. */
    synchronized JSONObject merge(JSONObject input) throws Exception {
        // A missing or empty profileId means a new profile. An id that no longer exists is
        // rejected rather than silently creating a new profile.
        String id = input.optString("profileId", "");
        JSONObject current = id.isEmpty() ? null : find(id);
        if (!id.isEmpty() && current == null) throw new SetupServer.InputException(
                "Diese Playlist existiert nicht mehr. Liste neu laden.");
        // Starts from a copy of the stored config, so the stored profile stays untouched until
        // completed saves the result.
        JSONObject merged = current == null
                ? new JSONObject() : new JSONObject(current.getJSONObject("config").toString());
        // Connection fields overwrite only when non-empty, so a blank form field keeps the stored
        // value: input {"password":""} leaves the old password in merged.
        for (String key : java.util.Arrays.asList(
                "mode", "url", "server", "username", "password", "memberSourceId"))
            if (input.has(key) && !input.optString(key).isEmpty())
                merged.put(key, input.get(key));
        // epg and buffer are copied whenever present, even when empty or false, so these settings
        // can be cleared.
        for (String key : java.util.Arrays.asList("epg", "buffer"))
            if (input.has(key)) merged.put(key, input.get(key));
        EpgSources.merge(merged, input);

        // An explicit name wins, otherwise the current name or the default. The result is trimmed,
        // a blank name becomes "Meine Playlist", and anything longer than 80 characters is cut to
        // 80.
        String name = input.optString("name", current == null ? STANDARD_NAME : current.optString("name")).trim();
        if (name.isEmpty()) name = STANDARD_NAME;
        if (name.length() > 80) name = name.substring(0, 80);
        // New profiles get a random UUID. Nothing is saved here; the caller passes the result on
        // to pending or completed.
        return merged.put("name", name)
                .put("profileId", current == null ? UUID.randomUUID().toString() : id);
    }

    /**
     * The draft goes to its own vault entry, leaving "profiles.enc" unchanged.
     */
    synchronized void pending(JSONObject profile) throws Exception {
        vault.write("profile-draft.enc", profile.toString());
    }

    /** Returns the previous catalogue of the profile. */
    synchronized String completed(JSONObject config, String catalogueJson, int count) throws Exception {
        // All edits go to a deep copy made by a string round-trip. If find, put or save throws,
        // the snapshot is restored so memory matches the last saved document.
        JSONObject snapshot = data;
        data = new JSONObject(data.toString());
        try {
            // A config without a profileId is filed under "main".
            String id = config.optString("profileId", "main");
            JSONObject item = find(id);
            // Is "" for a profile that did not exist yet. The caller receives it to handle the
            // replaced catalogue.
            String previousCatalogue = item == null ? "" : item.optString("catalogue");
            if (item == null) {
                item = new JSONObject().put("id", id);
                data.getJSONArray("items").put(item);
            }
            // Forces profileId in the stored config to match the item id and records the save time
            // in milliseconds.
            item.put("name", config.optString("name", STANDARD_NAME))
                    .put("config", new JSONObject(config.toString()).put("profileId", id))
                    .put("catalogue", catalogueJson).put("count", count)
                    .put("updated", System.currentTimeMillis());
            data.put("active", id);
            save();
            return previousCatalogue;
        } catch (Exception error) {
            data = snapshot;
            throw error;
        }
    }

    synchronized void saveSettings(JSONObject settings) throws Exception {
        // A missing profileId gives "", which find cannot match, so the call fails with
        // InputException.
        String id = settings.optString("profileId");
        JSONObject snapshot = data;
        data = new JSONObject(data.toString());
        try {
            JSONObject item = find(id);
            if (item == null) throw new SetupServer.InputException("Playlist nicht gefunden.");
            // Replaces the whole config with the settings object instead of merging into it. The
            // name is kept when the settings carry none.
            item.put("config", new JSONObject(settings.toString()))
                    .put("name", settings.optString("name", item.optString("name")));
            save();
        } catch (Exception error) {
            data = snapshot;
            throw error;
        }
    }

    /**
     * Returns an empty object when no profile is active or the active id has no item.
     */
    synchronized JSONObject activeConfig() throws Exception {
        return config(data.optString("active"));
    }

    synchronized String activeId() {
        return data.optString("active");
    }

    /**
     * Returns a copy, so callers cannot change the stored config.
     */
    synchronized JSONObject config(String id) throws Exception {
        JSONObject item = find(id);
        return item == null ? new JSONObject()
                : new JSONObject(item.getJSONObject("config").toString());
    }

    synchronized String catalogue(String id) throws Exception {
        JSONObject item = find(id);
        return item == null ? "" : item.optString("catalogue");
    }

    synchronized void cachedCount(String id, int count) throws Exception {
        JSONObject item = find(id);
        // Skips the vault write when the count is unchanged or the profile is unknown.
        if (item == null || item.optInt("count") == count) return;
        item.put("count", count);
        save();
    }

    synchronized void activate(String id) throws Exception {
        if (find(id) == null) throw new SetupServer.InputException("Playlist nicht gefunden.");
        data.put("active", id);
        save();
    }

    synchronized void rename(String id, String name) throws Exception {
        JSONObject item = find(id);
        if (item == null) throw new SetupServer.InputException("Playlist nicht gefunden.");
        name = name.trim();
        // Unlike merge, which cuts long names, rename rejects names that are blank after trimming
        // or longer than 80 characters.
        if (name.isEmpty() || name.length() > 80) throw new SetupServer.InputException(
                "Bitte einen Namen mit 1 bis 80 Zeichen verwenden.");
        item.put("name", name);
        // The name is kept both on the item and inside its config, so config copies carry it too.
        item.getJSONObject("config").put("name", name);
        save();
    }

    /** Deletes the profile and returns its catalogue. */
    synchronized String delete(String id) throws Exception {
        // Rebuilds the item list without the matching id. An unknown id leaves the list as it was,
        // still saves, and returns "".
        JSONArray items = data.getJSONArray("items");
        JSONArray kept = new JSONArray();
        String catalogue = "";
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.optString("id").equals(id)) catalogue = item.optString("catalogue");
            else kept.put(item);
        }
        data.put("items", kept);
        // When the active profile is deleted, the first remaining profile becomes active, or ""
        // when none is left.
        if (data.optString("active").equals(id))
            data.put("active", kept.length() == 0 ? "" : kept.getJSONObject(0).getString("id"));
        save();
        return catalogue;
    }

    /**
     * Builds a list summary that leaves out credentials and catalogues. buffer defaults to
     * "balanced" and epgAuto defaults to true.
     */
    synchronized String metadata() throws Exception {
        JSONArray profiles = new JSONArray();
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject config = item.getJSONObject("config");
            profiles.put(new JSONObject()
                    .put("id", item.getString("id"))
                    .put("name", item.optString("name"))
                    .put("mode", config.optString("mode"))
                    .put("buffer", config.optString("buffer", "balanced"))
                    .put("epgPresets", EpgSources.selectedPresets(config))
                    .put("epgCustomCount", EpgSources.customCount(config))
                    .put("epgAuto", config.optBoolean("epgAuto", true))
                    .put("count", item.optInt("count"))
                    .put("active", item.getString("id").equals(data.optString("active"))));
        }
        return new JSONObject().put("profiles", profiles).toString();
    }

    /**
     * Linear scan where the first matching id wins. It returns the live item, not a copy.
     */
    private JSONObject find(String id) throws JSONException {
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.optString("id").equals(id)) return item;
        }
        return null;
    }

    // Assigns a source id to every profile that lacks one and returns copies of all configs.
    synchronized JSONArray memberSources() throws Exception {
        JSONArray result = new JSONArray();
        boolean changed = false;
        JSONArray items = data.getJSONArray("items");
        for (int index = 0; index < items.length(); index++) {
            // getJSONObject throws when an item has no config.
            JSONObject config = items.getJSONObject(index).getJSONObject("config");
            if (config.optString("memberSourceId").isEmpty()) {
                config.put("memberSourceId", UUID.randomUUID().toString());
                changed = true;
            }
            result.put(new JSONObject(config.toString()));
        }
        // Writes to the vault only when at least one id was assigned.
        if (changed) save();
        return result;
    }

    synchronized void memberBindSource(String id, String memberSourceId) throws Exception {
        // UUID.fromString throws on text it cannot parse. Comparing its canonical form back to the
        // input, ignoring case, also rejects text it parses but that is not written canonically.
        if (!UUID.fromString(memberSourceId).toString().equalsIgnoreCase(memberSourceId))
            throw new IllegalArgumentException("Ungültige Quellenkennung");
        JSONObject item = find(id);
        if (item == null) throw new IllegalArgumentException("Quelle fehlt");
        item.getJSONObject("config").put("memberSourceId", memberSourceId);
        save();
    }

    /**
     * Builds a profile from an imported member source.  A profile already bound
     * to the same source id is reused instead of creating a second one.
     */
    synchronized JSONObject memberImport(JSONObject imported) throws Exception {
        // Copies only these connection keys. Other fields from the import, such as EPG settings,
        // are not carried over.
        JSONObject input = new JSONObject();
        for (String key : java.util.Arrays.asList(
                "mode", "name", "url", "server", "username", "password")) {
            if (imported.has(key)) input.put(key, imported.get(key));
        }
        // Throws JSONException when the import has no sourceId.
        String sourceId = imported.getString("sourceId");
        input.put("memberSourceId", sourceId);
        JSONArray items = data.getJSONArray("items");
        // Reusing the id of the first profile already bound to this source makes merge update that
        // profile; otherwise merge creates a new UUID. Nothing is saved here.
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            if (sourceId.equals(item.getJSONObject("config")
                    .optString("memberSourceId"))) {
                input.put("profileId", item.getString("id"));
                break;
            }
        }
        return merge(input);
    }

    private void save() throws Exception {
        vault.write("profiles.enc", data.toString());
    }
}
