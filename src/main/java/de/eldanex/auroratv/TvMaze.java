/*
 * Turns TVmaze JSON responses into Show values, episode lookups and ranked search matches. Text
 * fields pass through string, which maps missing or null values to empty strings, and plain, which
 * turns HTML into trimmed text. Image URLs are kept only from the TVmaze static host. automatic
 * ranks search results by score and returns one show only when the name matches and no rival comes
 * close. Episodes and episode both refuse to answer for a season and number pair that occurs more
 * than once.
 */
package de.eldanex.auroratv;

import android.text.Html;

import java.io.InterruptedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TvMaze {
  static final String LICENSE = "https://creativecommons.org/licenses/by-sa/4.0/";

  static final class Show {
    final JSONObject json; final int id; final String name, summary, image, language,
        status, premiered, ended, genres, imdb, tvdb, url; final int year; final double rating;
    Show(JSONObject value) throws JSONException {
      json = value; id = value.optInt("id", 0);
      // A missing or non-positive id rejects the whole show, and search then skips it.
      if (id <= 0) throw new JSONException("Ungültige TVmaze-ID");
      name = string(value, "name"); summary = plain(string(value, "summary")); image = image(value);
      language = string(value, "language"); status = string(value, "status");
      premiered = string(value, "premiered"); ended = string(value, "ended");
      // A premiere of "2014-09-05" gives the year 2014. Any other format gives 0, which means the
      // year is unknown.
      year = premiered.matches("\\d{4}-.*") ? Integer.parseInt(premiered.substring(0, 4)) : 0;
      JSONObject external = value.optJSONObject("externals");
      String imdbCode = string(external, "imdb"); imdb = imdbCode.matches("tt\\d{5,12}") ? imdbCode : "";
      String tvdbCode = string(external, "thetvdb");
      // Only a positive number of up to 12 digits with no leading zero is kept, the same form the
      // client's endpoint rules allow.
      tvdb = tvdbCode.matches("[1-9][0-9]{0,11}") ? tvdbCode : "";
      JSONObject ratingObject = value.optJSONObject("rating");
      double parsedRating = ratingObject != null && !ratingObject.isNull("average")
          ? ratingObject.optDouble("average", Double.NaN) : Double.NaN;
      // A null, missing or out-of-range average becomes NaN, and details then omits the rating
      // line.
      rating = parsedRating >= 0 && parsedRating <= 10 ? parsedRating : Double.NaN;
      JSONArray genreArray = value.optJSONArray("genres"); List<String> values = new ArrayList<>();
      if (genreArray != null) for (int index = 0; index < genreArray.length(); index++)
        values.add(genreArray.optString(index));
      genres = String.join(" · ", values); url = "https://www.tvmaze.com/shows/" + id;
    }
    String label() { return name + (year > 0 ? " (" + year + ")" : ""); }
    String details() {
      return genres + "\n" + language + " · " + status + "\n"
          + premiered + (ended.isEmpty() ? "" : " – " + ended)
          + (Double.isNaN(rating) ? "" : "\nTVmaze: " + rating + "/10")
          + "\n" + (imdb.isEmpty() ? "" : "IMDb-ID: " + imdb)
              + (tvdb.isEmpty() ? "" : " · TheTVDB-ID: " + tvdb) + "\n\n" + summary;
    }
  }

  static final class Episodes {
    /**
     * The key packs the season into the high 32 bits and the episode into the low 32 bits. Season
     * 2, episode 5 gives (2L << 32) | 5.
     */
    private final Map<Long, JSONObject> numbered = new HashMap<>();

    /**
     * This returns null for an invalid number, a missing pair, or a pair stored as null because it
     * was duplicated.
     */
    JSONObject get(int season, int episode) { return season < 0 || episode <= 0 ? null
        : numbered.get(((long) season << 32) | (episode & 0xffffffffL)); }
  }

  static String string(JSONObject object, String name) {
    return object == null || object.isNull(name) ? "" : object.optString(name, "");
  }

  static String plain(String html) {
    // The input is capped at 32768 characters, and script and style blocks are removed with their
    // contents before Html.fromHtml parses the rest.
    CharSequence text = Html.fromHtml((html == null ? "" : html.substring(0,
        Math.min(html.length(), 32768))).replaceAll("(?is)<(script|style)\\b[^>]*>.*?</\\1\\s*>", ""), Html.FROM_HTML_MODE_LEGACY);
    return text.toString().trim();
  }

  static String image(JSONObject show) {
    String value = string(show == null ? null : show.optJSONObject("image"), "medium");
    try {
      URI uri = URI.create(value);
      // Only an https URL on static.tvmaze.com without user info is kept. Anything else, including
      // an unparsable string, gives an empty image.
      return "https".equals(uri.getScheme()) && "static.tvmaze.com".equals(uri.getHost())
          && uri.getUserInfo() == null ? value : "";
    } catch (Exception invalid) { return ""; }
  }

  static Episodes episodeData(String body) throws Exception {
    JSONArray episodes = describedArray(body);
    Episodes result = new Episodes();
    for (int index = 0; index < episodes.length(); index++) {
      JSONObject episode = episodes.optJSONObject(index);
      if (episode == null || episode.isNull("number")) continue;
      int season = episode.optInt("season", -1);
      int number = episode.optInt("number", -1);
      if (season >= 0 && number > 0)
        result.numbered.put((((long) season) << 32) | (number & 0xffffffffL),
            result.numbered.containsKey((((long) season) << 32) | (number & 0xffffffffL)) ? null : episode);
    }
    return result;
  }

  static JSONArray describedArray(String body) throws Exception {
    JSONArray result = new JSONArray(body);
    for (int index = 0; index < result.length(); index++) {
      // The check runs once per item, so a canceled request stops converting large episode lists
      // early.
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
      JSONObject item = result.optJSONObject(index);
      if (item != null) item.put("_aurora_summary", plain(string(item, "summary")));
    }
    return result;
  }

  static List<Show> search(String body) throws JSONException {
    List<Show> results = new ArrayList<>();
    JSONArray array = new JSONArray(body);
    // Only the first 50 results are read, and entries that cannot be built as a Show are skipped.
    for (int index = 0; index < Math.min(array.length(), 50);
        index++) {
      JSONObject entry = array.optJSONObject(index);
      JSONObject show = entry == null ? null : entry.optJSONObject("show");
      if (show == null) continue;
      try { results.add(new Show(show)); } catch (JSONException ignored) {}
    }
    return results;
  }

  static String imdb(String value) {
    return value != null && value.matches("tt\\d{5,12}") ? value : "";
  }

  /**
   * Maps "imdb:tt1234567" or "tt1234567" to an IMDb lookup path and "tvdb:81189" to a TheTVDB
   * lookup path. Anything else gives an empty string.
   */
  static String lookup(String source) {
    String value = source == null ? "" : source;
    if (value.startsWith("imdb:")) value = value.substring(5);
    if (!imdb(value).isEmpty())
      return "/lookup/shows?imdb=" + value;
    if (value.matches("tvdb:[1-9][0-9]{0,11}"))
      return "/lookup/shows?thetvdb=" + value.substring(5);
    return "";
  }

  static List<Show> ranked(SeriesIdentity identity, List<Show> shows) {
    List<Show> copy = new ArrayList<>(shows);
    // The order is descending by score. List.sort is stable, so results with equal scores keep
    // their original order.
    copy.sort((left, right) -> Double.compare(score(identity, right), score(identity, left)));
    return copy;
  }

  /**
   * A normalized name mismatch scores 0, and a known year that differs scores 0.40. Otherwise the
   * score is 0.99 with a year or 0.95 without one, plus 0.005 for a matching language.
   */
  static double score(SeriesIdentity identity, Show show) {
    if (!SeriesIdentity.normalize(identity.query()).equals(SeriesIdentity.normalize(show.name))) return 0;
    if (identity.year > 0 && show.year != identity.year) return 0.40;
    return (identity.year > 0 ? 0.99 : 0.95)
        + (!identity.language.isEmpty() && identity.language.equalsIgnoreCase(show.language) ? 0.005 : 0);
  }

  /**
   * The alternate names in akas are tried only when the canonical name scores 0, and they use the
   * same scale.
   */
  static double score(SeriesIdentity identity, Show show, JSONArray akas) {
    double canonical = score(identity, show);
    if (canonical > 0 || akas == null) return canonical;
    for (int index = 0; index < akas.length(); index++) {
      JSONObject aka = akas.optJSONObject(index);
      if (aka != null
          && SeriesIdentity.normalize(identity.query()).equals(SeriesIdentity.normalize(string(aka, "name"))))
        return identity.year > 0 && show.year != identity.year ? 0.40
            : (identity.year > 0 ? 0.99 : 0.95)
            + (!identity.language.isEmpty() && identity.language.equalsIgnoreCase(show.language)
            ? 0.005 : 0);
    }
    return 0;
  }

  static Show automatic(SeriesIdentity identity, List<Show> shows) {
    List<Show> ranked = ranked(identity, shows);
    // The top score must reach 0.94 and beat the runner-up by 0.12. Two same-named shows with no
    // year score 0.95 each and give null, while 0.99 against 0.40 picks the first.
    if (ranked.isEmpty() || score(identity, ranked.get(0)) < 0.94) return null;
    if (ranked.size() > 1 && score(identity, ranked.get(0)) - score(identity, ranked.get(1)) < 0.12)
      return null;
    return ranked.get(0);
  }

  /**
   * This scans linearly and returns null when there is no match or when the pair occurs twice.
   */
  static JSONObject episode(JSONArray episodes, int season, int number) {
    if (season < 0 || number <= 0 || episodes == null) return null;
    JSONObject match = null;
    for (int index = 0; index < episodes.length(); index++) {
      JSONObject candidate = episodes.optJSONObject(index);
      if (candidate == null || candidate.isNull("number")) continue;
      if (candidate.optInt("season", -2) != season
          || candidate.optInt("number", -2) != number) continue;
      if (match != null) return null;
      match = candidate;
    }
    return match;
  }
}
