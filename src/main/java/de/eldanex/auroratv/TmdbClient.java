/*
 * Performs one authenticated GET against the TMDB v3 API and returns the body as a UTF-8 string.
 * get checks the path against fixed patterns before reading credentials, then rejects empty or
 * malformed tokens. It opens the connection through the injected opener and releases it in a
 * finally block once it is open. A status other than 200, a declared or actual body over 2 MiB, or
 * thread interruption during reading ends in an exception.
 */
package de.eldanex.auroratv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class TmdbClient implements TmdbRepository.Transport {
    interface Credentials { String token() throws Exception; }
    private final Credentials credentials;
    private final TvMazeClient.Opener opener;

    TmdbClient(Credentials credentials) {
        // The default opener is RequestScope::open; the second constructor takes another.
        this(credentials, RequestScope::open);
    }
    TmdbClient(Credentials credentials, TvMazeClient.Opener opener) {
        this.credentials = credentials;
        this.opener = opener;
    }

    static URL endpoint(String path) throws IOException {
        // Three shapes are allowed: find with a tt-prefixed or numeric id plus external_source and
        // language; search/tv with an encoded query of up to 480 characters, an optional year and
        // language; or tv/<id> with an optional season of up to three digits and language. For
        // example, "/tv/42/season/1?language=en-US" passes.
        if (!path.matches("/(?:find/(?:tt[0-9]{5,12}|[1-9][0-9]{0,11})\\?external_source=(?:imdb_id|tvdb_id)&language=[A-Za-z0-9-]{2,35}"
                + "|search/tv\\?query=[A-Za-z0-9%+._~-]{1,480}(?:&first_air_date_year=[12][0-9]{3})?&language=[A-Za-z0-9-]{2,35}|"
                + "tv/[1-9][0-9]*(?:/season/[0-9]{1,3})?\\?language=[A-Za-z0-9-]{2,35})")) {
            throw new IOException("Invalid TMDB endpoint");
        }
        return new URL("https://api.themoviedb.org/3" + path);
    }

    @Override public String get(String path) throws Exception {
        URL target = endpoint(path);
        String token = credentials.token().trim();
        // An empty token raises NotConfigured, while a malformed one fails as an IOException
        // below.
        if (token.isEmpty()) throw new TmdbRepository.NotConfigured();
        if (!token.matches("[A-Za-z0-9._-]{16,4096}")) {
            throw new IOException("Invalid TMDB credential");
        }
        HttpURLConnection connection = opener.open(target);
        try {
            // With redirects off, a 3xx reply reaches the status check and fails as non-200.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(7_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "AuroraTV/0.3.6");
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("TMDB HTTP " + status);
            // A declared length of -1 (unknown) passes here, so the read loop enforces the limit
            // on the bytes actually received.
            if (connection.getContentLengthLong() > 2_097_152L) {
                throw new IOException("TMDB response too large");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1;) {
                    // Interruption is checked after each chunk, so a cancelled thread stops within
                    // one 8 KiB read.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    if (output.size() + count > 2_097_152) {
                        throw new IOException("TMDB response too large");
                    }
                    output.write(buffer, 0, count);
                }
                return output.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            RequestScope.release(connection);
        }
    }
}
