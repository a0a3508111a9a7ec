package de.eldanex.auroratv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

/**
 * Stands in for the three outside HTTPS servers the app talks to: one HTTPS server on port 443
 * (run as root) that answers by Host name for portal.example (PortalStandIn), updates.example
 * (UpdateStandIn) and diagnostics.example (DiagnosticsStandIn). stubs/https-setup.sh makes its
 * key store, the app JVM's trust store and the hosts file that points those names at this machine.
 */
public final class HttpsStandIns implements AutoCloseable {
    public static final String PASSWORD = "standin";
    private static HttpsStandIns running;

    public final PortalStandIn portal = new PortalStandIn();
    public final UpdateStandIn updates;
    public final DiagnosticsStandIn diagnostics = new DiagnosticsStandIn();
    private final HttpsServer server;
    private final ExecutorService threads = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "HttpsStandIns");
        thread.setDaemon(true);
        return thread;
    });

    private HttpsStandIns(File keyStore, char[] password, File updatesFolder, int port) throws Exception {
        updates = new UpdateStandIn(updatesFolder);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore)) { keys.load(input, password); }
        // Conscrypt's TLS, as Robolectric puts Conscrypt first among the security providers and the
        // JDK's own TLS then fails to set up its named groups.
        Provider conscrypt = Conscrypt.newProvider();
        KeyManagerFactory factory = KeyManagerFactory.getInstance("PKIX", conscrypt);
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", conscrypt);
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::route);
        server.setExecutor(threads);
        server.start();
    }

    /**
     * Starts the stand-ins on 127.0.0.1:443 with the key store standins.p12 that https-setup.sh put
     * beside the JVM's trust store (-Djavax.net.ssl.trustStore), serving updates from
     * stubs/data/updates. A second call while they run returns the same instance.
     */
    public static synchronized HttpsStandIns start() throws Exception {
        File trustStore = new File(System.getProperty("javax.net.ssl.trustStore", "target/stubs/truststore.p12"));
        return start(new File(trustStore.getAbsoluteFile().getParentFile(), "standins.p12"), PASSWORD.toCharArray(),
            new File("stubs/data/updates"), 443);
    }

    public static synchronized HttpsStandIns start(File keyStore, char[] password, File updatesFolder, int port) throws Exception {
        if (running == null) running = new HttpsStandIns(keyStore, password, updatesFolder, port);
        return running;
    }

    /** Stops the server and forgets its state; the next start() makes a fresh one. */
    @Override public void close() {
        synchronized (HttpsStandIns.class) { if (running == this) running = null; }
        server.stop(0);
        threads.shutdownNow();
    }

    /** Clears what the stand-ins hold: portal accounts, received batches, update redirects and files put in. */
    public void reset() {
        portal.reset();
        diagnostics.reset();
        updates.reset();
    }

    private void route(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":443$", "").toLowerCase(Locale.ROOT);
        try {
            switch (host) {
                case "portal.example": portal.handle(exchange); break;
                case "updates.example": updates.handle(exchange); break;
                case "diagnostics.example": diagnostics.handle(exchange); break;
                default: send(exchange, 404, "text/plain", "unknown host".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    /**
     * One typed command: "approve CODE [USER]", "codes", "rows [USER]", "touch USER ENTITY",
     * "fail STATUS", "batches", "reset". Returns the reply to print.
     */
    public String command(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "approve":
                return portal.approve(words[1], words.length > 2 ? words[2] : PortalStandIn.MEMBER)
                    ? "approved " + words[1] : "no pending pairing " + words[1];
            case "codes": return String.join(" ", portal.pendingCodes());
            case "rows": return portal.rows(words.length > 1 ? words[1] : PortalStandIn.MEMBER).toString();
            case "touch": return "revision " + portal.touch(words[1], words[2]);
            case "fail": diagnostics.failNext(Integer.parseInt(words[1])); return "next batch gets " + words[1];
            case "batches": return diagnostics.batches().toString();
            case "reset": reset(); return "reset";
            default: return "unknown command: " + line;
        }
    }

    /**
     * Runs the stand-ins until standard input ends or says "quit". Arguments (all optional):
     * KEYSTORE UPDATES_FOLDER PORT; the key store password is "standin".
     */
    public static void main(String[] args) throws Exception {
        HttpsStandIns standIns = args.length == 0 ? start() : start(new File(args[0]), PASSWORD.toCharArray(),
            new File(args.length > 1 ? args[1] : "stubs/data/updates"), args.length > 2 ? Integer.parseInt(args[2]) : 443);
        System.out.println("HTTPS stand-ins on port " + standIns.server.getAddress().getPort());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !"quit".equals(line.trim());) {
            if (line.isBlank()) continue;
            try {
                System.out.println(standIns.command(line));
            } catch (Exception failure) {
                System.out.println("failed: " + failure);
            }
        }
        standIns.close();
    }
}
