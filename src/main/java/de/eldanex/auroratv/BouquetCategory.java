/*
 * Guesses a preset section for a bouquet from its name and gives each section a sort rank. detect
 * matches whole words in the normalized name, testing pay-TV markers first and then public and
 * private free-TV hints; rank orders sections by their position in PRESETS.
 */
package de.eldanex.auroratv;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class BouquetCategory {
    static final String PUBLIC = "Free-TV · öffentlich-rechtlich", PRIVATE = "Free-TV · privat",
            SPORT = "Sport · Pay-TV", CINEMA = "Cinema · Pay-TV", BUNDESLIGA = "Bundesliga · Pay-TV",
            OTHER = "Weitere Bouquets";
    static final List<String> PRESETS = Collections.unmodifiableList(Arrays.asList(
            PUBLIC, PRIVATE, BUNDESLIGA, SPORT, CINEMA, OTHER));

    private static boolean word(String text, String token) {
        // Padding both sides with spaces lets only whole space-separated tokens match, so ard
        // matches in "ard zdf" but not in "standard".
        return (" " + text + " ").contains(" " + token + " ");
    }

    static String detect(String name) {
        String text = SeriesIdentity.normalize(name);
        // Any pay marker wins over the free-TV rules below; inside pay TV, bundesliga is tested
        // before cinema and sport, so a name with both bundesliga and sport goes to BUNDESLIGA.
        if (word(text, "pay") || word(text, "paytv") || word(text, "ptv")
                || word(text, "sky") || word(text, "dazn") || word(text, "ppv")) {
            if (word(text, "bundesliga")) return BUNDESLIGA;
            if (word(text, "cinema") || word(text, "kino") || word(text, "movies") || word(text, "filme")) return CINEMA;
            if (word(text, "sport") || word(text, "sports") || word(text, "dazn")) return SPORT;
            return OTHER;
        }
        // The phrase is a plain substring test on the normalized text; ard alone is not enough, it
        // needs zdf as well.
        if (text.contains("offentlich rechtlich") || word(text, "oer") || (word(text, "ard") && word(text, "zdf")))
            return PUBLIC;
        if ((word(text, "free") || word(text, "fta") || word(text, "frei"))
                && (word(text, "privat") || word(text, "private"))) return PRIVATE;
        return OTHER;
    }

    static int rank(String category) {
        int index = PRESETS.indexOf(category);
        // Unknown or null names rank last, level with OTHER at index 5.
        return index < 0 ? PRESETS.size() - 1 : index;
    }
}
