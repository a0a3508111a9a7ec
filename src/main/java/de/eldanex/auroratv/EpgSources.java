package de.eldanex.auroratv;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The EPG choice of a profile config: "epgAuto" (the playlist header's guide, on when unset),
 * "epgPresets" (guides the profile itself offers) and "epg" (own XMLTV addresses, one per line).
 * No address is built in; every preset's address comes from the profile.
 */
final class EpgSources {
    static final String AUTO = "auto";
    /** Preset ids with their labels. "provider" is the xmltv.php of the profile's provider account. */
    static final Map<String, String> PRESETS;
    static {
        Map<String, String> presets = new LinkedHashMap<>();
        presets.put("provider", "EPG des Anbieterkontos");
        PRESETS = Collections.unmodifiableMap(presets);
    }

    private EpgSources() {
    }

    /**
     * Takes the EPG fields the setup page sent. Absent fields keep their stored value; ProfileStore
     * has already copied "epg", which is checked and normalized here.
     */
    static void merge(JSONObject merged, JSONObject input) throws Exception {
        if (input.has("epgAuto")) {
            if (!(input.get("epgAuto") instanceof Boolean))
                throw new SetupServer.InputException("Ungültige EPG-Auswahl.");
            merged.put("epgAuto", input.getBoolean("epgAuto"));
        }
        if (input.has("epgPresets")) {
            Object value = input.get("epgPresets");
            if (!(value instanceof JSONArray)) throw new SetupServer.InputException("Ungültige EPG-Auswahl.");
            Set<String> presets = new LinkedHashSet<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                Object preset = ((JSONArray) value).get(i);
                if (!(preset instanceof String) || !PRESETS.containsKey(preset))
                    throw new SetupServer.InputException("Unbekannte EPG-Vorauswahl.");
                presets.add((String) preset);
            }
            merged.put("epgPresets", new JSONArray(presets));
        }
        if (input.has("epg")) {
            // One address per line or separated by spaces; each must pass like a playlist address.
            Set<String> addresses = new LinkedHashSet<>();
            for (String line : input.optString("epg").trim().split("\\s+")) {
                if (line.isEmpty()) continue;
                try { addresses.add(Playlist.httpUrl(line)); }
                catch (IllegalArgumentException e) {
                    throw new SetupServer.InputException("Ungültige EPG-Adresse: " + line);
                }
            }
            merged.put("epg", String.join("\n", addresses));
        }
    }

    /** The chosen preset ids, unknown ones left out. */
    static JSONArray selectedPresets(JSONObject config) {
        JSONArray stored = config.optJSONArray("epgPresets"), presets = new JSONArray();
        for (int i = 0; stored != null && i < stored.length(); i++)
            if (PRESETS.containsKey(stored.optString(i))) presets.put(stored.optString(i));
        return presets;
    }

    static int customCount(JSONObject config) {
        return custom(config).size();
    }

    /** Own addresses; a stored line that is no valid address is skipped. */
    private static List<String> custom(JSONObject config) {
        List<String> addresses = new ArrayList<>();
        for (String line : config.optString("epg").trim().split("\\s+")) {
            try { if (!line.isEmpty()) addresses.add(Playlist.httpUrl(line)); }
            catch (IllegalArgumentException ignored) { }
        }
        return addresses;
    }

    /**
     * The XMLTV addresses the profile uses, each once: the playlist header's guide when epgAuto,
     * the selected presets, then the own addresses. A preset the profile cannot serve (no provider
     * account) gives no address.
     */
    static List<String> addresses(JSONObject config, String playlistEpg) {
        Set<String> addresses = new LinkedHashSet<>();
        if (config.optBoolean("epgAuto", true) && playlistEpg != null && !playlistEpg.isEmpty()) {
            try { addresses.add(Playlist.httpUrl(playlistEpg)); }
            catch (IllegalArgumentException ignored) { }
        }
        JSONArray presets = selectedPresets(config);
        for (int i = 0; i < presets.length(); i++) {
            if (!presets.optString(i).equals("provider")) continue;
            try {
                ProviderSource source = ProviderSource.from(config, "");
                addresses.add(source.base + "/xmltv.php?username=" + URLEncoder.encode(source.user, "UTF-8")
                        + "&password=" + URLEncoder.encode(source.password, "UTF-8"));
            } catch (Exception ignored) { }
        }
        addresses.addAll(custom(config));
        return new ArrayList<>(addresses);
    }

    /**
     * Switches one choice of the TV's EPG dialog (AUTO or a preset id) in config and returns whether
     * it is on now. The caller saves config with ProfileStore.saveSettings.
     */
    static boolean toggle(JSONObject config, String choice) throws Exception {
        if (choice.equals(AUTO)) {
            boolean on = !config.optBoolean("epgAuto", true);
            config.put("epgAuto", on);
            return on;
        }
        if (!PRESETS.containsKey(choice)) throw new IllegalArgumentException("Unbekannte EPG-Vorauswahl.");
        JSONArray current = selectedPresets(config), next = new JSONArray();
        boolean on = true;
        for (int i = 0; i < current.length(); i++) {
            if (current.getString(i).equals(choice)) on = false;
            else next.put(current.getString(i));
        }
        if (on) next.put(choice);
        config.put("epgPresets", next);
        return on;
    }
}
