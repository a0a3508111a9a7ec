/*
 * Turns a profile's provider config into API credentials, builds player_api.php URLs from them,
 * and maps a playlist channel URL back to the provider's numeric stream id. Two config shapes are
 * accepted: "xtream" mode with server, username and password fields, or a get.php playlist URL
 * whose query carries the credentials. scope hashes the profile together with base, user and
 * password, so cache files stay separate per account.
 */
package de.eldanex.auroratv;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class ProviderSource {
    final String base;
    final String user;
    final String password;
    final String scope;

    private ProviderSource(String base, String user, String password, String profile) {
        this.base = base; this.user = user; this.password = password;
        scope = ChannelStore.sha256Hex(profile + "\n" + base + "\n" + user + "\n" + password);
    }

    static ProviderSource from(JSONObject values, String profile) throws Exception {
        String base; String user; String password;
        if ("xtream".equals(values.optString("mode"))) {
            base = Playlist.httpUrl(values.optString("server")).replaceAll("/+$", "");
            user = values.optString("username"); password = values.optString("password");
        } else {
            URI uri = new URI(Playlist.httpUrl(values.optString("url"))); String path = uri.getPath();
            if (path == null || !path.endsWith("/get.php") || uri.getRawQuery() == null)
                throw new IllegalArgumentException("Keine Anbieter-Schnittstelle hinterlegt.");
            Map<String, String> q = new HashMap<>();
            for (String part : uri.getRawQuery().split("&")) { String[] kv = part.split("=", 2);
                // Query parts without "=" are skipped, and a repeated key keeps its last value.
                if (kv.length == 2) q.put(decode(kv[0]), decode(kv[1])); }
            // A missing username or password defaults to empty and is rejected below.
            user = q.getOrDefault("username", ""); password = q.getOrDefault("password", "");
            // Base is the playlist path without the trailing "/get.php"
            base = uri.getScheme() + "://" + uri.getRawAuthority() + path.substring(0, path.length() - 8);
        }
        // Both config shapes must yield non-empty credentials.
        if (user.isEmpty() || password.isEmpty()) throw new IllegalArgumentException("Keine Anbieter-Schnittstelle hinterlegt.");
        return new ProviderSource(base, user, password, profile);
    }

    private static String decode(String value) throws Exception {
        return URLDecoder.decode(value, "UTF-8");
    }

    String endpoint(String action, String id) throws Exception {
        // Only these three actions are allowed. Ids must be all digits, so they go into the URL
        // without encoding.
        if (!Arrays.asList("get_series", "get_series_info", "get_vod_info").contains(action))
            throw new IllegalArgumentException();
        String idParameter = "";
        if (!action.equals("get_series")) {
            if (!id.matches("[0-9]{1,18}")) throw new IllegalArgumentException();
            // For example, get_vod_info with id 42 appends "&vod_id=42".
            idParameter = "&" + (action.equals("get_series_info") ? "series_id" : "vod_id") + "=" + id;
        }
        return base + "/player_api.php?username=" + URLEncoder.encode(user, "UTF-8") + "&password="
                + URLEncoder.encode(password, "UTF-8") + "&action=" + action + idParameter;
    }

    String streamId(Channel channel) {
        try {
            URI uri = new URI(channel.url); String[] segments = uri.getRawPath().split("/");
            // "+" is escaped before decoding because URLDecoder would turn it into a space, which
            // would break a password containing a plus sign.
            for (int i = 0; i < segments.length; i++) segments[i] = decode(segments[i].replace("+", "%2B"));
            // "/movie/u/p/42.mkv" splits into five segments, counting the empty one before the
            // leading slash, so any shorter path cannot hold the tail.
            if (segments.length < 5) return "";
            // Expected path tail: /<kind folder>/<user>/<password>/<id>.<ext>
            int start = segments.length - 4; String folder = segments[start]; boolean matches = channel.kind.equals("SERIES")
                    ? folder.equals("series") || folder.equals("serien")
                    : channel.kind.equals("MOVIE") && (folder.equals("movie") || folder.equals("movies") || folder.equals("vod"));
            if (!matches || !user.equals(segments[segments.length - 3]) || !password.equals(segments[segments.length - 2])) return "";
            // One extension is removed, e.g. "42.mkv" becomes "42".
            String id = segments[segments.length - 1].replaceFirst("\\.[A-Za-z0-9]+$", "");
            return id.matches("[0-9]{1,18}") ? id : "";
        } catch (Exception ignored) { return ""; }
    }
}
