package de.eldanex.auroratv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * Stands in for an IPTV provider's server (an Xtream-style panel) on this machine. Everything it
 * answers is read from its data folder on each request:
 * - account.properties: the one account (username, password);
 * - get.php.m3u: the account's playlist for /get.php; NAME.m3u: plain playlists at /NAME.m3u;
 * - player_api/ACTION.json and player_api/ACTION/ID.json: /player_api.php answers;
 * - NAME.xml: XMLTV template at /NAME.xml, /NAME.xml.gz and (epg.xml) /xmltv.php; its programme
 *   start/stop values are minutes from the start of the current hour;
 * - streams.properties: KIND/ID = a media file in the folder or an HTTP status;
 * - images.properties: NAME = colour and size of the placeholder at /images/NAME.png.
 * In the text files {base}, {user} and {password} become this server's address and the account.
 */
public final class ProviderStandIn {
    private static final Pattern STREAM = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/([0-9]{1,18})\\.[A-Za-z0-9]+");
    private static final Pattern OFFSET = Pattern.compile("(start|stop)=\"([+-]?[0-9]+)\"");
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]+)-([0-9]*)");
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]+");

    private final HttpServer server;
    private final ExecutorService threads;
    private final File data;

    private ProviderStandIn(HttpServer server, ExecutorService threads, File data) {
        this.server = server; this.threads = threads; this.data = data;
    }

    /** Port 0 takes any free port; see port(). */
    public static ProviderStandIn start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 16);
        ExecutorService threads = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "provider-stand-in"); thread.setDaemon(true); return thread;
        });
        ProviderStandIn provider = new ProviderStandIn(server, threads, dataDir);
        server.createContext("/", provider::handle);
        server.setExecutor(threads);
        server.start();
        return provider;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); threads.shutdownNow(); }

    /** Arguments: [port, default 8080] [data folder, default stubs/data/provider]. */
    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 1 ? args[1] : "stubs/data/provider");
        ProviderStandIn provider = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, data);
        System.out.println("Provider stand-in on http://127.0.0.1:" + provider.port() + "/ serving " + data.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Matcher stream = STREAM.matcher(path);
            if (path.equals("/get.php")) {
                if (account(exchange, query.get("username"), query.get("password")))
                    send(exchange, 200, "audio/x-mpegurl", fill(exchange, read("get.php.m3u")));
            } else if (path.equals("/player_api.php")) {
                if (account(exchange, query.get("username"), query.get("password"))) api(exchange, query);
            } else if (path.equals("/xmltv.php")) {
                if (account(exchange, query.get("username"), query.get("password")))
                    send(exchange, 200, "application/xml", guide(exchange, "epg"));
            } else if (path.matches("/[A-Za-z0-9_-]+\\.m3u") && file(path.substring(1)).isFile()) {
                send(exchange, 200, "audio/x-mpegurl", fill(exchange, read(path.substring(1))));
            } else if (path.matches("/[A-Za-z0-9_-]+\\.xml") && file(path.substring(1)).isFile()) {
                send(exchange, 200, "application/xml", guide(exchange, path.substring(1, path.length() - 4)));
            } else if (path.matches("/[A-Za-z0-9_-]+\\.xml\\.gz") && file(path.substring(1, path.length() - 3)).isFile()) {
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) { gzip.write(guide(exchange, path.substring(1, path.length() - 7))); }
                send(exchange, 200, "application/gzip", packed.toByteArray());
            } else if (stream.matches()) {
                if (account(exchange, stream.group(2), stream.group(3))) stream(exchange, stream.group(1) + "/" + stream.group(4));
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                image(exchange, path.substring(8, path.length() - 4));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (IOException ignored) {
            // The client went away mid-answer, as players do when they stop or seek.
        } finally {
            exchange.close();
        }
    }

    /** A wrong user or password gets HTTP 401, as a panel refuses an unknown account. */
    private boolean account(HttpExchange exchange, String user, String password) throws IOException {
        Properties account = properties("account.properties");
        if (account.getProperty("username").equals(user) && account.getProperty("password").equals(password)) return true;
        send(exchange, 401, "text/plain", new byte[0]);
        return false;
    }

    /** An action or id without a data file gets "[]", as panels answer unknown ids. */
    private void api(HttpExchange exchange, Map<String, String> query) throws IOException {
        String action = query.getOrDefault("action", "");
        String id = action.equals("get_series_info") ? query.get("series_id") : action.equals("get_vod_info") ? query.get("vod_id") : null;
        String name = !NAME.matcher(action).matches() ? null : id == null ? action + ".json"
                : id.matches("[0-9]{1,18}") ? action + "/" + id + ".json" : null;
        byte[] body = name != null && file("player_api/" + name).isFile()
                ? fill(exchange, read("player_api/" + name)) : "[]".getBytes(StandardCharsets.UTF_8);
        send(exchange, 200, "application/json", body);
    }

    /** Turns the template's minute offsets into XMLTV times from the start of the current hour. */
    private byte[] guide(HttpExchange exchange, String name) throws IOException {
        long hour = System.currentTimeMillis() / 3_600_000L * 3_600_000L;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Matcher offset = OFFSET.matcher(new String(fill(exchange, read(name + ".xml")), StandardCharsets.UTF_8));
        StringBuffer xml = new StringBuffer();
        while (offset.find()) offset.appendReplacement(xml, offset.group(1) + "=\""
                + format.format(new Date(hour + Long.parseLong(offset.group(2)) * 60_000L)) + "\"");
        offset.appendTail(xml);
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Serves the listed media file, with byte ranges for seeking, or the listed HTTP status. */
    private void stream(HttpExchange exchange, String key) throws IOException {
        String answer = properties("streams.properties").getProperty(key, "404").trim();
        if (answer.matches("[0-9]{3}")) { send(exchange, Integer.parseInt(answer), "text/plain", new byte[0]); return; }
        File media = file(answer);
        if (!media.isFile()) {
            System.err.println("Provider stand-in: " + media + " is missing; stubs/make-media.sh makes it.");
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        long size = media.length(), from = 0, to = size - 1;
        int status = 200;
        String header = exchange.getRequestHeaders().getFirst("Range");
        // Only the single forms bytes=FROM- and bytes=FROM-TO are read. A suffix range such as
        // bytes=-500, or a list of ranges, does not match and gets the whole file with status 200,
        // whereas a server following the HTTP Range standard would send the last 500 bytes or the
        // listed parts.
        Matcher range = RANGE.matcher(header == null ? "" : header.trim());
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", answer.endsWith(".ts") ? "video/mp2t" : "video/mp4");
        if (range.matches()) {
            from = Long.parseLong(range.group(1));
            if (!range.group(2).isEmpty()) to = Math.min(to, Long.parseLong(range.group(2)));
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
            status = 206;
        }
        exchange.sendResponseHeaders(status, to - from + 1);
        try (InputStream input = new FileInputStream(media); OutputStream output = exchange.getResponseBody()) {
            input.skipNBytes(from);
            byte[] chunk = new byte[64 * 1024];
            for (long left = to - from + 1; left > 0; ) {
                int count = input.read(chunk, 0, (int) Math.min(chunk.length, left));
                if (count < 0) break;
                output.write(chunk, 0, count);
                left -= count;
            }
        }
    }

    /** Draws a placeholder: a solid panel with a lighter circle, "RRGGBB WIDTHxHEIGHT" per name. */
    private void image(HttpExchange exchange, String name) throws IOException {
        String spec = NAME.matcher(name).matches() ? properties("images.properties").getProperty(name) : null;
        if (spec == null) { send(exchange, 404, "text/plain", new byte[0]); return; }
        String[] parts = spec.trim().split("\\s+");
        String[] size = parts[1].split("x");
        int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
        Color color = new Color(Integer.parseInt(parts[0], 16));
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = picture.createGraphics();
        canvas.setColor(color);
        canvas.fillRect(0, 0, width, height);
        canvas.setColor(color.brighter().brighter());
        int diameter = Math.min(width, height) / 2;
        canvas.fillOval((width - diameter) / 2, (height - diameter) / 2, diameter, diameter);
        canvas.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private byte[] fill(HttpExchange exchange, String template) throws IOException {
        Properties account = properties("account.properties");
        String host = exchange.getRequestHeaders().getFirst("Host");
        return template.replace("{base}", "http://" + (host == null ? "127.0.0.1:" + port() : host))
                .replace("{user}", account.getProperty("username"))
                .replace("{password}", account.getProperty("password")).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + (type.startsWith("text") ? "; charset=utf-8" : ""));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String part : raw.split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2) values.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private File file(String name) { return new File(data, name); }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    private Properties properties(String name) throws IOException {
        Properties values = new Properties();
        try (Reader reader = Files.newBufferedReader(file(name).toPath(), StandardCharsets.UTF_8)) { values.load(reader); }
        return values;
    }
}
