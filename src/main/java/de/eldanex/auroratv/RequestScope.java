/*
 * Tracks the HTTP connections opened for a request, so that cancelling the request disconnects
 * them. Scopes form a tree, and closing a scope closes all of its children. run() installs the
 * scope as the thread's current one, which lets the static open() and release() register
 * connections without being handed the scope. run() also closes the scope once the work has
 * finished.
 */
package de.eldanex.auroratv;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class RequestScope implements AutoCloseable {
    private static final ThreadLocal<RequestScope> CURRENT = new ThreadLocal<>();
    private final RequestScope parent;
    private final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();
    private final Set<RequestScope> children = ConcurrentHashMap.newKeySet();
    private volatile boolean cancelled;

    RequestScope() { parent = null; }
    private RequestScope(RequestScope parent) {
        this.parent = parent; parent.children.add(this);
        // A child created under a parent that is already cancelled starts out closed.
        if (parent.cancelled) close();
    }
    RequestScope child() { return new RequestScope(this); }

    void run(Runnable work) {
        RequestScope previous = CURRENT.get(); CURRENT.set(this);
        try { if (!cancelled) work.run(); }
        finally { CURRENT.set(previous); close(); }
    }

    static HttpURLConnection open(URL url) throws IOException {
        RequestScope scope = CURRENT.get();
        if (Thread.currentThread().isInterrupted() || (scope != null && scope.cancelled))
            throw new InterruptedIOException("Abruf beendet.");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (scope != null) {
            scope.connections.add(connection);
            // Checking again after the add catches a close() that ran between the first check and
            // the registration.
            if (scope.cancelled) { connection.disconnect(); throw new InterruptedIOException("Abruf beendet."); }
        }
        return connection;
    }

    static void release(HttpURLConnection connection) {
        RequestScope scope = CURRENT.get(); if (scope != null) scope.connections.remove(connection);
        connection.disconnect();
    }

    @Override public void close() {
        cancelled = true;
        // A child's close removes it from this set during the loop, which ConcurrentHashMap's key
        // set tolerates.
        for (RequestScope child : children) child.close(); children.clear();
        for (HttpURLConnection connection : connections) connection.disconnect();
        connections.clear(); if (parent != null) parent.children.remove(this);
    }
}
