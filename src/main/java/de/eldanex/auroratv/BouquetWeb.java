/*
 * Serves and edits one profile's live channel lists for a web client, reading channels from a
 * ChannelStore catalogue and persisting through a BouquetStore. read returns a paged JSON snapshot
 * tagged with a view hash and the store revision: 100 channels per page, or 50 suggestion items
 * when smart=1. Edits take two steps. prepare parses and validates a JSON command against the
 * current revision and wraps the mutation in a Change, then apply re-checks the revision under the
 * settings lock and runs it through settings.atomic. A revision or view mismatch raises a
 * ConflictException so the client reloads.
 */
package de.eldanex.auroratv;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Web editor for the Live bouquet lists of one profile: rows, custom list
 *  membership, channel and group order, categories and start settings. */
final class BouquetWeb {
    /**
     * view is the hex SHA-256 of the profile and catalogue name joined by "|", so a client
     * snapshot is tied to both; prepare refuses commands carrying another view.
     */
    final String profile, profileName, view;
    final ChannelStore catalogue;
    final BouquetStore settings;

    BouquetWeb(String profile, String profileName, ChannelStore catalogue, BouquetStore settings) {
        this.profile = profile;
        this.profileName = profileName;
        this.catalogue = catalogue;
        this.settings = settings;
        view = ChannelStore.sha256Hex(profile + "|" + catalogue.name());
    }

    /**
     * Live catalogue groups are filtered through settings.available and then put into the
     * profile's stored order; move_group passes this full list as the order to change.
     */
    private List<String> groups() {
        return settings.ordered(profile, settings.available(profile, catalogue.groups("LIVE")));
    }

    /**
     * "Alle" is the pseudo-group covering every live channel; any other key must still be a live
     * catalogue group or one of this profile's custom lists, so keys from an outdated page are
     * rejected.
     */
    private void validGroup(String group) throws SetupServer.InputException {
        if (!group.equals("Alle") && !catalogue.groups("LIVE").contains(group)
                && !settings.isCustom(profile, group))
            throw new SetupServer.InputException("Bouquet nicht mehr vorhanden. Bitte neu laden.");
    }

    private void ownGroup(String group) throws SetupServer.InputException {
        if (!settings.isCustom(profile, group))
            throw new SetupServer.InputException("Bitte eine eigene Liste auswählen.");
    }

    /**
     * Custom lists are rebuilt from their stored member ids, catalogue groups are selected
     * directly; both then get the profile's per-group channel order through arrangeLive.
     */
    private List<Channel> rows(String group) {
        List<Channel> rows = settings.isCustom(profile, group)
                ? catalogue.customLive(settings.members(profile, group))
                : catalogue.select("LIVE", group, Collections.emptySet());
        return catalogue.arrangeLive(rows, settings.channelOrder(profile, group), Collections.emptySet());
    }

    /**
     * A custom list is not a catalogue group, so its search runs over all live channels ("Alle")
     * and then keeps only the list's members before ordering.
     */
    private List<Channel> search(String group, String query) throws Exception {
        List<Channel> rows = catalogue.search("LIVE", settings.isCustom(profile, group) ? "Alle" : group,
                Collections.emptySet(), query);
        if (settings.isCustom(profile, group))
            rows = catalogue.onlyLiveMembers(rows, new HashSet<>(settings.members(profile, group)));
        return catalogue.arrangeLive(rows, settings.channelOrder(profile, group), Collections.emptySet());
    }

    /**
     * Optimistic concurrency check: any store change since the caller's revision aborts with a
     * conflict.
     */
    private void unchanged(long revision) throws SetupServer.ConflictException {
        if (revision != settings.revision(profile))
            throw new SetupServer.ConflictException("Die Liste wurde inzwischen geändert. Bitte neu laden.");
    }

    /**
     * Builds the client view for one group, optionally filtered by q, or delegates to suggestions
     * when smart=1.
     */
    String read(java.util.Map<String, String> params) throws Exception {
        if ("1".equals(params.get("smart"))) return suggestions(params);

        // The revision is taken before any reading and checked again just before returning, so a
        // snapshot assembled while another edit landed is refused rather than sent with a revision
        // it does not match.
        long revision = settings.revision(profile);
        String group = params.getOrDefault("group", "Alle");
        validGroup(group);
        int page = page(params);
        String query = params.getOrDefault("q", "").trim();
        // The limit applies after trimming; an empty query shows the plain ordered rows.
        if (query.length() > 120) throw new SetupServer.InputException("Suchbegriff zu lang.");
        List<Channel> rows = query.isEmpty() ? rows(group) : search(group, query);
        // pages is the last page index: 250 rows give 249/100 = 2 (pages 0–2), and 0 rows give 0
        // because -1/100 truncates to 0; a larger requested page is clamped to it.
        int pages = Math.max(0, (rows.size() - 1) / 100);
        page = Math.min(page, pages);
        JSONArray channels = new JSONArray(), groups = new JSONArray();
        Set<String> hidden = settings.hidden(profile);
        // Maps each channel id to every custom list containing it, built once so each row needs
        // only one lookup.
        java.util.Map<String, List<String>> membership = new HashMap<>();
        for (String list : settings.customKeys(profile))
            for (String id : settings.members(profile, list))
                membership.computeIfAbsent(id, key -> new ArrayList<>()).add(list);

        // Emits only the 100-row slice of the chosen page, e.g. page 2 covers indices 200–299.
        for (int i = page * 100; i < Math.min(rows.size(), (page + 1) * 100); i++) {
            Channel row = rows.get(i);
            // Channel ids are the hex SHA-256 of Channel.key(); the hidden set, list members and
            // command ids all use this form.
            String id = ChannelStore.sha256Hex(row.key());
            channels.put(new JSONObject().put("id", id).put("name", row.name)
                    .put("hidden", hidden.contains(id)).put("lists", new JSONArray(
                            membership.getOrDefault(id, Collections.emptyList()))));
        }
        // Every available group is listed regardless of which group is being viewed, with label,
        // custom flag, member count and category data.
        for (String key : groups())
            groups.put(new JSONObject().put("key", key).put("name", settings.label(profile, key))
                    .put("custom", settings.isCustom(profile, key))
                    .put("memberCount", settings.members(profile, key).size())
                    .put("category", settings.category(profile, key))
                    .put("automatic", settings.automaticCategory(profile, key)));
        JSONObject result = new JSONObject().put("version", 2).put("view", view).put("revision", revision)
                .put("profile", profileName).put("mode", settings.mode(profile))
                .put("start", settings.startValue(profile)).put("startMode", settings.startMode(profile))
                .put("groups", groups).put("categories", new JSONArray(settings.categories(profile)))
                .put("group", group).put("query", query).put("page", page)
                .put("total", rows.size()).put("channels", channels);
        unchanged(revision);
        return result.toString();
    }

    /**
     * Negative pages become 0; a missing value counts as 0, and any text that is not an int raises
     * an InputException.
     */
    private int page(java.util.Map<String, String> params) throws SetupServer.InputException {
        try { return Math.max(0, Integer.parseInt(params.getOrDefault("page", "0"))); }
        catch (Exception e) { throw new SetupServer.InputException("Ungültige Seite."); }
    }

    /**
     * Union of the members of all this profile's custom lists; suggestions skip these channels.
     */
    private Set<String> assigned() {
        Set<String> ids = new HashSet<>();
        for (String list : settings.customKeys(profile)) ids.addAll(settings.members(profile, list));
        return ids;
    }

    /**
     * Scans every live channel once and keeps those not already in a custom list, not hidden, not
     * dismissed and with a prediction. Channels with no prediction are only counted in unknown.
     * Results come in pages of 50.
     */
    private String suggestions(java.util.Map<String, String> params) throws Exception {
        long revision = settings.revision(profile);
        int requested = page(params);
        Set<String> assigned = assigned(), hidden = settings.hidden(profile), dismissed = settings.dismissed(profile);
        Set<String> seen = new HashSet<>();
        List<JSONObject> found = new ArrayList<>();
        int unknown = 0;
        for (Channel row : catalogue.select("LIVE", "Alle", Collections.emptySet())) {
            // The scan covers the whole catalogue, so an interrupted thread stops it with an
            // InterruptedIOException.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            String id = ChannelStore.sha256Hex(row.key());
            // seen drops later rows that hash to the same id, so each id is suggested once.
            if (!seen.add(id) || assigned.contains(id) || hidden.contains(id) || dismissed.contains(id)) continue;
            ChannelSuggestions.Prediction p = ChannelSuggestions.predict(row);
            if (p == null) unknown++;
            else found.add(new JSONObject().put("id", id).put("name", row.name).put("target", p.target)
                    .put("reason", p.reason).put("certain", p.certain));
        }
        // 120 found items give 119/50 = 2, i.e. pages 0–2; the page is clamped to that range.
        int pages = Math.max(0, (found.size() - 1) / 50);
        int page = Math.min(requested, pages);
        JSONArray rows = new JSONArray();
        for (int i = page * 50; i < Math.min(found.size(), (page + 1) * 50); i++) rows.put(found.get(i));
        unchanged(revision);
        return new JSONObject().put("view", view).put("revision", revision).put("page", page)
                .put("total", found.size()).put("unknown", unknown).put("dismissed", dismissed.size())
                .put("items", rows).toString();
    }

    private String validName(String value) throws SetupServer.InputException {
        try { return BouquetStore.validName(value); }
        catch (IllegalArgumentException e) { throw new SetupServer.InputException(e.getMessage()); }
    }

    /**
     * Validates a JSON command against the current state and returns the mutation unapplied; the
     * returned Change must be passed to apply. Everything the Runnable uses is checked and
     * captured here.
     */
    Change prepare(String body) throws Exception {
        JSONObject command = new JSONObject(body);
        // A different view means the client loaded another profile or catalogue.
        if (!view.equals(command.optString("view")))
            throw new SetupServer.ConflictException("Die Playlist wurde geändert. Bitte neu laden.");
        // The missing revision gets its own message before getLong reads it.
        if (!command.has("revision")) throw new SetupServer.InputException("Listenstand fehlt. Bitte neu laden.");
        long revision = command.getLong("revision");
        unchanged(revision);
        String action = command.optString("action"), group = command.optString("group", "Alle");
        validGroup(group);
        Runnable work;
        switch (action) {
            case "settings": {
                // mode must be one of the four sort modes and startMode either last or fixed; a
                // fixed start must be "Favoriten" or a valid group, while with last the start
                // value is stored unchecked.
                String mode = command.getString("mode"), start = command.getString("start"), startMode = command.getString("startMode");
                if (!Arrays.asList("provider", "alpha", "category", "manual").contains(mode) || !Arrays.asList("last", "fixed").contains(startMode))
                    throw new SetupServer.InputException("Ungültige Sortierung oder Startliste.");
                if (startMode.equals("fixed") && !start.equals("Favoriten")) validGroup(start);
                work = () -> { settings.setMode(profile, mode); settings.setStart(profile, startMode.equals("last"), start); };
                break; }
            case "reset_order": work = () -> settings.resetChannels(profile, group); break;
            case "category": {
                // A JSON null category is passed on to assign as null; any text is trimmed and
                // must then be 1 to 64 characters.
                if (group.equals("Alle")) throw new SetupServer.InputException("Bitte ein Bouquet auswählen.");
                String category = command.isNull("category") ? null : command.getString("category").trim();
                if (category != null && (category.isEmpty() || category.length() > 64))
                    throw new SetupServer.InputException("Bereich muss 1–64 Zeichen haben.");
                work = () -> settings.assign(profile, group, category); break; }
            case "custom_create": {
                String value = validName(command.getString("name"));
                // findCustom returns an empty string when no list has the name; creation also
                // stops once MAX_CUSTOM lists exist.
                if (!settings.findCustom(profile, value).isEmpty() || settings.customKeys(profile).size() >= BouquetStore.MAX_CUSTOM)
                    throw new SetupServer.InputException("Listenname bereits vorhanden oder 128 Listen erreicht.");
                work = () -> settings.createCustom(profile, value); break; }
            case "move_group": {
                if (group.equals("Alle")) throw new SetupServer.InputException("Bitte ein Bouquet auswählen.");
                // The current group order is captured now and handed to the move call when the
                // Change runs.
                List<String> all = groups();
                String beforeGroup = command.optString("before");
                int delta = command.optInt("delta");
                // A non-empty before target takes precedence over delta; optInt yields 0 when
                // delta is absent, so a command with neither is rejected as an invalid direction.
                if (!beforeGroup.isEmpty()) {
                    validGroup(beforeGroup);
                    if (beforeGroup.equals("Alle")) throw new SetupServer.InputException("Ungültiges Ziel.");
                    work = () -> settings.moveBefore(profile, all, group, beforeGroup);
                } else {
                    if (delta != -1 && delta != 1) throw new SetupServer.InputException("Ungültige Richtung.");
                    work = () -> settings.move(profile, all, group, delta);
                }
                break; }
            case "visibility":
            case "move_channel": {
                // Both channel actions require the id among the identities of the group's current
                // rows, so a channel already gone from the list cannot be hidden or moved.
                List<String> visible = catalogue.liveIdentities(rows(group));
                String id = command.getString("id");
                if (!visible.contains(id)) throw new SetupServer.InputException("Sender nicht mehr in dieser Liste. Bitte neu laden.");
                if (action.equals("visibility")) {
                    // Only a real JSON boolean is accepted; a string or number under hidden is
                    // refused.
                    if (!(command.get("hidden") instanceof Boolean))
                        throw new SetupServer.InputException("Ungültige Sichtbarkeit.");
                    boolean hidden = command.getBoolean("hidden");
                    work = () -> settings.hide(profile, id, hidden);
                } else {
                    String beforeId = command.optString("before");
                    int delta = command.optInt("delta");
                    if (!beforeId.isEmpty() && !visible.contains(beforeId))
                        throw new SetupServer.InputException("Zielsender nicht mehr vorhanden.");
                    if (beforeId.isEmpty() && delta != -1 && delta != 1)
                        throw new SetupServer.InputException("Ungültige Richtung.");
                    // An empty before is passed as null so moveChannel falls back to the ±1 delta.
                    work = () -> settings.moveChannel(profile, group, visible, id,
                            beforeId.isEmpty() ? null : beforeId, delta);
                }
                break; }
            case "custom_rename": {
                ownGroup(group);
                String value = validName(command.getString("name"));
                // A name match is allowed when it is the list being renamed itself.
                String conflict = settings.findCustom(profile, value);
                if (!conflict.isEmpty() && !conflict.equals(group))
                    throw new SetupServer.InputException("Listenname bereits vorhanden.");
                work = () -> settings.renameCustom(profile, group, value); break; }
            case "custom_delete": ownGroup(group); work = () -> settings.deleteCustom(profile, group); break;
            case "custom_member": {
                // The target must be one of this profile's custom lists and the channel must be in
                // the source group's rows. With move, the source must also be a custom list
                // different from the target. Adding and removing run in one Runnable, so both
                // happen in the same atomic step.
                String target = command.getString("target"), id = command.getString("id");
                ownGroup(target);
                if (!catalogue.liveIdentities(rows(group)).contains(id))
                    throw new SetupServer.InputException("Sender nicht mehr in dieser Liste.");
                if (command.has("move") && !(command.get("move") instanceof Boolean))
                    throw new SetupServer.InputException("Ungültige Verschiebeauswahl.");
                boolean move = command.optBoolean("move");
                if (move) { ownGroup(group); if (group.equals(target)) throw new SetupServer.InputException("Quell- und Zielliste sind identisch."); }
                work = () -> { settings.addMember(profile, target, id);
                    if (move) settings.removeMember(profile, group, id, true); };
                break; }
            case "custom_remove": {
                ownGroup(group);
                String id = command.getString("id");
                // Membership is checked against the stored ids rather than the arranged rows.
                if (!settings.members(profile, group).contains(id))
                    throw new SetupServer.InputException("Sender nicht mehr in dieser Liste.");
                work = () -> settings.removeMember(profile, group, id, true); break; }
            case "smart_reset": work = () -> settings.resetDismissed(profile); break;
            case "smart_accept":
            case "smart_dismiss": {
                // Batch of 1 to 50 suggestion items, each with an id and, for accept, a target
                // list name.
                JSONArray rows = command.getJSONArray("items");
                if (rows.length() < 1 || rows.length() > 50)
                    throw new SetupServer.InputException("Bitte 1–50 Vorschläge auswählen.");
                // Keeps the first row per id, the same choice the suggestions scan makes.
                java.util.Map<String, Channel> rowsById = new HashMap<>();
                for (Channel row : catalogue.select("LIVE", "Alle", Collections.emptySet()))
                    rowsById.putIfAbsent(ChannelStore.sha256Hex(row.key()), row);
                Set<String> assigned = assigned(), hidden = settings.hidden(profile), dismissed = settings.dismissed(profile);
                Set<String> ids = new HashSet<>(), newLists = new HashSet<>();
                java.util.Map<String, String> targets = new LinkedHashMap<>();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String id = row.getString("id");
                    Channel channel = rowsById.get(id);
                    // Each item must still qualify exactly as in suggestions and appear only once;
                    // one stale item rejects the whole batch.
                    if (channel == null || !ids.add(id) || assigned.contains(id) || hidden.contains(id)
                            || dismissed.contains(id) || ChannelSuggestions.predict(channel) == null)
                        throw new SetupServer.InputException("Vorschlag nicht mehr verfügbar. Bitte neu laden.");
                    if (action.equals("smart_accept")) {
                        String target = validName(row.getString("target"));
                        // New list names are counted once per lower-cased form: with 127 lists and
                        // items targeting "Sport PTV" and "sport ptv", neither existing, one new
                        // list is counted and 128 passes the limit.
                        if (settings.findCustom(profile, target).isEmpty()) newLists.add(target.toLowerCase(Locale.ROOT));
                        targets.put(id, target);
                    }
                }
                if (settings.customKeys(profile).size() + newLists.size() > BouquetStore.MAX_CUSTOM)
                    throw new SetupServer.InputException("Maximal 128 eigene Listen möglich.");
                work = () -> {
                    // Dismissal needs only the validated ids and returns before any list work.
                    if (action.equals("smart_dismiss")) { for (String id : ids) settings.dismiss(profile, id); return; }
                    for (java.util.Map.Entry<String, String> e : targets.entrySet()) {
                        // The list is looked up again at run time because an earlier entry of the
                        // same batch may already have created it.
                        String key = settings.findCustom(profile, e.getValue());
                        if (key.isEmpty()) key = settings.createCustom(profile, e.getValue());
                        settings.addMember(profile, key, e.getKey());
                    }
                }; break; }
            default: throw new SetupServer.InputException("Unbekannte Listenänderung.");
        }
        return new Change(revision, work);
    }

    /**
     * prepare runs outside the lock, so the revision is checked again while holding the settings
     * monitor before the mutation runs atomically; a concurrent edit in between turns into a
     * conflict.
     */
    void apply(Change change) throws Exception {
        synchronized (settings) {
            unchanged(change.revision);
            settings.atomic(change.apply);
        }
    }

    /**
     * Pairs the revision seen by prepare with the deferred mutation.
     */
    static final class Change {
        final long revision; final Runnable apply;
        Change(long revision, Runnable apply) { this.revision = revision; this.apply = apply; }
    }
}
