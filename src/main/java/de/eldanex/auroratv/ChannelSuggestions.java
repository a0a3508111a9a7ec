/*
 * Guesses a target custom list for a live channel from its name, falling back to its provider
 * group; BouquetWeb uses predict both to list suggestions and to re-check them before accepting.
 * The check order decides ties: pay-TV brand phrases first, then known public and private station
 * names, then the group's category. certain is true only for brand phrases and public stations.
 */
package de.eldanex.auroratv;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Channel-name heuristics that suggest a custom list for a live channel;
 *  predict returns null when no suggestion fits. */
final class ChannelSuggestions {
    /**
     * Entries are compared with the station string, lowercase letters and digits only, so they
     * contain no spaces or punctuation.
     */
    private static final Set<String> PUBLIC = new HashSet<>(Arrays.asList(
            "daserste", "ard", "zdf", "zdfneo", "zdfinfo", "arte", "3sat", "phoenix",
            "tagesschau24", "ardalpha", "one", "kika", "hr", "hrfernsehen", "mdr",
            "wdr", "ndr", "rbb", "br", "swr", "sr"));
    private static final Set<String> PRIVATE = new HashSet<>(Arrays.asList(
            "rtl", "rtl2", "rtlzwei", "superrtl", "rtlup", "nitro", "rtlnitro",
            "sat1", "sat1gold", "pro7", "prosieben", "prosiebenmaxx", "kabel1",
            "kabeleins", "kabeleinsdoku", "vox", "voxup", "tele5", "ntv", "welt",
            "toggo", "toggoplus", "sixx"));

    static final class Prediction {
        final String target, reason; final boolean certain;
        Prediction(String target, String reason, boolean certain) {
            this.target = target; this.reason = reason; this.certain = certain;
        }
    }

    static Prediction predict(Channel channel) {
        // Only LIVE channels qualify, and any name containing "rtl" followed by "+" is excluded,
        // matched case-insensitively.
        if (!channel.kind.equals("LIVE") || channel.name.matches("(?is).*\\brtl\\s*\\+.*"))
            return null;
        String n = SeriesIdentity.normalize(channel.name);
        // Foreign-language prefixes end the prediction, while German ones are stripped: an n of
        // "de das erste hd" becomes "das erste hd", sets hd, reduces to station "daserste" and
        // yields a certain Free-TV.
        if (n.matches("^(?:fr|en|eng|uk|us|it|es|tr|ar|alb|pl|nl) .*")) return null;
        n = n.replaceFirst("^(?:ge|de|deu|ger|german|germany|deutsch) +", "");
        boolean hd = n.matches(".*\\b(?:hd|fhd|uhd|4k|1080p|2160p)\\b.*");
        // Bare station name without quality tags, used for the known-channel lookups
        String station = n.replaceAll("\\b(?:hd|fhd|uhd|sd|4k|1080p|720p|2160p|hevc|backup)\\b", "")
                .replaceAll("[^a-z0-9]", "");

        // Bundesliga is tested before sport, so a name with sky, sport and bundesliga goes to
        // Bundesliga PTV.
        if (n.contains("bundesliga") && (n.contains("sky") || n.contains("dazn") || n.contains("ptv")))
            return new Prediction("Bundesliga PTV", "Sendername nennt Bundesliga und Pay-TV-Marke", true);
        if (n.contains("sky") && n.contains("cinema"))
            return new Prediction("Cinema PTV", "Sky Cinema im Sendernamen", true);
        if ((n.contains("sky") && n.contains("sport")) || n.startsWith("dazn") || n.contains("magenta sport"))
            return new Prediction("Sport PTV", "Sport-/Pay-TV-Marke im Sendernamen", true);

        if (PUBLIC.contains(station)) return new Prediction("Free-TV", "Bekannter öffentlich-rechtlicher Sender", true);
        // Private stations are never certain; the HD flag only switches the target and reason.
        if (PRIVATE.contains(station))
            return new Prediction(hd ? "Privat-HD (prüfen)" : "Free-TV",
                    hd ? "Private HD-Version: Empfangsart bitte prüfen" : "Bekannter privater Sender; Quelle bitte bestätigen",
                    false);

        // With no name match, the group's detected category gives an uncertain suggestion; other
        // categories yield null.
        String category = BouquetCategory.detect(channel.group);
        if (category.equals(BouquetCategory.BUNDESLIGA))
            return new Prediction("Bundesliga PTV", "Hinweis aus Anbietergruppe, Sender nicht eindeutig", false);
        if (category.equals(BouquetCategory.SPORT))
            return new Prediction("Sport PTV", "Hinweis aus Anbietergruppe, Sender nicht eindeutig", false);
        if (category.equals(BouquetCategory.CINEMA))
            return new Prediction("Cinema PTV", "Hinweis aus Anbietergruppe, Sender nicht eindeutig", false);
        return null;
    }
}
