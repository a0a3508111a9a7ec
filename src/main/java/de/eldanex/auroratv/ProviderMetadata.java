/*
 * Reads a provider's series info JSON into an Info object with cleaned text fields and an ordered
 * map of Episodes. It also filters series search results to those matching a SeriesIdentity by
 * normalized title and year. The value, text and image helpers turn JSON nulls, the literal
 * "null", HTML markup and unusable image URLs into empty or cleaned strings.
 */
package de.eldanex.auroratv;

import android.text.Html;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parsed XC series metadata. */
final class ProviderMetadata {
    final static class Info {
        final JSONObject raw;
        final String id, name, plot, image, cast, genre, director, date,
                rating, duration;
        final Map<String, Episode> episodes = new LinkedHashMap<>();

        Info(String id, JSONObject raw) {
            this.id = id;
            this.raw = raw;
            // "info" may be absent. value then returns "" for every key, so all text fields are
            // empty.
            JSONObject info = raw.optJSONObject("info");
            name = text(value(info, "name"));
            String rawPlot = value(info, "plot");
            // Falls back to "description" when "plot" is empty.
            plot = text(rawPlot.isEmpty()
                    ? value(info, "description") : rawPlot);
            image = image(info);
            cast = text(value(info, "cast"));
            genre = text(value(info, "genre"));
            director = text(value(info, "director"));
            String releaseDate = value(info, "releaseDate");
            // Accepts both spellings of the release date key. Dates are not passed through text.
            date = releaseDate.isEmpty()
                    ? value(info, "releasedate") : releaseDate;
            rating = value(info, "rating");
            duration = value(info, "duration");
            JSONObject episodeGroups = raw.optJSONObject("episodes");
            if (episodeGroups != null) {
                for (Iterator<String> groupKeys = episodeGroups.keys();
                     groupKeys.hasNext(); ) {
                    String key = groupKeys.next();
                    int season = -1;
                    // Group keys are season numbers. A key that is not a number gives season -1,
                    // which the episode's own "season" field can still override.
                    try { season = Integer.parseInt(key); } catch (Exception ignored) {}
                    JSONArray items = episodeGroups.optJSONArray(key);
                    if (items == null) continue;
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.optJSONObject(index);
                        if (item == null) continue;
                        Episode parsed = new Episode(item, season);
                        // Episodes without an id are skipped. A repeated id replaces the earlier
                        // Episode but keeps the map position of its first insertion.
                        if (!parsed.id.isEmpty()) episodes.put(parsed.id, parsed);
                    }
                }
            }
        }

        /**
         * Adds only non-empty fields, one per line, with labels. The plot comes last after a blank
         * line.
         */
        String details() {
            List<String> lines = new ArrayList<>();
            if (!name.isEmpty()) lines.add(name);
            if (!genre.isEmpty()) lines.add(genre);
            if (!date.isEmpty()) lines.add("Erschienen: " + date);
            if (!rating.isEmpty()) lines.add("Bewertung: " + rating);
            if (!duration.isEmpty()) lines.add("Laufzeit: " + duration);
            if (!director.isEmpty()) lines.add("Regie: " + director);
            if (!plot.isEmpty()) lines.add("\n" + plot);
            return String.join("\n", lines);
        }
    }

    final static class Episode {
        final String id, title, plot, image, date;
        final int season, number;

        Episode(JSONObject item, int fallbackSeason) {
            id = value(item, "id");
            title = value(item, "title");
            // The episode's own season wins over the season from its group key. A missing episode
            // number is -1.
            season = item.optInt("season", fallbackSeason);
            number = item.optInt("episode_num", -1);
            JSONObject info = item.optJSONObject("info");
            plot = text(value(info, "plot"));
            image = image(info);
            date = value(info, "releasedate");
        }
    }

    static String value(JSONObject object, String key) {
        // A missing key, JSON null or the text "null" all give "", so callers only need to check
        // isEmpty.
        if (object == null || object.isNull(key)) return "";
        String value = object.optString(key, "").trim();
        return value.equals("null") ? "" : value;
    }

    static String text(String value) {
        // Converts HTML to plain text, turns runs of tabs and spaces into one space, and cuts
        // three or more newlines down to a single blank line.
        return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString()
                .replaceAll("[\\t ]+", " ").replaceAll("\\n{3,}", "\n\n").trim();
    }

    static String image(JSONObject object) {
        // Returns the first of these keys that Playlist.httpUrl accepts. A value it rejects moves
        // on to the next key, and "" means none worked.
        for (String key : new String[] {"cover", "movie_image", "stream_icon"}) {
            String value = value(object, key);
            if (!value.isEmpty()) {
                try { return Playlist.httpUrl(value); } catch (Exception ignored) {}
            }
        }
        return "";
    }

    /**
     * Return every provider series whose full normalized title matches exactly,
     * whose year does not conflict and which has a numeric series id.
     */
    static List<JSONObject> candidates(JSONArray results, SeriesIdentity identity) {
        // Titles are compared whole after normalization. The year filter applies only when both
        // sides have a year above 0. The series_id pattern admits at most 18 digits, so any
        // accepted id fits in a long.
        String expected = SeriesIdentity.normalize(identity.query());
        List<JSONObject> matches = new ArrayList<>();
        for (int index = 0; index < results.length(); index++) {
            JSONObject item = results.optJSONObject(index);
            if (item == null) continue;
            SeriesIdentity actual = new SeriesIdentity(value(item, "name"));
            if (!SeriesIdentity.normalize(actual.query()).equals(expected)) continue;
            if (identity.year > 0 && actual.year > 0
                    && identity.year != actual.year) continue;
            String id = value(item, "series_id");
            if (id.matches("[0-9]{1,18}")) matches.add(item);
        }
        return matches;
    }
}
