/*
 * Static helpers turn TMDB JSON into app values. Each field comes from the response in the
 * requested language and falls back to the English response when it is empty or null. value maps
 * missing, null and padded fields to trimmed strings, so "" is the single signal of absent data
 * that translated relies on. uniqueSearch picks a series id only when one search result matches.
 * Show and Season are decoded from a requested/English pair of responses.
 */
package de.eldanex.auroratv;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure TMDB decoding. */

final class Tmdb {
    static String language(Context context) {
        String tag = context.getResources().getConfiguration()
                .getLocales().get(0).toLanguageTag();
        // Accepts a 2–3 letter language with optional 2–8 character alphanumeric subtags, such as
        // "de-DE"; any other tag becomes "en-US".
        return tag.matches("[a-zA-Z]{2,3}(?:-[a-zA-Z0-9]{2,8})*") ? tag : "en-US";
    }
    static String value(JSONObject object, String name) {
        // A null object gives "", so callers may pass a missing English response.
        return object == null || object.isNull(name) ? "" : object.optString(name, "").trim();
    }
    static String translated(JSONObject requested, JSONObject english, String name) {
        String text = value(requested, name);
        return text.isEmpty() ? value(english, name) : text;
    }
    static String poster(String path) {
        // Only a single-segment .jpg or .png path is turned into a URL; anything else, including
        // "", yields "".
        return path.matches("/[A-Za-z0-9._-]+\\.(?:jpg|png)")
                ? "https://image.tmdb.org/t/p/w342" + path : "";
    }
    /**
     * Matches the normalized show name against either the local or the original name. When
     * show.year is positive, first_air_date must also start with that year and a dash. A second
     * match returns 0 at once, so two results both named the same without a year give 0, as do no
     * matches.
     */
    static int uniqueSearch(JSONObject response, TvMaze.Show show) {
        JSONArray results = response.optJSONArray("results");
        if (results == null) return 0;
        int match = 0;
        for (int i = 0; i < results.length(); i++) {
            JSONObject item = results.optJSONObject(i);
            if (item == null) continue;
            String name = SeriesIdentity.normalize(show.name);
            String local = SeriesIdentity.normalize(value(item, "name"));
            String original = SeriesIdentity.normalize(value(item, "original_name"));
            String date = value(item, "first_air_date");
            if (!(name.equals(local) || name.equals(original))
                    || (show.year > 0 && !date.startsWith(show.year + "-"))) continue;
            if (match > 0) return 0;
            match = item.optInt("id", 0);
        }
        return match;
    }

    static final class Show {
        final int id;
        final String language;
        final String name;
        final String summary;
        final String image;
        final String premiered;
        final String ended;
        final String genres;
        final boolean englishFallback;
        Show(JSONObject requested, JSONObject english, String language) throws JSONException {
            this.id = requested.getInt("id");
            // The id must be positive, and a supplied English response must carry the same id. A
            // mismatch throws so fields of different series are never mixed.
            if (id <= 0 || english != null && english.getInt("id") != id)
                throw new JSONException("TMDB identity mismatch");
            this.language = language;
            this.name = translated(requested, english, "name");
            this.summary = translated(requested, english, "overview");
            this.image = poster(translated(requested, english, "poster_path"));
            this.premiered = translated(requested, english, "first_air_date");
            this.ended = translated(requested, english, "last_air_date");
            // True only when the summary shown came from the English response.
            this.englishFallback = value(requested, "overview").isEmpty()
                    && !value(english, "overview").isEmpty();
            JSONArray translatedGenres = requested.optJSONArray("genres");
            // The genre list is taken whole from one response, with no per-entry merge. Entries
            // without a name still add "" to the joined string.
            JSONArray stableGenres = translatedGenres != null && translatedGenres.length() > 0
                    ? translatedGenres : english == null ? null : english.optJSONArray("genres");
            List<String> names = new ArrayList<>();
            for (int i = 0; stableGenres != null && i < stableGenres.length(); i++)
                names.add(value(stableGenres.optJSONObject(i), "name"));
            this.genres = String.join(" · ", names);
        }
        String details() {
            // Name, genres, dates and summary are separated by newlines; " – end" is added only
            // when an end date exists.
            return name + "\n" + genres + "\n" + premiered + (ended.isEmpty() ? "" : " – " + ended)
                    + "\n\n" + summary;
        }
    }

    static final class Season {
        final String summary;
        final Map<Integer, JSONObject> episodes = new HashMap<>();
        /**
         * English episodes are indexed by episode_number first, so each local episode merges with
         * the English one of the same number. Only episodes in the requested list with a positive
         * number are kept, and a repeated number overwrites the earlier one.
         */
        Season(JSONObject requested, JSONObject english) {
            this.summary = translated(requested, english, "overview");
            JSONArray englishEpisodes = english == null ? null : english.optJSONArray("episodes");
            Map<Integer, JSONObject> englishByNumber = new HashMap<>();
            for (int i = 0; englishEpisodes != null && i < englishEpisodes.length(); i++) {
                JSONObject item = englishEpisodes.optJSONObject(i);
                if (item != null) englishByNumber.put(item.optInt("episode_number", -1), item);
            }
            JSONArray localEpisodes = requested.optJSONArray("episodes");
            for (int i = 0; localEpisodes != null && i < localEpisodes.length(); i++) {
                JSONObject item = localEpisodes.optJSONObject(i);
                if (item == null) continue;
                int number = item.optInt("episode_number", -1);
                if (number > 0)
                    episodes.put(number, mergedEpisode(item, englishByNumber.get(number)));
            }
        }
        private JSONObject mergedEpisode(JSONObject requested, JSONObject english) {
            JSONObject result = new JSONObject();
            try {
                // Each of the four fields gets the requested value or its English fallback, with
                // "" when both are empty.
                for (String field : new String[] {"name", "overview", "air_date", "still_path"})
                    result.put(field, translated(requested, english, field));
            } catch (JSONException ignored) {
            }
            return result;
        }
    }
}
