/*
 * Parses a series or episode title into a language tag, season and episode numbers, a release year
 * and a cleaned title, plus a normalized form for matching. The constructor runs these steps in
 * order: strip a language prefix, cut the text at the first episode marker, drop trailing quality
 * tags and separators, then read the year. key() joins the normalized title with the language, and
 * query() gives the title without a bracketed year or a leading "GE" marker.
 */
package de.eldanex.auroratv;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SeriesIdentity {
    private static final Pattern EPISODE = Pattern.compile(
            "(?i)(?:\\bS(\\d{1,3})\\s*[-._ ]?E(\\d{1,4})\\b|\\b(\\d{1,3})x(\\d{1,4})\\b|"
                    + "\\bStaffel\\s*(\\d{1,3})\\s*[-._ ]*(?:Folge|Episode)\\s*(\\d{1,4})\\b)");
    private static final Pattern PREFIX = Pattern.compile(
            "(?i)^\\s*(?:\\[?(DE|GER|GERMAN|EN|ENG|ENGLISH|FR|FRENCH|TR|TURKISH)\\]?\\s*[:|/-]\\s*)");
    private static final Pattern QUALITY = Pattern.compile(
            "(?i)(?:[\\[({| ._-]+(?:720p|1080[pi]|2160p|4k|uhd|fhd|hd|h[ .]?26[45]|hevc|x26[45]|"
                    + "web[- .]?dl|bluray)[\\])} ._-]*)+$");
    private static final Pattern METADATA_PREFIX = Pattern.compile(
            "(?i)^GE(?:\\s*[:|/-]\\s*|\\s+)(?=[\\p{L}\\p{N}])");
    private static final Pattern YEAR = Pattern.compile("(?:\\(|\\[)((?:19|20)\\d{2})(?:\\)|\\])");
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}]+");
    private static final Pattern TRAILING = Pattern.compile("[ ._|:-]+$");

    final String original, normalized, language, title;
    final int season, episode, year;

    SeriesIdentity(String value) {
        original = value == null ? "" : value;
        String rest = original.trim(); String code = "";
        Matcher languageMark = PREFIX.matcher(rest);
        // For example, "[DE]: Dark S01E02 1080p" gives code DE and leaves "Dark S01E02 1080p".
        if (languageMark.find()) { code = languageMark.group(1).toUpperCase(Locale.ROOT);
            rest = rest.substring(languageMark.end()); }
        // ENG and ENGLISH match through the "EN" prefix, and GERMAN through "GER".
        language = code.startsWith("DE") || code.startsWith("GER") ? "German"
                : code.startsWith("EN") ? "English"
                : code.equals("FR") || code.equals("FRENCH") ? "French"
                : code.equals("TR") || code.equals("TURKISH") ? "Turkish" : "";
        int seasonValue = -1, episodeValue = -1; Matcher episodeMark = EPISODE.matcher(rest);
        // Groups come in season/episode pairs: 1-2, 3-4, 5-6
        if (episodeMark.find()) { for (int group = 1; group <= 5; group += 2) {
                if (episodeMark.group(group) != null) { seasonValue = Integer.parseInt(episodeMark.group(group));
                    episodeValue = Integer.parseInt(episodeMark.group(group + 1)); break; } }
            // "S01E02" gives season 1 and episode 2. Everything from the marker on is dropped,
            // including the "1080p" after it, which leaves "Dark ".
            rest = rest.substring(0, episodeMark.start()); }
        season = seasonValue; episode = episodeValue;
        // In the example no quality tag is left, and TRAILING removes the final space, which gives
        // "Dark".
        String clean = QUALITY.matcher(rest).replaceFirst(""); clean = TRAILING.matcher(clean).replaceFirst("");
        // Only a bracketed year from 1900 to 2099 is read, and the result is 0 when there is none.
        // The year stays in the title.
        Matcher releaseYear = YEAR.matcher(clean); year = releaseYear.find() ? Integer.parseInt(releaseYear.group(1)) : 0;
        // The original text is used when cleaning leaves nothing, and normalize turns "Dark" into
        // "dark".
        title = (clean.trim().isEmpty() ? original : clean.trim()); normalized = normalize(title);
    }

    String query() {
        return METADATA_PREFIX.matcher(YEAR.matcher(title).replaceAll("").trim()).replaceFirst("").trim();
    }

    String key() { return normalized + "|" + language; }
    static String normalize(String value) {
        // Accents are removed after NFD decomposition, "ß" becomes "ss", and each run of
        // non-alphanumeric characters collapses to one space, e.g. "Café Dr. Who!" becomes "cafe
        // dr who".
        String folded = MARKS.matcher(Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD))
                .replaceAll("").toLowerCase(Locale.ROOT).replace("ß", "ss");
        return NON_WORD.matcher(folded).replaceAll(" ").trim();
    }
    static boolean hasEpisode(String value) { return value != null && EPISODE.matcher(value).find(); }
}
