/*
 * Checks BouquetStore, which keeps each profile's list order, sort mode, start list, own lists,
 * hidden channels and categories in a Vault. It is tested directly and through BouquetWeb and
 * BouquetManager. Each test gets a fresh Vault and store after KeyStoreStandIn is installed; web()
 * adds a four-channel ChannelStore, which tearDown closes. Web commands pass through prepare and
 * then apply, carrying the view and revision of an earlier read. An older revision is refused with
 * SetupServer.ConflictException, even for a change prepared before the revision moved. A second
 * BouquetStore over the same Vault shows what was saved.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;


import de.eldanex.auroratv.stubs.KeyStoreStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BouquetStoreTest {
    private Context context;
    private Vault vault;
    private BouquetStore store;
    /**
     * Set only by web(); tearDown closes it when a test created one.
     */
    private ChannelStore catalogue;

    @Before
    public void setUp() {
        KeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        vault = new Vault(context);
        store = new BouquetStore(vault);
    }

    @After
    public void tearDown() {
        if (catalogue != null) catalogue.close();
    }

    private static Channel live(String name, String group) {
        // Id and logo are empty and the kind is LIVE. The URL comes from the name's hashCode, so a
        // given name always maps to the same URL.
        return new Channel("", name, group, "", "http://provider.test/live/u/p/" + name.hashCode() + ".ts", "LIVE");
    }

    private BouquetWeb web() throws Exception {
        catalogue = ChannelStore.create(context);
        for (Channel c : Arrays.asList(live("ZDF HD", "DE Free"), live("Das Erste", "DE Free"),
                live("Sky Sport 1", "Sky Sport"), live("Sky Cinema Action", "Sky Sport")))
            catalogue.add(c);
        // finish() ends the import before the catalogue is handed to BouquetWeb for profile "p1".
        catalogue.finish();
        return new BouquetWeb("p1", "Meine Playlist", catalogue, store);
    }

    private static void send(BouquetWeb web, JSONObject read, JSONObject command) throws Exception {
        // prepare turns the JSON into a Change and apply commits it. The view and revision come
        // from the read the command was based on.
        web.apply(web.prepare(command.put("view", read.getString("view"))
                .put("revision", read.getLong("revision")).toString()));
    }

    private static JSONObject read(BouquetWeb web, String... params) throws Exception {
        Map<String, String> query = new HashMap<>();
        // params alternate keys and values; for example, read(web, "group", "DE Free") asks for
        // group=DE Free.
        for (int i = 0; i < params.length; i += 2) query.put(params[i], params[i + 1]);
        return new JSONObject(web.read(query));
    }

    private static String id(JSONObject read, String name) throws Exception {
        JSONArray rows = read.getJSONArray("channels");
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("name").equals(name)) return rows.getJSONObject(i).getString("id");
        throw new AssertionError(name);
    }

    /** The bouquet page's commands change the stored lists, which survive a new store. */
    @Test
    public void webEditorChangesAndKeepsLists() throws Exception {
        BouquetWeb web = web();
        JSONObject all = read(web);
        assertEquals(4, all.getInt("total"));
        // Group 1 of the listing is "Sky Sport", which is tagged automatically with
        // BouquetCategory.SPORT.
        assertEquals("Sky Sport", all.getJSONArray("groups").getJSONObject(1).getString("key"));
        assertEquals(BouquetCategory.SPORT, all.getJSONArray("groups").getJSONObject(1).getString("automatic"));

        send(web, all, new JSONObject().put("action", "custom_create").put("name", "Lieblinge"));
        JSONObject after = read(web);
        // The lookup is in capitals, so findCustom matches "Lieblinge" regardless of case.
        String list = store.findCustom("p1", "LIEBLINGE");
        // One applied command raises the revision by exactly one.
        assertEquals(all.getLong("revision") + 1, after.getLong("revision"));
        send(web, after, new JSONObject().put("action", "custom_member").put("target", list).put("id", id(after, "ZDF HD")));
        send(web, read(web), new JSONObject().put("action", "visibility").put("id", id(after, "Das Erste")).put("hidden", true));
        // delta -1 within "DE Free" moves "Das Erste" above "ZDF HD", as the reopened listing
        // shows.
        send(web, read(web, "group", "DE Free"), new JSONObject().put("action", "move_channel").put("group", "DE Free")
                .put("id", id(after, "Das Erste")).put("delta", -1));
        send(web, read(web), new JSONObject().put("action", "settings").put("mode", "alpha")
                .put("start", list).put("startMode", "fixed"));

        // Suggestions: Sky Sport 1 goes to a new list "Sport PTV", Sky Cinema is dismissed.
        JSONObject smart = read(web, "smart", "1");
        assertEquals(2, smart.getInt("total"));
        send(web, smart, new JSONObject().put("action", "smart_accept").put("items", new JSONArray()
                .put(new JSONObject().put("id", id(after, "Sky Sport 1")).put("target", "Sport PTV"))));
        send(web, read(web), new JSONObject().put("action", "smart_dismiss").put("items", new JSONArray()
                .put(new JSONObject().put("id", id(after, "Sky Cinema Action")))));
        JSONObject rest = read(web, "smart", "1");
        assertEquals(0, rest.getInt("total"));
        assertEquals(1, rest.getInt("dismissed"));

        // A new BouquetStore over the same Vault must see the same revision and every change made
        // above.
        BouquetWeb reopened = new BouquetWeb("p1", "Meine Playlist", catalogue, new BouquetStore(vault));
        JSONObject stored = read(reopened, "group", "DE Free");
        assertEquals(read(web).getLong("revision"), stored.getLong("revision"));
        assertEquals("Das Erste", stored.getJSONArray("channels").getJSONObject(0).getString("name"));
        assertTrue(stored.getJSONArray("channels").getJSONObject(0).getBoolean("hidden"));
        // Row 1 of "DE Free" is "ZDF HD", the member added to the own list.
        assertEquals(list, stored.getJSONArray("channels").getJSONObject(1).getJSONArray("lists").getString(0));
        assertEquals("alpha", stored.getString("mode"));
        assertEquals("fixed", stored.getString("startMode"));
        JSONArray groups = stored.getJSONArray("groups");
        // Alphabetical mode orders the groups: "DE Free" first, then the own list, and the
        // suggested list "Sport PTV" at index 3 with category SPORT.
        assertEquals("DE Free", groups.getJSONObject(0).getString("key"));
        assertEquals("Lieblinge", groups.getJSONObject(1).getString("name"));
        assertEquals(1, groups.getJSONObject(1).getInt("memberCount"));
        assertEquals("Sport PTV", groups.getJSONObject(3).getString("name"));
        assertEquals(BouquetCategory.SPORT, groups.getJSONObject(3).getString("category"));
    }

    /** A command made against an older revision is refused, before and after validation. */
    @Test
    public void staleRevisionConflicts() throws Exception {
        BouquetWeb web = web();
        JSONObject first = read(web);
        // Prepared on the first revision but applied only after another change, so apply must
        // check the revision again.
        BouquetWeb.Change pending = web.prepare(new JSONObject().put("view", first.getString("view"))
                .put("revision", first.getLong("revision")).put("action", "smart_reset").put("group", "Alle").toString());
        send(web, first, new JSONObject().put("action", "category").put("group", "DE Free").put("category", "Nachrichten"));
        assertThrows(SetupServer.ConflictException.class, () -> web.apply(pending));
        // A command built on the same old read is refused as a whole.
        assertThrows(SetupServer.ConflictException.class, () -> send(web, first,
                new JSONObject().put("action", "custom_create").put("name", "Neu")));
        // The category change that moved the revision did take effect.
        assertTrue(read(web).getJSONArray("categories").toString().contains("Nachrichten"));
    }

    /** The TV menus set the sort mode and move a list to the end. */
    @Test
    public void managerMenusChangeStore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<IntConsumer> actions = new ArrayList<>();
        List<List<String>> shown = new ArrayList<>();
        // The chooser callback records each menu's items and action instead of showing a dialog.
        // So actions.get(n) is the nth menu the manager opened, and accept(i) picks its item i.
        BouquetManager manager = new BouquetManager(activity, store, "p1", Arrays.asList("A", "B", "C"), () -> { },
                (title, items, selected, action) -> { shown.add(items); actions.add(action); }, () -> { }, () -> true);
        manager.open();
        // After the first two choices the mode is manual; the next three move "A" to the end.
        actions.get(0).accept(1);
        actions.get(1).accept(3);
        assertEquals("manual", store.mode("p1"));
        actions.get(2).accept(2);
        actions.get(3).accept(0);
        actions.get(4).accept(3);
        assertEquals(Arrays.asList("B", "C", "A"), store.ordered("p1", store.available("p1", Arrays.asList("A", "B", "C"))));
        // The third menu shown reflects the new mode in its second entry.
        assertEquals("Sortierung: Eigene Reihenfolge", shown.get(2).get(1));
    }

    @Test
    public void orderFollowsMode() {
        List<String> groups = Arrays.asList("Sky Bundesliga", "ARD ZDF", "Ausland", "Free privat");
        String own = store.createCustom("p1", "Ältere");
        List<String> all = store.available("p1", groups);
        // The default order keeps the given groups and puts the own list after them.
        assertEquals(Arrays.asList("Sky Bundesliga", "ARD ZDF", "Ausland", "Free privat", own), store.ordered("p1", all));
        store.setMode("p1", "alpha");
        // Alphabetical order puts the own list "Ältere" first here.
        assertEquals(Arrays.asList(own, "ARD ZDF", "Ausland", "Free privat", "Sky Bundesliga"), store.ordered("p1", all));
        store.setMode("p1", "category");
        store.assign("p1", own, "Archiv");
        // With the own list assigned to "Archiv", category mode places it between "Sky Bundesliga"
        // and "Ausland".
        assertEquals(Arrays.asList("ARD ZDF", "Free privat", "Sky Bundesliga", own, "Ausland"), store.ordered("p1", all));
        // Moves count in the displayed order and switch to the own order; the ends are clamped.
        store.move("p1", all, "Ausland", Integer.MIN_VALUE);
        assertEquals("manual", store.mode("p1"));
        store.move("p1", all, "ARD ZDF", Integer.MAX_VALUE);
        store.move("p1", all, own, -7);
        store.moveBefore("p1", all, "Sky Bundesliga", "Free privat");
        // Trace from [ARD ZDF, Free privat, Sky Bundesliga, own, Ausland]: MIN_VALUE puts Ausland
        // first and MAX_VALUE puts ARD ZDF last. Then -7 clamps own to the front, and moveBefore
        // puts Sky Bundesliga ahead of Free privat.
        assertEquals(Arrays.asList(own, "Ausland", "Sky Bundesliga", "Free privat", "ARD ZDF"), store.ordered("p1", all));
        // A list the stored order does not know yet comes last; a vanished one is left out.
        assertEquals(Arrays.asList(own, "Sky Bundesliga", "ARD ZDF", "Neu"),
                store.ordered("p1", Arrays.asList("ARD ZDF", "Sky Bundesliga", "Neu", own)));
        store.assign("p1", own, null);
        // Clearing the category with null leaves the list in OTHER.
        assertEquals(BouquetCategory.OTHER, store.category("p1", own));
    }

    @Test
    public void ownListNamesAndLimits() {
        // validName trims its input. Blank names, 65 characters, and the reserved names "alle" and
        // "Favoriten" are rejected.
        assertEquals("Kino", BouquetStore.validName("  Kino "));
        for (String bad : Arrays.asList(" ", "x".repeat(65), "alle", "Favoriten"))
            assertThrows(IllegalArgumentException.class, () -> BouquetStore.validName(bad));
        String kino = store.createCustom("p1", "Kino");
        // Names are unique per profile regardless of case, but a list may be renamed to a case
        // variant of its own name.
        assertThrows(IllegalArgumentException.class, () -> store.createCustom("p1", "KINO"));
        store.renameCustom("p1", kino, "KINO");
        assertEquals("KINO", store.label("p1", kino));
        String sport = store.createCustom("p1", "Sport");
        assertThrows(IllegalArgumentException.class, () -> store.renameCustom("p1", sport, "kino"));
        assertEquals("", store.findCustom("p1", "Kinder"));
        // Kino and Sport plus 126 more make 128 lists, all accepted; the 129th is refused.
        for (int i = 2; i < 128; i++) store.createCustom("p1", "Liste " + i);
        assertThrows(IllegalArgumentException.class, () -> store.createCustom("p1", "Zu viel"));
        // Deleting the fixed start list falls back to "Alle"; the other profile is untouched.
        store.setStart("p1", false, sport);
        assertEquals("Sport", store.startLabel("p1"));
        store.deleteCustom("p1", sport);
        assertEquals("Alle", store.startValue("p1"));
        assertEquals(Collections.emptyList(), store.customKeys("p2"));
    }

    @Test
    public void batchIsOneChangeAndFailedBatchLeavesNothing() {
        String list = store.createCustom("p1", "Kino");
        long revision = store.revision("p1");
        // The three changes inside atomic count as a single revision step.
        store.atomic(() -> { store.addMember("p1", list, "a"); store.addMember("p1", list, "b"); store.hide("p1", "c", true); });
        assertEquals(revision + 1, store.revision("p1"));
        // A change that changes nothing is no change.
        store.addMember("p1", list, "a");
        // Adding an existing member and unhiding a channel that is not hidden both leave the
        // revision unchanged.
        store.hide("p1", "x", false);
        assertEquals(revision + 1, store.revision("p1"));
        assertThrows(IllegalArgumentException.class, () -> store.atomic(() -> {
            // The duplicate name "kino" throws inside the batch, so the earlier removal of "a" is
            // undone as well.
            store.removeMember("p1", list, "a", true);
            store.createCustom("p1", "kino");
        }));
        assertEquals(revision + 1, store.revision("p1"));
        // Checked both in a new store over the Vault and in the live one, so neither the saved
        // state nor the in-memory state kept the removal.
        assertEquals(Arrays.asList("a", "b"), new BouquetStore(vault).members("p1", list));
        assertEquals(Arrays.asList("a", "b"), store.members("p1", list));
    }
}
