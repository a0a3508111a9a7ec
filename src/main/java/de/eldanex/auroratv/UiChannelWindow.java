/*
 * Loads the channel list lazily in 64-item pages on a worker executor and keeps up to 8 pages in
 * access order, along with the current programme of each loaded index. peek and whenLoaded start
 * loads. The results or failures are applied in posts to the main handler, which then runs
 * changed. pending prevents a second load of one page. A failed page is not retried by peek, but
 * whenLoaded clears the failure.
 */
package de.eldanex.auroratv;

import android.os.Handler;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/** Main-thread-only bounded page cache of channels. */
final class UiChannelWindow implements AutoCloseable {
    final List<Channel> source;
    final Guide guide;
    private final Executor worker;
    private final Handler main;
    private final Runnable changed;
    /**
     * Volatile because the worker loop reads it.
     */
    private volatile boolean closed;
    private static final int PAGE = 64;
    /**
     * Access order plus this limit evicts the least recently used page when a ninth is stored; a
     * peek counts as use.
     */
    private final Map<Integer, List<Channel>> pages = new LinkedHashMap<Integer, List<Channel>>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, List<Channel>> eldest) {
            return size() > 8;
        }
    };
    /**
     * Keyed by absolute channel index, pruned whenever its page is evicted.
     */
    private final Map<Integer, Guide.Programme> programmes = new HashMap<>();
    private final Set<Integer> pending = new HashSet<>();
    private final Set<Integer> failed = new HashSet<>();
    private final Map<Integer, List<Consumer<Channel>>> waiting = new HashMap<>();

    UiChannelWindow(List<Channel> source, Guide guide, Executor worker, Handler main, Runnable changed) {
        this.source = source;
        this.guide = guide;
        this.worker = worker;
        this.main = main;
        this.changed = changed;
    }

    /**
     * The page start rounds down to a multiple of 64: index 130 reads page 128 at offset 2. When
     * the page is not resident, a load starts and null is returned.
     */
    Channel peek(int index) {
        if (index < 0 || index >= source.size()) return null;
        int page = index / PAGE * PAGE;
        List<Channel> loaded = pages.get(page);
        if (loaded == null) {
            request(page);
            return null;
        }
        return loaded.get(index - page);
    }

    Guide.Programme programme(int index) { return programmes.get(index); }
    boolean failed(int index) { return failed.contains(index / PAGE * PAGE); }

    /**
     * Calls back at once when resident, otherwise after the page loads. An out-of-range index is
     * never called back, and callbacks of a page that fails are discarded.
     */
    void whenLoaded(int index, Consumer<Channel> callback) {
        Channel loaded = peek(index);
        if (loaded != null) {
            callback.accept(loaded);
            return;
        }
        if (index < 0 || index >= source.size()) return;
        waiting.computeIfAbsent(index, ignored -> new ArrayList<>()).add(callback);
        int page = index / PAGE * PAGE;
        // An explicit wait retries a page that failed before.
        failed.remove(page);
        request(page);
    }

    private void request(int page) {
        // pending.add returns false for a page already loading, so duplicates do nothing.
        if (closed || failed.contains(page) || !pending.add(page)) return;
        worker.execute(() -> {
            try {
                List<Channel> loaded = new ArrayList<>();
                Map<Integer, Guide.Programme> loadedGuide = new HashMap<>();
                // Clamps the last page: with 150 channels, page 128 covers 128 to 149.
                int end = Math.min(source.size(), page + PAGE);
                for (int index = page; index < end; index++) {
                    // Checked per item so close or interrupt stops the load early; the exception
                    // then takes the failure path.
                    if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Seitenabruf beendet.");
                    Channel channel = source.get(index);
                    loaded.add(channel);
                    loadedGuide.put(index, guide.now(channel));
                }
                main.post(() -> {
                    if (closed) return;
                    pending.remove(page);
                    pages.put(page, loaded);
                    programmes.putAll(loadedGuide);
                    // Drops programmes whose page was just evicted by the put above.
                    programmes.keySet().removeIf(index -> !pages.containsKey(index / PAGE * PAGE));
                    for (int index = page; index < end; index++) {
                        List<Consumer<Channel>> callbacks = waiting.remove(index);
                        if (callbacks != null) {
                            for (Consumer<Channel> callback : callbacks) callback.accept(loaded.get(index - page));
                        }
                    }
                    changed.run();
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (closed) return;
                    pending.remove(page);
                    failed.add(page);
                    // Callbacks of a failed page are discarded, not invoked.
                    waiting.keySet().removeIf(index -> index >= page && index < page + PAGE);
                    changed.run();
                });
            }
        });
    }

    @Override
    public void close() {
        // Later posts see closed and return; a running load stops at its next check.
        closed = true;
        pages.clear();
        programmes.clear();
        waiting.clear();
    }
}
