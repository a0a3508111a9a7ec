/*
 * Drives the TV menus for ordering, naming, assigning sections to and choosing the start list of
 * bouquets for one profile. open shows the main menu; each choice opens a submenu through the
 * Menus callback, writes the result to BouquetStore, runs changed and then returns to open or to
 * the list picker, so navigation is a chain of callbacks rather than a stack. Every callback first
 * checks active and does nothing once it is false. Custom lists are created, renamed and deleted
 * through text dialogs and confirmation menus.
 */
package de.eldanex.auroratv;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

final class BouquetManager {
    /**
     * Shows a list with a preselected index and reports the chosen index to the action.
     */
    interface Menus {
        void open(String title, List<String> items, int selected, IntConsumer action);
    }

    final Activity activity;
    final BouquetStore store;
    final String profile;
    /**
     * Copy of the bouquet names given at construction, passed with the profile to store.available
     * whenever the current list is needed.
     */
    final List<String> available;
    final Runnable changed, editor;
    final Menus menus;
    /**
     * Checked at the start of every callback, so a choice that arrives once it returns false
     * changes nothing.
     */
    final BooleanSupplier active;

    BouquetManager(Activity activity, BouquetStore store, String profile, List<String> available,
                   Runnable editor, Menus menus, Runnable changed, BooleanSupplier active) {
        this.activity = activity;
        this.store = store;
        this.profile = profile;
        this.available = new ArrayList<>(available);
        this.changed = changed;
        this.menus = menus;
        this.editor = editor;
        this.active = active;
    }

    private List<String> available() {
        return store.available(profile, available);
    }

    private String label(String bouquet) {
        // Custom lists get a prefix so they stand apart from the other bouquets in every menu.
        return (store.isCustom(profile, bouquet) ? "Eigene: " : "") + store.label(profile, bouquet);
    }

    void open() {
        if (!active.getAsBoolean()) return;
        // Item positions map to the branches below; position 4, and any index past 3, opens the
        // external editor.
        menus.open("Senderlisten bearbeiten", Arrays.asList(
                "Startliste: " + store.startLabel(profile),
                "Sortierung: " + modeLabel(),
                "Senderlisten ordnen / Bereiche zuordnen",
                "＋ Eigene Liste anlegen",
                "Vorschläge / Sender am Handy oder PC bearbeiten"), 0, action -> {
            if (!active.getAsBoolean()) return;
            if (action == 0) start();
            else if (action == 1) sort();
            else if (action == 2) editList(null);
            else if (action == 3) name(null);
            else editor.run();
        });
    }

    String modeLabel() {
        switch (store.mode(profile)) {
            case "alpha": return "Alphabetisch A–Z";
            case "category": return "Nach Bereichen";
            case "manual": return "Eigene Reihenfolge";
            default: return "Wie vom Anbieter";
        }
    }

    private void start() {
        // Three fixed entries come before the ordered bouquets, so bouquet k appears at index k +
        // 3.
        List<String> options = new ArrayList<>(Arrays.asList("Zuletzt verwendete Liste", "Alle", "Favoriten"));
        options.addAll(store.ordered(profile, available()));
        List<String> labels = new ArrayList<>();
        for (String option : options) labels.add(label(option));
        menus.open("Live-TV · Startliste", labels, 0, action -> {
            if (!active.getAsBoolean()) return;
            // The first entry keeps the last used list; "Alle" is only its fallback.
            store.setStart(profile, action == 0, action == 0 ? "Alle" : options.get(action));
            changed.run();
            open();
        });
    }

    private void sort() {
        List<String> modes = Arrays.asList("provider", "alpha", "category", "manual");
        menus.open("Senderlisten sortieren", Arrays.asList(
                "Wie vom Anbieter", "Alphabetisch A–Z", "Automatisch nach Bereichen", "Eigene Reihenfolge"),
                Math.max(0, modes.indexOf(store.mode(profile))), action -> {
            if (!active.getAsBoolean()) return;
            store.setMode(profile, modes.get(action));
            changed.run();
            open();
        });
    }

    private void editList(String selected) {
        if (!active.getAsBoolean()) return;
        List<String> ordered = store.ordered(profile, available());
        // With no bouquets a toast explains why and the main menu returns instead of an empty
        // picker.
        if (ordered.isEmpty()) {
            Toast.makeText(activity, "Keine Live-TV-Bouquets vorhanden.", Toast.LENGTH_LONG).show();
            open();
            return;
        }
        List<String> labels = new ArrayList<>();
        for (String one : ordered) labels.add(label(one) + " · " + store.category(profile, one));
        // The bouquet edited last is preselected so returning from edit keeps the cursor in place;
        // null or a missing id gives index 0.
        menus.open("Senderliste auswählen", labels, Math.max(0, ordered.indexOf(selected)), action -> edit(ordered.get(action)));
    }

    private void name(String id) {
        EditText input = new EditText(activity);
        input.setSingleLine();
        // Names are cut at 64 characters in the field itself.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        if (id != null) input.setText(store.label(profile, id));
        new AlertDialog.Builder(activity)
                .setTitle(id == null ? "Eigene Liste anlegen" : "Eigene Liste umbenennen")
                .setView(input)
                .setPositiveButton("Speichern", (dialog, which) -> {
            if (!active.getAsBoolean()) return;
            try {
                if (id == null) store.createCustom(profile, input.getText().toString());
                else store.renameCustom(profile, id, input.getText().toString());
                changed.run();
                open();
            } catch (IllegalArgumentException invalid) {
                Toast.makeText(activity, invalid.getMessage(), Toast.LENGTH_LONG).show();
                name(id);
            }
        })
                .setNegativeButton("Abbrechen", null)
                .show();
    }

    private void edit(String id) {
        if (!active.getAsBoolean()) return;
        List<String> options = new ArrayList<>(Arrays.asList(
                "Eine Position nach oben", "Eine Position nach unten", "An den Anfang", "Ans Ende",
                "Bereich: " + store.category(profile, id), "Als feste Startliste verwenden", "Zur Listenübersicht"));
        // Rename and delete appear only for custom lists, as indices 7 and 8.
        if (store.isCustom(profile, id)) {
            options.add("Eigene Liste umbenennen");
            options.add("Eigene Liste löschen");
        }
        menus.open(label(id), options, 0, action -> {
            if (!active.getAsBoolean()) return;
            if (action < 4) {
                // Indices 0 to 3 map to a step of -1 or +1, or to Integer.MIN_VALUE or MAX_VALUE
                // for first and last place; e.g. "Ans Ende" at index 3 passes MAX_VALUE.
                store.move(profile, available(), id, new int[]{-1, 1, Integer.MIN_VALUE, Integer.MAX_VALUE}[action]);
                changed.run();
            } else if (action == 4) {
                category(id);
                // Branches that open another dialog return here so the list picker is not shown on
                // top of it.
                return;
            } else if (action == 5) {
                store.setStart(profile, false, id);
                changed.run();
            } else if (action == 7) {
                name(id);
                return;
            } else if (action == 8) {
                menus.open("Nur eigene Liste löschen? Sender bleiben erhalten.",
                        Arrays.asList("Abbrechen", "Löschen: " + store.label(profile, id)), 0,
                        confirmed -> {
                    // Only index 1 deletes; choosing "Abbrechen" at index 0 does nothing.
                    if (confirmed == 1 && active.getAsBoolean()) {
                        store.deleteCustom(profile, id);
                        changed.run();
                        open();
                    }
                });
                return;
            }
            // Moves, the fixed start list and index 6 all lead back to the picker with this
            // bouquet preselected.
            editList(id);
        });
    }

    private void category(String id) {
        List<String> existing = store.categories(profile);
        List<String> options = new ArrayList<>();
        // The first entry shows the section detect guesses from the bouquet's label; choosing it
        // stores null.
        options.add("Automatisch erkennen · " + BouquetCategory.detect(store.label(profile, id)));
        options.addAll(existing);
        options.add("Eigener Bereich …");
        menus.open("Bereich zuordnen", options, 0, action -> {
            if (!active.getAsBoolean()) return;
            // The last entry opens a free-text dialog for a new section.
            if (action == options.size() - 1) {
                EditText input = new EditText(activity);
                input.setSingleLine();
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
                new AlertDialog.Builder(activity).setTitle("Eigener Bereich").setView(input)
                        .setPositiveButton("Speichern", (dialog, which) -> {
                    if (!active.getAsBoolean()) return;
                    String text = input.getText().toString().trim();
                    // Blank input shows a hint and returns to the section menu instead of storing
                    // an empty name.
                    if (text.isEmpty()) {
                        Toast.makeText(activity, "Bitte einen Namen eingeben.", Toast.LENGTH_LONG).show();
                        category(id);
                    } else {
                        store.assign(profile, id, text);
                        changed.run();
                        editList(id);
                    }
                }).setNegativeButton("Abbrechen", (dialog, which) -> category(id)).show();
            } else {
                // Indices 1 to n map to the existing sections, shifted by one for the automatic
                // entry at index 0.
                store.assign(profile, id, action == 0 ? null : existing.get(action - 1));
                changed.run();
                editList(id);
            }
        });
    }
}
