/*
 * Runs an HTTP server on port 8765 that serves a setup web UI from the app's assets and passes
 * authenticated JSON API calls to a Receiver. Every request goes through serve in a fixed order:
 * trailing-slash normalisation, a check that the peer address is site-local, loopback or
 * link-local, and an Origin-against-Host match. Next come static pages and scripts, which need no
 * token. Only after that come the ten-minute expiry and the bearer-token comparison that guard the
 * /api routes. Receiver exceptions become 409 or 400 replies with German text, and every reply
 * passes through response for its common headers. Token and expiry are fixed at construction, so a
 * fresh pairing needs a new instance.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.util.Base64;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.function.LongSupplier;

final class SetupServer extends NanoHTTPD {
    /**
     * Application version shown on the setup page.
     */
    static String version(Context context) {
        // Any failure in the package lookup yields "?", so rendering the setup page never fails
        // because of the version.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception error) {
            return "?";
        }
    }

    /**
     * Callback that the server hands request data to. Only receive and status must be implemented;
     * the other methods default to throwing InputException, which serve turns into a 400 with that
     * message, or to returning empty JSON or text. A receiver therefore implements only the
     * editors it supports.
     */
    interface Receiver {
        void receive(String json) throws Exception;

        String status();

        default String bouquets(Map<String, String> query) throws Exception {
            throw new InputException("Listen-Editor nicht verfügbar.");
        }

        default void bouquetChange(String json) throws Exception {
            throw new InputException("Listen-Editor nicht verfügbar.");
        }

        default String epg(String kind, Map<String, String> query) throws Exception {
            throw new InputException("EPG-Editor nicht verfügbar.");
        }

        default void epgAssign(String json) throws Exception {
            throw new InputException("EPG-Editor nicht verfügbar.");
        }

        default String profiles() throws Exception {
            return "{\"profiles\":[]}";
        }

        default String vpnInfo() throws Exception {
            throw new InputException("WireGuard-Import bitte am TV öffnen.");
        }

        default void vpnImport(String json) throws Exception {
            throw new InputException("WireGuard-Import bitte am TV öffnen.");
        }

        default String logs() throws Exception {
            return "";
        }

        default String remoteState() throws Exception {
            return "{}";
        }

        default void command(String json) throws Exception {
            throw new InputException("Fernbedienung nicht geöffnet.");
        }
    }

    /**
     * 24 random bytes encoded as URL-safe Base64 without padding or line breaks, which is 32
     * characters. Requests must send the header "Bearer " followed by this value. It is
     * package-visible so other classes can hand it to the client.
     */
    final String token;
    private final Context context;
    private final Receiver receiver;
    private final LongSupplier clock;
    /**
     * Absolute deadline in the clock's milliseconds, set once at construction and never extended.
     */
    private final long expires;

    SetupServer(Context context, Receiver receiver) {
        this(context, receiver, System::currentTimeMillis);
    }

    /**
     * The clock is injectable so that expiry follows a supplied time source; the two-argument
     * constructor uses System.currentTimeMillis.
     */
    SetupServer(Context context, Receiver receiver, LongSupplier clock) {
        super(MainActivity.PORT);
        this.context = context;
        this.receiver = receiver;
        this.clock = clock;
        // 10 * 60 * 1000 = 600000 ms: created at t=1000, expires is 601000, and a request at
        // exactly 601000 is already refused because serve tests with >=.
        expires = clock.getAsLong() + 10 * 60 * 1000L;
        byte[] value = new byte[24];
        new SecureRandom().nextBytes(value);
        token = Base64.encodeToString(value,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Accepts private site-local ranges such as 192.168.x.x, plus loopback and link-local
     * addresses; any exception while parsing the address string yields false.
     */
    static boolean local(String value) {
        try {
            InetAddress address = InetAddress.getByName(value);
            return address.isSiteLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * True only while the deadline has not passed and the NanoHTTPD listener is still running, so
     * a caller can keep the current instance and its token instead of creating a new one.
     */
    boolean reusable() {
        return clock.getAsLong() < expires && isAlive();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // Page paths are also accepted with a trailing slash.
        if (Arrays.asList("/bouquets/", "/remote/", "/epg/", "/vpn/").contains(uri)) uri = uri.substring(0, uri.length() - 1);
        // Runs before any routing, so even static assets are refused to non-local peers.
        if (!local(session.getRemoteIpAddress())) {
            return response(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Nur im Heimnetz verfügbar.");
        }
        String origin = session.getHeaders().get("origin");
        String host = session.getHeaders().get("host");
        if (origin != null && !origin.equals("http://" + host)) {
            return response(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Fremder Ursprung verweigert.");
        }
        try {
            // The version placeholder in setup.html is filled in on each request.
            if (session.getMethod() == Method.GET && "/".equals(uri)) {
                try (InputStream input = context.getAssets().open("setup.html")) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    return response(Response.Status.OK, "text/html; charset=utf-8",
                            output.toString("UTF-8").replace("{{APP_VERSION}}", version(context)));
                }
            }
            if (session.getMethod() == Method.GET && ("/manage.js".equals(uri) || "/setup.js".equals(uri)
                    || "/bouquets.js".equals(uri) || "/remote.js".equals(uri) || "/epg.js".equals(uri) || "/vpn.js".equals(uri)
                    || "/forge.min.js".equals(uri))) {
                // Only the whitelisted script names reach this line, so substring(1) turns
                // "/setup.js" into the asset "setup.js" and no other asset path can be opened
                // here.
                try (InputStream input = context.getAssets().open(uri.substring(1))) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    return response(Response.Status.OK, "application/javascript; charset=utf-8", output.toString("UTF-8"));
                }
            }
            if (session.getMethod() == Method.GET && ("/bouquets".equals(uri) || "/remote".equals(uri)
                    || "/epg".equals(uri) || "/vpn".equals(uri))) {
                // The final fallback is remote.html, because the enclosing condition leaves
                // "/remote" as the only remaining path.
                try (InputStream input = context.getAssets().open("/bouquets".equals(uri) ? "bouquets.html"
                        : "/vpn".equals(uri) ? "vpn.html" : "/epg".equals(uri) ? "epg.html" : "remote.html")) {
                    return response(Response.Status.OK, "text/html; charset=utf-8", readAsset(input));
                }
            }
            // Placed after the static routes, so the pages still load after expiry and only /api
            // calls receive this 403.
            if (clock.getAsLong() >= expires) {
                return response(Response.Status.FORBIDDEN, "text/plain; charset=utf-8",
                        "Kopplung abgelaufen. Am TV erneut öffnen und den neuen QR-Code scannen.");
            }
            // A missing header becomes "", which never matches. MessageDigest.isEqual compares the
            // whole arrays instead of stopping at the first differing byte.
            String authorization = session.getHeaders().getOrDefault("authorization", "");
            if (!MessageDigest.isEqual(authorization.getBytes(StandardCharsets.UTF_8),
                    ("Bearer " + token).getBytes(StandardCharsets.UTF_8))) {
                return response(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Kopplungscode fehlt oder ist ungültig.");
            }
            if (session.getMethod() == Method.GET && "/api/bouquets".equals(uri)) {
                return response(Response.Status.OK, "application/json; charset=utf-8", receiver.bouquets(session.getParms()));
            }
            if (session.getMethod() == Method.GET && "/api/vpn".equals(uri)) {
                return response(Response.Status.OK, "application/json; charset=utf-8", receiver.vpnInfo());
            }
            if (session.getMethod() == Method.GET && "/api/status".equals(uri)) {
                return response(Response.Status.OK, "text/plain; charset=utf-8", receiver.status());
            }
            if (session.getMethod() == Method.GET && "/api/profiles".equals(uri)) {
                return response(Response.Status.OK, "application/json; charset=utf-8", receiver.profiles());
            }
            if (session.getMethod() == Method.GET && "/api/logs".equals(uri)) {
                return response(Response.Status.OK, "application/x-ndjson; charset=utf-8", receiver.logs());
            }
            if (session.getMethod() == Method.GET && "/api/remote".equals(uri)) {
                return response(Response.Status.OK, "application/json; charset=utf-8", receiver.remoteState());
            }
            // substring(9) strips "/api/epg/", so a request for "/api/epg/x" passes "x" as the
            // kind; the POST route for "/api/epg/assignment" is separated by its method.
            if (session.getMethod() == Method.GET && uri.startsWith("/api/epg/")) {
                return response(Response.Status.OK, "application/json; charset=utf-8",
                        receiver.epg(uri.substring(9), session.getParms()));
            }
            if (session.getMethod() == Method.POST && (("/api/bouquets".equals(uri))
                    || "/api/config".equals(uri) || "/api/remote".equals(uri)
                    || "/api/epg/assignment".equals(uri) || "/api/vpn/import".equals(uri))) {
                // A missing or non-numeric Content-Length becomes 0, which the following size
                // check then rejects.
                int length;
                try {
                    length = Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"));
                } catch (Exception exception) {
                    length = 0;
                }
                // Bodies must be 2 to 16384 bytes, 2 being the length of "{}". Any
                // Transfer-Encoding header is refused because only Content-Length bodies are read.
                if (length < 2 || length > 16 * 1024 || session.getHeaders().containsKey("transfer-encoding")) {
                    return response(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Ungültige Anfragegröße.");
                }
                String contentType = session.getHeaders().getOrDefault("content-type", "");
                if (!contentType.startsWith("application/json")) {
                    return response(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "JSON erwartet.");
                }
                byte[] body = new byte[length];
                // readFully blocks until exactly length bytes arrive; an early end of stream
                // throws and lands in the generic 400 handler.
                new DataInputStream(session.getInputStream()).readFully(body);
                // "/api/config" is the only listed POST path without its own branch, so it falls
                // through to receive.
                if ("/api/bouquets".equals(uri)) receiver.bouquetChange(new String(body, StandardCharsets.UTF_8));
                else if ("/api/vpn/import".equals(uri)) receiver.vpnImport(new String(body, StandardCharsets.UTF_8));
                else if ("/api/epg/assignment".equals(uri)) receiver.epgAssign(new String(body, StandardCharsets.UTF_8));
                else if ("/api/remote".equals(uri)) receiver.command(new String(body, StandardCharsets.UTF_8));
                else receiver.receive(new String(body, StandardCharsets.UTF_8));
                return response(Response.Status.OK, "text/plain; charset=utf-8",
                        "/api/bouquets".equals(uri) ? "Auf dem Fernseher gespeichert."
                                : "/api/vpn/import".equals(uri)
                                ? "WireGuard-Profil gespeichert. Verbindung jetzt am Fernseher starten."
                                : "Auftrag an den Fernseher übermittelt. Der TV verarbeitet ihn selbstständig …");
            }
            return response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Nicht gefunden.");
        } catch (ConflictException exception) {
            return response(Response.Status.CONFLICT, "text/plain; charset=utf-8", exception.getMessage());
        } catch (BusyException exception) {
            return response(Response.Status.CONFLICT, "text/plain; charset=utf-8",
                    "Der Fernseher lädt bereits eine Senderquelle. Es sind keine weiteren Eingaben nötig. Der aktuelle Fortschritt wird angezeigt.");
        } catch (InputException exception) {
            return response(Response.Status.BAD_REQUEST, "text/plain; charset=utf-8", exception.getMessage());
        } catch (Exception exception) {
            return response(Response.Status.BAD_REQUEST, "text/plain; charset=utf-8",
                    uri.startsWith("/api/bouquets") ? "Listenänderung konnte nicht gespeichert werden. Bitte neu laden."
                            : "Anfrage konnte nicht gelesen werden. Bei M3U genügt der vollständige Playlist-Link. Bitte die Seite erneut öffnen.");
        }
    }

    /**
     * Same copy loop as the inline routes: the whole stream is read into memory and decoded as
     * UTF-8.
     */
    private String readAsset(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        return output.toString("UTF-8");
    }

    /**
     * Builds every reply the server sends. Statuses of 400 and above also get Connection: close.
     * All replies get headers that disable caching and MIME sniffing, withhold the referrer and
     * forbid framing. The CSP allows only same-origin scripts and fetches plus inline styles, and
     * no forms or base URI.
     */
    private Response response(Response.Status status, String mime, String text) {
        Response response = newFixedLengthResponse(status, mime, text);
        // Error responses close the connection.
        if (status.getRequestStatus() >= 400) response.addHeader("Connection", "close");
        response.addHeader("Cache-Control", "no-store");
        response.addHeader("X-Content-Type-Options", "nosniff");
        response.addHeader("Referrer-Policy", "no-referrer");
        response.addHeader("X-Frame-Options", "DENY");
        response.addHeader("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; "
                + "script-src 'self'; connect-src 'self'; form-action 'none'; base-uri 'none'; frame-ancestors 'none'");
        return response;
    }

    /**
     * The message is shown to the user unchanged in a 400 reply.
     */
    static final class InputException extends Exception {
        InputException(String message) {
            super(message);
        }
    }

    static final class ConflictException extends Exception {
        ConflictException(String message) {
            super(message);
        }
    }

    /**
     * Carries no message; serve supplies the fixed text for it.
     */
    static final class BusyException extends Exception {
    }
}
