/*
 * Keeps stream connections from overlapping between successive stream sessions. begin starts a new
 * session number and wakes blocked threads. acquire blocks until no lease of another session is
 * open and then returns a Lease that the caller must pass to closed. All state is guarded by the
 * instance monitor, and waiters re-check their conditions after each notifyAll. SHARED is the
 * process-wide instance with a 20-second wait limit.
 */
package de.eldanex.auroratv;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Lets only the current stream session hold connections; other sessions wait until earlier leases close. */
final class StreamConnections {
    static final StreamConnections SHARED = new StreamConnections(20_000);

    /**
     * equals is not overridden, so each lease is tracked and removed by identity even when two
     * share a session and id.
     */
    static final class Lease {
        final long session;
        final long id;

        Lease(long session, long id) {
            this.session = session;
            this.id = id;
        }
    }

    static final class ClosePendingException extends IOException {
        ClosePendingException() {
            super("Vorherige Stream-Verbindung noch nicht geschlossen.");
        }
    }

    private final long timeoutMs;
    /**
     * Number of threads currently inside acquire for each session; an entry is removed when its
     * count reaches zero.
     */
    private final Map<Long, Integer> waiting = new HashMap<>();
    private final Set<Lease> active = new HashSet<>();
    /**
     * The current session number; acquire rejects any other value as replaced.
     */
    private long generation;
    private long lastId;

    StreamConnections(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    synchronized long begin() {
        generation++;
        notifyAll();
        return generation;
    }

    /** Ends the given session if it is still the current one. */
    synchronized void cancel(long session) {
        if (generation == session) {
            generation++;
            notifyAll();
        }
    }

    synchronized boolean current(long session) {
        return generation == session;
    }

    synchronized boolean waiting(long session) {
        return waiting.getOrDefault(session, 0) > 0;
    }

    /**
     * Several leases of the same session may be open at once. For example, with session 5 current
     * and a lease of session 4 still open, the call waits until that lease is closed, until begin
     * or cancel advances the generation (InterruptedIOException), or until 20 s pass
     * (ClosePendingException).
     */
    synchronized Lease acquire(long session) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        waiting.put(session, waiting.getOrDefault(session, 0) + 1);
        try {
            for (;;) {
                if (session != generation) {
                    throw new InterruptedIOException("Stream-Auftrag ersetzt.");
                }
                boolean other = false;
                for (Lease lease : active) {
                    if (lease.session != session) {
                        other = true;
                        break;
                    }
                }
                if (!other) {
                    Lease lease = new Lease(session, ++lastId);
                    active.add(lease);
                    return lease;
                }
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) throw new ClosePendingException();
                try {
                    // timedWait releases the monitor while it waits; remaining is recomputed each
                    // pass, so spurious wakeups never extend the deadline.
                    TimeUnit.NANOSECONDS.timedWait(this, remaining);
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Stream-Auftrag abgebrochen.");
                }
            }
        } finally {
            // Runs on return and on every exception, so the waiting count stays balanced.
            int count = waiting.get(session) - 1;
            if (count == 0) waiting.remove(session);
            else waiting.put(session, count);
        }
    }

    /**
     * Wakes the waiters so that another session's acquire can re-check whether leases are still
     * open.
     */
    synchronized void closed(Lease lease) {
        active.remove(lease);
        notifyAll();
    }
}
