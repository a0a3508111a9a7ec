/*
 * Holds one playlist entry and fixes its kind when constructed. With an empty kind hint, a
 * /series/ or /serien/ path or an episode marker in the name makes it SERIES; otherwise classify
 * decides from the hint or the URL. key() builds the identity string that other code hashes into
 * channel ids.
 */
package de.eldanex.auroratv;

import java.net.URI;
import java.util.Locale;

/** A playable IPTV entry; kind is SERIES, MOVIE or LIVE, taken from the source
 *  hint or guessed from the URL path and the name. */
public final class Channel {
    public final String id, name, group, logo, url, kind;

    public Channel(String id, String name, String group, String logo, String url) {
        this(id, name, group, logo, url, "");
    }

    public Channel(String id, String name, String group, String logo, String url, String kind) {
        this.id = id; this.name = name; this.group = group; this.logo = logo;
        this.url = url;
        this.kind = kind.isEmpty() && (explicitSeriesPath(url) || SeriesIdentity.hasEpisode(name))
                ? "SERIES" : classify(url, kind);
    }

    private static boolean explicitSeriesPath(String rawUrl) {
        int scheme = rawUrl.indexOf("://");
        if (scheme < 0) return false;
        int path = rawUrl.indexOf('/', scheme + 3);
        if (path < 0) return false;
        int query = rawUrl.indexOf('?');
        int anchor = rawUrl.indexOf('#');
        int end = rawUrl.length();
        if (query >= 0) end = Math.min(end, query);
        if (anchor >= 0) end = Math.min(end, anchor);
        if (path >= end) return false;
        String loweredPath = rawUrl.substring(path, end).toLowerCase(Locale.ROOT);
        return loweredPath.contains("/series/") || loweredPath.contains("/serien/");
    }

    /**
     * A recognised hint wins, compared case-insensitively. Otherwise the parsed URI path is used;
     * if parsing fails, or getPath is null for an opaque URI, the whole lowercased string is
     * searched instead.
     */
    static String classify(String rawUrl, String hint) {
        String type = hint.toLowerCase(Locale.ROOT);
        if (type.equals("series") || type.equals("serie")) return "SERIES";
        if (type.equals("movie") || type.equals("vod") || type.equals("film")) return "MOVIE";
        if (type.equals("live")) return "LIVE";

        String path;
        try { path = new URI(rawUrl).getPath().toLowerCase(Locale.ROOT); }
        catch (Exception e) { path = rawUrl.toLowerCase(Locale.ROOT); }
        if (path.contains("/series/") || path.contains("/serien/")) return "SERIES";
        // The file extension test looks only at the end of the path.
        if (path.contains("/movie/") || path.contains("/movies/") || path.contains("/vod/")
                || path.matches(".*\\.(mp4|mkv|avi|mov|m4v)$")) return "MOVIE";
        return "LIVE";
    }

    /**
     * Without an id the identity is name|group; with one it is id|name.
     */
    public String key() { return id.isEmpty() ? name + "|" + group : id + "|" + name; }
}
