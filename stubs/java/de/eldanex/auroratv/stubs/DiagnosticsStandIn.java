package de.eldanex.auroratv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.json.JSONObject;

/**
 * Stands in for the diagnostics collector at https://diagnostics.example/v1/diagnostics/batches
 * (served by HttpsStandIns): every POSTed JSON batch is kept in memory and answered 202, unless
 * failNext(status) asked for an error answer, which then takes the place of storing the batch.
 */
public final class DiagnosticsStandIn implements HttpHandler {
    private static final String PATH = "/v1/diagnostics/batches";
    private final List<JSONObject> batches = new ArrayList<>();
    private final Deque<Integer> failures = new ArrayDeque<>();

    /** The next batch is answered with this status and not stored; calls queue up in order. */
    public synchronized void failNext(int status) { failures.add(status); }

    /** The batches received so far, oldest first. */
    public synchronized List<JSONObject> batches() { return new ArrayList<>(batches); }

    /** Forgets the received batches and queued failures. */
    public synchronized void reset() { batches.clear(); failures.clear(); }

    @Override public void handle(HttpExchange exchange) throws IOException {
        int status;
        if (!PATH.equals(exchange.getRequestURI().getPath())) status = 404;
        else if (!"POST".equals(exchange.getRequestMethod())) status = 405;
        else {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                Integer failure = failures.poll();
                if (failure != null) status = failure;
                else {
                    try {
                        batches.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                        status = 202;
                    } catch (Exception notJson) {
                        status = 400;
                    }
                }
            }
        }
        String answer = status == 202 ? "{\"accepted\":true}" : "{\"error\":" + status + "}";
        HttpsStandIns.send(exchange, status, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }
}
