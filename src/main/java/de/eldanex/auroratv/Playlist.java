/*
 * Downloads M3U channel catalogs over HTTP or HTTPS and parses them into Channel entries plus an
 * EPG address. The withStream methods open the connection through RequestScope, follow redirects
 * by hand, detect gzip from the first two body bytes, and wrap the body in a counting stream that
 * enforces the deadline, interruption and size limit before handing it to a StreamReader. scan
 * reads lines through BoundedLines, keeps #EXTINF metadata pending until the next URL line,
 * resolves and validates that URL, and passes each channel to a Sink. parse collects channels into
 * a list, while downloadInto streams them to the caller's sink.
 */
package de.eldanex.auroratv;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class Playlist {
    /**
     * Matches key="value" pairs, where the key is ASCII word characters or hyphens and the value
     * holds no double quote; attributes uses it only as a fallback for lines with non-ASCII text
     * outside quoted values.
     */
    private static final Pattern ATTR = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");
    /**
     * 12 << 20 is 12 × 1,048,576 bytes, so 12 MB.
     */
    public static final int MAX_BYTES = 12 << 20;
    /**
     * Not a byte count but a marker: withStream treats a limit equal to -1 as unbounded mode with
     * longer timeouts, and because -1 fails the limit > 0 checks, no size cap applies.
     */
    public static final int MAX_PLAYLIST_BYTES = -1;

    /**
     * Trims the input, requires an http or https scheme in any case, a host and no user info, and
     * returns the ASCII form with non-ASCII characters percent-encoded. Every exception, including
     * a null input or a syntax error, becomes an IllegalArgumentException with a user-facing
     * message.
     */
    public static String httpUrl(String value) {
        try {
            URI uri = new URI(value.trim());
            if ((!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))
                    || uri.getHost() == null || uri.getUserInfo() != null)
                throw new IllegalArgumentException();
            return uri.toASCIIString();
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Gültige HTTP- oder HTTPS-Adresse erforderlich.");
        }
    }

    /**
     * True only when the first address is https and the second is not, so a move from http to
     * https passes; URI.create throws on syntax errors, and withStream passes only values already
     * accepted by httpUrl.
     */
    static boolean isHttpsDowngrade(String before, String after) {
        return "https".equalsIgnoreCase(URI.create(before).getScheme()) && !"https".equalsIgnoreCase(URI.create(after).getScheme());
    }

    public static Result parse(String input, String sourceUrl) throws IOException {
        return parse(new StringReader(input), sourceUrl, null);
    }

    /**
     * Gathers every channel in memory through the sink, so large catalogs are better streamed with
     * downloadInto.
     */
    static Result parse(Reader input, String sourceUrl, Progress progress) throws IOException {
        ArrayList<Channel> channels = new ArrayList<>();
        ScanResult scan = scan(input, sourceUrl, progress, channels::add);
        return new Result(channels, scan.epg);
    }

    /**
     * An IOException from add aborts scan, while an IllegalArgumentException thrown inside it is
     * swallowed with that entry.
     */
    interface Sink { void add(Channel channel) throws IOException; }

    static ScanResult scan(Reader input, String sourceUrl, Progress progress, Sink sink) throws IOException {
        int count = 0;
        String epg = "";
        String pendingName = null;
        String pendingGroup = "";
        Map<String, String> pendingAttrs = new HashMap<>();
        URI base;
        final UrlValidator validator = new UrlValidator();
        try { base = sourceUrl.isEmpty() ? null : new URI(sourceUrl); } catch (URISyntaxException error) {
            throw new SourceException("FORMAT: Ungültige Playlist-Basisadresse.");
        }
        try (BoundedLines reader = new BoundedLines(input)) {
            String raw;
        while ((raw = reader.readLine()) != null) {
            // Checked once per line so a cancelled download stops between lines instead of reading
            // the whole body.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Playlist-Abruf beendet.");
            // Byte-order marks are removed anywhere in the line before trimming; trim also removes
            // the '\r' left by BoundedLines on CRLF input.
            String line = raw.replace("\uFEFF", "").trim();
            if (line.isEmpty()) continue;
            // HLS tags mean the address is a single stream rather than a channel list, so the
            // whole scan fails instead of yielding segment URLs as channels.
            if (line.startsWith("#EXT-X-")) throw new SourceException("FORMAT: Diese Adresse ist ein HLS-Stream, keine Senderliste. Bitte den M3U-Katalog des Anbieters verwenden.");
            if (line.startsWith("#EXTM3U")) {
                Map<String, String> attrs = attributes(line);
                // x-tvg-url takes precedence over url-tvg, and only the first comma-separated
                // entry is kept, so "a.xml,b.xml" becomes "a.xml"; a later #EXTM3U line overwrites
                // the value.
                epg = attrs.getOrDefault("x-tvg-url", attrs.getOrDefault("url-tvg", ""));
                if (epg.contains(",")) epg = epg.substring(0, epg.indexOf(','));
            } else if (line.startsWith("#EXTINF:")) {
                // Commas inside quoted attribute values do not split, so `group-title="A, B",Name`
                // gives the name "Name".
                int comma = outsideComma(line);
                pendingAttrs = attributes(comma < 0 ? line : line.substring(0, comma));
                // Without a comma, or with an empty display name, tvg-name is used, and "Sender"
                // when that is missing too.
                pendingName = comma < 0 ? pendingAttrs.getOrDefault("tvg-name", "Sender") : line.substring(comma + 1).trim();
                if (pendingName.isEmpty()) pendingName = pendingAttrs.getOrDefault("tvg-name", "Sender");
                // A later #EXTGRP line overrides this group.
                pendingGroup = pendingAttrs.getOrDefault("group-title", "Allgemein");
            } else if (line.startsWith("#EXTGRP:")) {
                // 8 is the length of "#EXTGRP:".
                pendingGroup = line.substring(8).trim();
            } else if (!line.startsWith("#")) {
                // An IllegalArgumentException from resolution, validation or channel creation
                // drops only this entry; the pending metadata is still reset afterwards, so it
                // cannot attach to the next URL.
                try {
                    String streamValue = line;
                    if (!((streamValue.regionMatches(true, 0, "http://", 0, 7) || streamValue.regionMatches(true, 0, "https://", 0, 8)) || base == null)) streamValue = base.resolve(streamValue).toString();
                    String stream = validator.validate(streamValue);
                    // A URL line with no preceding #EXTINF is named after its position among
                    // accepted channels, so the third accepted channel becomes "Sender 3"; the
                    // type falls back from tvg-type to type.
                    sink.add(new Channel(pendingAttrs.getOrDefault("tvg-id", ""),
                            pendingName == null ? "Sender " + (count + 1) : pendingName,
                            pendingGroup.isEmpty() ? "Allgemein" : pendingGroup,
                            pendingAttrs.getOrDefault("tvg-logo", ""), stream,
                            pendingAttrs.getOrDefault("tvg-type", pendingAttrs.getOrDefault("type", ""))));
                    count++;
                    // Reports every 500 accepted channels, for example at 500, 1000 and 1500, and
                    // never for skipped lines.
                    if (progress != null && count % 500 == 0) progress.update(count);
                } catch (IllegalArgumentException ignored) {
                }
                pendingAttrs = new HashMap<>();
                pendingName = null;
                pendingGroup = "";
            }
        }
        }
        // A playlist in which no URL line was accepted, such as an HTML login page, fails here
        // instead of returning an empty result.
        if (count == 0) throw new SourceException("FORMAT: Keine HTTP-/HTTPS-Sender gefunden. Die Adresse muss direkt eine M3U-Datei liefern, keine Login- oder Webseite.");
        return new ScanResult(count, epg);
    }

    static final class ScanResult { final int count; final String epg; ScanResult(int count, String epg) { this.count = count; this.epg = epg; } }

    // Fast check for plain ASCII URLs; anything unusual goes through full URI validation.
    static final class UrlValidator {
        /**
         * Access-ordered map whose size is capped at 128 entries, so it acts as a
         * least-recently-used set of prefixes already accepted by httpUrl. It is created anew for
         * each scan.
         */
        private final Map<String, Boolean> authorities = new LinkedHashMap<String, Boolean>(128, .75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) { return size() > 128; }
        };

        String validate(String value) {
            String url = value.trim();
            int schemeLength = url.regionMatches(true, 0, "https://", 0, 8) ? 8 : url.regionMatches(true, 0, "http://", 0, 7) ? 7 : -1;
            if (schemeLength < 0) return Playlist.httpUrl(url);
            int index = schemeLength;
            // The authority runs up to the first '/', '?' or '#', and a non-ASCII character in it
            // triggers full parsing.
            while (index < url.length() && url.charAt(index) != '/' && url.charAt(index) != '?' && url.charAt(index) != '#') {
                if (url.charAt(index) > 127) return Playlist.httpUrl(url);
                index++;
            }
            String authority = url.substring(0, index);
            if (!authorities.containsKey(authority)) { Playlist.httpUrl(authority + "/"); authorities.put(authority, Boolean.TRUE); }
            // 0 = path, 1 = query, 2 = fragment
            int state = 0;
            for (; index < url.length(); index++) {
                char character = url.charAt(index);
                // A later '?' inside the query or fragment is treated as ordinary data.
                if (character == '?') { if (state == 0) state = 1; continue; }
                // A second '#' is left to full URI parsing.
                if (character == '#') { if (state == 2) return Playlist.httpUrl(url); state = 2; continue; }
                if (character == '%') {
                    // An escape needs two hex digits, so a trailing "%2" or "%zz" falls back to
                    // httpUrl.
                    if (index + 2 >= url.length() || hexDigit(url.charAt(index + 1)) < 0 || hexDigit(url.charAt(index + 2)) < 0)
                        return Playlist.httpUrl(url);
                    // Skips the two hex digits.
                    index += 2; continue;
                }
                if (character > 127) return Playlist.httpUrl(url);
                // Allows unreserved characters, sub-delimiters, ':', '@' and '/', plus brackets
                // only in the query or fragment; a space, quote or backslash triggers full
                // parsing.
                if (!((character >= 'a' && character <= 'z') || (character >= 'A' && character <= 'Z') || (character >= '0' && character <= '9')
                        || "-._~!$&'()*+,;=:@/".indexOf(character) >= 0 || (state > 0 && (character == '[' || character == ']'))))
                    return Playlist.httpUrl(url);
            }
            return url;
        }

        /**
         * Callers only test whether the result is negative; values from 0 to 15 are the digit's
         * value.
         */
        private static int hexDigit(char character) {
            return character >= '0' && character <= '9' ? character - '0' : character >= 'a' && character <= 'f'
                    ? character - 'a' + 10 : character >= 'A' && character <= 'F' ? character - 'A' + 10 : -1;
        }
    }

    // Line reader that rejects single lines longer than 64 KB.
    private static final class BoundedLines implements AutoCloseable {
        /**
         * Counts characters, not bytes, and excludes the terminating newline.
         */
        private static final int LIMIT = 64 * 1024;
        private final Reader source;
        private final char[] buffer = new char[32 * 1024];
        /**
         * offset and length mark the unread part of buffer, and ended is set once the source
         * reports end of input.
         */
        private int offset;
        private int length;
        private boolean ended;

        BoundedLines(Reader source) { this.source = source; }

        /**
         * Splits only on '\n'. A final line without a newline is still returned, and null follows
         * once nothing remains. The running total covers the whole line across buffer refills, so
         * a 70,000-character line passes 32,768 and 65,536 and then throws at 70,000.
         */
        String readLine() throws IOException {
            if (ended) return null;
            StringBuilder builder = null;
            String result = null;
            int total = 0;
            while (true) {
                if (offset == length) {
                    // A zero-length read loops to read again, and -1 ends the input.
                    length = source.read(buffer);
                    offset = 0;
                    if (length < 0) {
                        ended = true;
                        return builder == null ? result : builder.toString();
                    }
                    if (length == 0) continue;
                }
                int newline = offset;
                while (newline < length && buffer[newline] != '\n') newline++;
                int count = newline - offset;
                total += count;
                // The exception aborts the whole scan, not just this line.
                if (total > LIMIT) throw new SourceException("FORMAT: Eine einzelne Playlist-Zeile ist länger als 64 KB.");
                if (newline < length) {
                    // A line that ends inside the current buffer is copied directly, and the
                    // builder is used only when the line spans refills.
                    String line = builder == null ? new String(buffer, offset, count)
                            : builder.append(buffer, offset, count).toString();
                    // Skips past the '\n' so the next call starts on the following line.
                    offset = newline + 1;
                    return line;
                }
                // Saves the partial line and marks the buffer as consumed so the next pass refills
                // it.
                if (builder == null) builder = new StringBuilder(Math.max(128, count));
                builder.append(buffer, offset, count);
                offset = length;
            }
        }

        /**
         * Closing also closes the Reader given by the caller of scan.
         */
        @Override public void close() throws IOException { source.close(); }
    }

    /**
     * Each double quote toggles the quoted state, so the result is the first comma after an even
     * number of quotes, or -1 when there is none.
     */
    static int outsideComma(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"') quoted = !quoted;
            if (ch == ',' && !quoted) return i;
        }
        return -1;
    }

    /**
     * Scans runs of key characters and accepts only key=" directly followed by a closing quote,
     * then jumps past the value, so non-ASCII text inside values never triggers the fallback. A
     * non-ASCII character elsewhere discards the partial result and reparses the whole line with
     * ATTR. In both paths a repeated key keeps its last value, and a key with no quoted value is
     * skipped.
     */
    static Map<String, String> attributes(String line) {
        Map<String, String> attrs = new HashMap<>();
        for (int i = 0; i < line.length(); i++) {
            char first = line.charAt(i);
            // Non-ASCII input falls back to the regex parser.
            if (first > 127) {
                Map<String, String> fallback = new HashMap<>();
                Matcher matcher = ATTR.matcher(line);
                while (matcher.find()) fallback.put(matcher.group(1), matcher.group(2));
                return fallback;
            }
            if (!attributeKey(first)) continue;
            int keyStart = i;
            while (i + 1 < line.length() && attributeKey(line.charAt(i + 1))) i++;
            if (i + 1 < line.length() && line.charAt(i + 1) > 127) {
                Map<String, String> fallback = new HashMap<>();
                Matcher matcher = ATTR.matcher(line);
                while (matcher.find()) fallback.put(matcher.group(1), matcher.group(2));
                return fallback;
            }
            // Spaces around '=' are not accepted: tvg-id = "x" is ignored.
            if (i + 2 < line.length() && line.charAt(i + 1) == '=' && line.charAt(i + 2) == '"') {
                int valueStart = i + 3;
                int valueEnd = line.indexOf('"', valueStart);
                if (valueEnd >= 0) {
                    attrs.put(line.substring(keyStart, i + 1), line.substring(valueStart, valueEnd));
                    i = valueEnd;
                }
            }
        }
        return attrs;
    }

    private static boolean attributeKey(char value) {
        return (value >= 'a' && value <= 'z') || (value >= 'A' && value <= 'Z')
                || (value >= '0' && value <= '9') || value == '_' || value == '-';
    }

    /**
     * Buffers the whole decoded body in memory, and the counting stream enforces the limit; a
     * limit of -1 selects unbounded mode.
     */
    public static byte[] fetch(String source, int limit) throws IOException {
        return withStream(source, limit, (input, url) -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int count;
            while ((count = input.read(chunk)) != -1) out.write(chunk, 0, count);
            return out.toByteArray();
        });
    }

    /**
     * Like fetch, but refuses two external metadata API hosts on the first request and on every
     * redirect target.
     */
    static byte[] fetchProvider(String source, int limit) throws IOException {
        return withStream(source, limit, (input, url) -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int count;
            while ((count = input.read(chunk)) != -1) out.write(chunk, 0, count);
            return out.toByteArray();
        }, null, null, true);
    }

    interface TransferProgress { void update(String message); }
    /**
     * withStream adds responseNanos across redirect hops and readNanos across each read call. The
     * header fields keep the values of the last response seen, and contentLength stays -1 when the
     * length is unknown.
     */
    static final class TransferStats {
        long responseNanos, readNanos, decodedBytes, contentLength = -1;
        boolean gzip, etagAvailable, lastModifiedAvailable;

        /**
         * Integer division truncates nanoseconds, so 1,999,999 ns reports as 1 ms.
         */
        JSONObject metrics() throws JSONException {
            return new JSONObject().put("response_ms", responseNanos / 1_000_000)
                    .put("stream_read_ms", readNanos / 1_000_000).put("decoded_bytes", decodedBytes)
                    .put("content_length", contentLength).put("etag_available", etagAvailable)
                    .put("last_modified_available", lastModifiedAvailable).put("gzip", gzip);
        }
    }
    /**
     * Messages start with an uppercase category such as FORMAT, HTTP 404 or GESAMTZEIT followed by
     * a colon, and safeReason holds the same text.
     */
    static final class SourceException extends IOException {
        final String safeReason;
        SourceException(String reason) { super(reason); safeReason = reason; }
    }
    interface Progress { void update(int channels); }
    /**
     * Receives the decoded, counted body and the final address after redirects, which scan uses as
     * the base for relative URLs.
     */
    interface StreamReader<T> { T read(InputStream input, String baseUrl) throws IOException; }

    static Result download(String source, Progress progress) throws IOException {
        return download(source, progress, null);
    }

    /**
     * The body is decoded as UTF-8 and read in unbounded mode with the longer timeouts.
     */
    static Result download(String source, Progress progress, TransferProgress transferProgress) throws IOException {
        return withStream(source, MAX_PLAYLIST_BYTES,
                (input, url) -> parse(new InputStreamReader(input, StandardCharsets.UTF_8), url, progress),
                transferProgress);
    }

    /**
     * Streams channels to the sink instead of collecting them, returning only the count and EPG
     * address.
     */
    static ScanResult downloadInto(String source, Progress progress, TransferProgress transferProgress, Sink sink) throws IOException {
        return withStream(source, MAX_PLAYLIST_BYTES,
                (input, url) -> scan(new InputStreamReader(input, StandardCharsets.UTF_8), url, progress, sink),
                transferProgress);
    }

    static ScanResult downloadInto(String source, Progress progress, TransferProgress transferProgress, Sink sink,
                                   TransferStats stats) throws IOException {
        return withStream(source, MAX_PLAYLIST_BYTES,
                (input, url) -> scan(new InputStreamReader(input, StandardCharsets.UTF_8), url, progress, sink),
                transferProgress, stats);
    }

    static <T> T withStream(String source, int limit, StreamReader<T> reader) throws IOException {
        return withStream(source, limit, reader, null);
    }

    private static <T> T withStream(String source, int limit, StreamReader<T> reader,
                                    TransferProgress transferProgress) throws IOException {
        return withStream(source, limit, reader, transferProgress, null);
    }

    private static <T> T withStream(String source, int limit, StreamReader<T> reader,
                                    TransferProgress transferProgress, TransferStats transferStats) throws IOException {
        return withStream(source, limit, reader, transferProgress, transferStats, false);
    }

    // Follows up to six redirects manually and refuses HTTPS-to-HTTP downgrades.
    // A limit of -1 marks an unbounded playlist download with longer timeouts.
    private static <T> T withStream(String source, int limit, StreamReader<T> reader,
                                    TransferProgress transferProgress, TransferStats transferStats,
                                    boolean sensitiveProviderFetch) throws IOException {
        // An invalid source throws IllegalArgumentException from httpUrl, not an IOException.
        String url = httpUrl(source); boolean bounded = limit != MAX_PLAYLIST_BYTES;
        // One deadline covers every redirect hop and the body transfer: 120 seconds when bounded
        // and 600 seconds otherwise.
        long deadline = System.nanoTime() + (bounded ? 120L : 600L) * 1_000_000_000L;
        // At most six requests are made, and a redirect returned by the sixth ends the loop.
        for (int redirect = 0; redirect < 6; redirect++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Abruf beendet.");
            if (System.nanoTime() > deadline) throw new SourceException("GESAMTZEIT: Der Abruf hat das Zeitlimit überschritten.");
            // The host is checked again on each hop, so a redirect cannot reach a refused host.
            String host = URI.create(url).getHost();
            if (sensitiveProviderFetch && ("api.tvmaze.com".equalsIgnoreCase(host) || "api.themoviedb.org".equalsIgnoreCase(host)))
                throw new SourceException("METADATEN: Externe Metadaten-API deaktiviert.");
            HttpURLConnection http = RequestScope.open(new URL(url));
            http.setConnectTimeout(bounded ? 12_000 : 30_000);
            http.setReadTimeout(bounded ? 20_000 : 120_000);
            // Redirects are handled in the loop so each target passes httpUrl and the downgrade
            // check.
            http.setInstanceFollowRedirects(false);
            http.setRequestProperty("User-Agent", "AuroraTV/0.1");
            // gzip is requested, but decompression is chosen from the body's magic bytes rather
            // than the Content-Encoding header.
            http.setRequestProperty("Accept-Encoding", "gzip");
            // received is an array so the anonymous stream can update it; responseSeen selects
            // which timeout message is reported.
            boolean responseSeen = false; long[] received = {0L};
            try {
                if (transferProgress != null) transferProgress.update("Warte auf Antwort des Anbieters … bis zu 2 Minuten");
                long waitStarted = System.nanoTime();
                int status = http.getResponseCode();
                if (transferStats != null) transferStats.responseNanos += System.nanoTime() - waitStarted;
                responseSeen = true;
                if (transferStats != null) {
                    transferStats.contentLength = http.getContentLengthLong();
                    transferStats.etagAvailable = http.getHeaderField("ETag") != null;
                    transferStats.lastModifiedAvailable = http.getHeaderField("Last-Modified") != null;
                }
                if (status >= 300 && status < 400) {
                    String location = http.getHeaderField("Location");
                    if (location == null) throw new SourceException("WEITERLEITUNG: Der Anbieter liefert keine Zieladresse.");
                    String next = httpUrl(new URL(new URL(url), location).toString());
                    if (isHttpsDowngrade(url, next)) throw new SourceException("WEITERLEITUNG: Der Anbieter leitet HTTPS auf unverschlüsseltes HTTP um. Bitte einen durchgehend gültigen Playlist-Link verwenden.");
                    url = next; continue;
                }
                // Any status other than 200, including other 2xx codes, fails with a message
                // matched to common codes.
                if (status != 200) throw new SourceException("HTTP " + status + ": " + (status == 401 || status == 403
                        ? "Der Anbieter verweigert den Zugriff. Vollständigen Playlist-Link und Zugang prüfen."
                        : status == 404 ? "Die Playlist-Adresse wurde auf dem Server nicht gefunden."
                        : status == 429 ? "Der Anbieter begrenzt gerade die Anfragen. Bitte später erneut versuchen."
                        : "Der Anbieter hat keine gültige Antwort geliefert."));
                // An unknown length of -1 passes this pre-check; for gzip bodies the header counts
                // compressed bytes, while the later check counts decoded bytes.
                if (limit > 0 && http.getContentLengthLong() > limit) throw new SourceException("DATEIGRÖSSE: Die Quelle ist größer als " + limit / 1024 / 1024 + " MB.");
                if (transferProgress != null) transferProgress.update("Anbieter hat geantwortet – lade Playlist …");
                InputStream body = http.getInputStream();
                PushbackInputStream probe = new PushbackInputStream(new BufferedInputStream(body, 64 * 1024), 2);
                int first = probe.read(); int second = probe.read();
                // The bytes are pushed back in reverse order so first is read first again; an
                // empty body pushes back nothing.
                if (second != -1) probe.unread(second);
                if (first != -1) probe.unread(first);
                // 0x1f 0x8b is the gzip magic number.
                if (transferStats != null) transferStats.gzip = first == 0x1f && second == 0x8b;
                InputStream stream = first == 0x1f && second == 0x8b
                        ? new GZIPInputStream(probe, 32 * 1024) : probe;
                // The counter wraps the decoded stream, so the size limit and progress apply to
                // decompressed bytes, and closing it closes the chain down to the body.
                try (InputStream counted = new FilterInputStream(stream) {
                    private long total; private long reported;
                    private void add(int count) throws IOException {
                        if (Thread.currentThread().isInterrupted())
                            throw new InterruptedIOException("Abruf beendet.");
                        if (System.nanoTime() > deadline)
                            throw new SourceException("GESAMTZEIT: Die Übertragung dauert länger als "
                                    + (bounded ? 2 : 10) + " Minuten.");
                        // Interruption and the deadline are checked even at end of input, before
                        // zero counts return.
                        if (count <= 0) return;
                        total += count; received[0] = total;
                        // With the 12 MB limit, a total of 12,582,913 bytes throws.
                        if (limit > 0 && total > limit)
                            throw new SourceException("DATEIGRÖSSE: Die entpackte Quelle überschreitet "
                                    + limit / 1024 / 1024 + " MB.");
                        // Reports once at least 512 KB has arrived since the last report,
                        // formatted with a German decimal comma such as "0,5 MB".
                        if (transferProgress != null && total - reported >= 512 * 1024) {
                            reported = total;
                            transferProgress.update(String.format(Locale.GERMANY, "%.1f MB empfangen …",
                                    total / (1024.0 * 1024.0)));
                        }
                    }

                    @Override public int read() throws IOException {
                        long readStarted = System.nanoTime();
                        int value = in.read();
                        if (transferStats != null) {
                            transferStats.readNanos += System.nanoTime() - readStarted;
                            if (value >= 0) transferStats.decodedBytes += 1;
                        }
                        // End of input is passed as 0 so it leaves the total unchanged.
                        add(value == -1 ? 0 : 1);
                        return value;
                    }

                    @Override public int read(byte[] bytes, int offset, int length) throws IOException {
                        long readStarted = System.nanoTime();
                        int count = in.read(bytes, offset, length);
                        if (transferStats != null) {
                            transferStats.readNanos += System.nanoTime() - readStarted;
                            if (count > 0) transferStats.decodedBytes += count;
                        }
                        add(count);
                        return count;
                    }
                }) { return reader.read(counted, url); }
            } catch (SocketTimeoutException timeout) {
                // Before any response the timeout belongs to connecting or waiting for the status;
                // afterwards the message reports the MB received and the read-timeout seconds, 20
                // or 120.
                throw new SourceException(responseSeen
                        ? String.format(Locale.GERMANY,
                        "ZEITLIMIT BEI ÜBERTRAGUNG: Nach %.1f MB kamen %d Sekunden lang keine neuen Daten.",
                        received[0] / (1024.0 * 1024.0), bounded ? 20 : 120)
                        : "ZEITLIMIT VOR ANTWORT: Der Verbindungsaufbau oder die Serverantwort hat das Zeitlimit überschritten.");
            } finally {
                // Runs on every path, including redirects and failures, so each hop's connection
                // is released.
                RequestScope.release(http);
            }
        }
        // Reached when every request in the loop returned a redirect.
        throw new SourceException("WEITERLEITUNG: Der Anbieter liefert zu viele Weiterleitungen.");
    }

    /**
     * Decodes as UTF-8, and malformed byte sequences become replacement characters.
     */
    public static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Holds the channel list passed in by parse together with the EPG address from the #EXTM3U
     * header, which is empty when none was given.
     */
    public static final class Result {
        public final List<Channel> channels;
        public final String epg;

        Result(List<Channel> channels, String epg) {
            this.channels = channels;
            this.epg = epg;
        }
    }
}
