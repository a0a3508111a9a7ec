/*
 * Downloads provider images to files under the app's files directory and shows them in ImageViews
 * with Glide. bind first shows whatever is already on disk. It then queues a task on a two-thread
 * pool that calls obtain for the primary URL and then the fallback, and on success reloads the
 * view on the main thread if the view still belongs to that call. obtain returns a stored file, or
 * fetches the image, checks its bounds, evicts the oldest files to stay under BUDGET and writes
 * atomically. A failure leaves a marker file that pauses retries. A static lock guards the
 * directory across instances, and static per-URL lock stripes keep the same URL from being fetched
 * twice at once.
 */
package de.eldanex.auroratv;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Persistent, bounded provider image store. */
final class ProviderImages implements AutoCloseable {
    /**
     * 256 MiB limit on the total size of ".img" files. trim enforces it, counting the incoming
     * image too.
     */
    static final long BUDGET = 256L * 1024 * 1024;
    /**
     * Both locks are static, so every instance shares them. The 64 fetch locks are stripes chosen
     * from the URL hash.
     */
    private static final Object DISK_LOCK = new Object(), FETCH_LOCKS[] =
            new Object[64];

    static {
        for (int index = 0; index < FETCH_LOCKS.length; index++) {
            FETCH_LOCKS[index] = new Object();
        }
    }

    /**
     * Supplies raw response bytes. The one-argument constructor uses Playlist.fetchProvider with
     * an argument of 8 MiB.
     */
    interface Transport { byte[] get(String url) throws Exception; }

    private final Activity activity;
    private final Transport transport;
    private final File directory;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two fixed threads and a queue of 120 tasks. When the queue is full, execute throws
     * RejectedExecutionException, and bind then drops the background refresh. Daemon threads do
     * not keep the process alive.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(120),
            task -> {
                Thread thread = new Thread(task, "Aurora-provider-images");
                thread.setDaemon(true);
                return thread;
            });
    private final RequestScope requests = new RequestScope();

    /**
     * Counters and the last failure text are written from worker threads and only read elsewhere.
     */
    final AtomicLong networkRequests = new AtomicLong(), diskHits = new AtomicLong(),
            failures = new AtomicLong();
    volatile String lastFailure = "";
    private volatile boolean closed;

    ProviderImages(Activity activity, Transport transport) {
        this.activity = activity;
        this.transport = transport;
        directory = new File(activity.getFilesDir(), "provider-images-v1");
    }

    ProviderImages(Activity activity) {
        this(activity, url -> Playlist.fetchProvider(url, 8 * 1024 * 1024));
    }

    boolean idle() {
        return worker.getActiveCount() == 0 && worker.getQueue().isEmpty();
    }

    File file(String url) {
        // The file is named by the SHA-256 hex of the URL string it is given, so the same string
        // always maps to the same file.
        return new File(directory, ChannelStore.sha256Hex(url) + ".img");
    }

    File stored(String url) {
        File file = file(url);
        // A zero-length file counts as absent.
        return file.exists() && file.length() > 0 ? file : null;
    }

    File obtain(String url, boolean allowNetwork) throws Exception {
        String cleanUrl = Playlist.httpUrl(url);
        String host = URI.create(cleanUrl).getHost();
        // Requests to these two metadata API hosts are refused before any lock is taken.
        if ("api.themoviedb.org".equalsIgnoreCase(host)
                || "api.tvmaze.com".equalsIgnoreCase(host)) {
            throw new IOException("Externe Metadaten-API deaktiviert.");
        }
        // The disk lock protects the store. A separate per-URL lock coalesces
        // duplicate fetches but does not freeze unrelated cache reads behind a
        // slow or paused provider image.
        Object fetchLock = FETCH_LOCKS[(cleanUrl.hashCode() & Integer.MAX_VALUE)
                % FETCH_LOCKS.length];
        synchronized (fetchLock) {
            return obtainLocked(cleanUrl, allowNetwork);
        }
    }

    private File missing(String url) {
        return new File(directory, ChannelStore.sha256Hex(url) + ".missing");
    }

    /**
     * The marker holds the time until which retries are paused. A missing or unreadable marker
     * means not paused.
     */
    private boolean paused(String url) {
        try (DataInputStream input = new DataInputStream(
                new FileInputStream(missing(url)))) {
            return input.readLong() > System.currentTimeMillis();
        } catch (Exception ignored) {
            return false;
        }
    }

    private void failed(String url, Exception error) {
        // No marker is written while closing or after an interrupt, so a cancelled fetch does not
        // pause its URL.
        if (closed || Thread.currentThread().isInterrupted()) return;
        synchronized (DISK_LOCK) {
            try {
                if (!directory.exists() && !directory.mkdirs()) return;
                AtomicFile marker = new AtomicFile(missing(url));
                FileOutputStream output = null;
                try {
                    output = marker.startWrite();
                    boolean notFound = error instanceof Playlist.SourceException
                            && ((Playlist.SourceException) error)
                            .safeReason.startsWith("HTTP 404:");
                    // Pause a missing cover for 24 hours, other failures for 15 minutes.
                    long pauseMilliseconds = notFound
                            ? 24L * 60 * 60_000L : 15L * 60_000L;
                    new DataOutputStream(output).writeLong(
                            System.currentTimeMillis() + pauseMilliseconds);
                    // AtomicFile commits the marker whole or, through failWrite, not at all.
                    marker.finishWrite(output);
                } catch (Exception ignored) {
                    if (output != null) marker.failWrite(output);
                }
            } catch (Exception ignored) {
            }
        }
    }

    private File obtainLocked(String url, boolean allowNetwork)
            throws Exception {
        synchronized (DISK_LOCK) {
            // A cache hit updates the modified time, which trim uses as the last-use time, so
            // images in use are evicted last.
            File cached = stored(url);
            if (cached != null) {
                diskHits.incrementAndGet();
                cached.setLastModified(System.currentTimeMillis());
                return cached;
            }
        }
        // Cache-only callers get an IOException instead of a download.
        if (!allowNetwork) throw new IOException("Bild noch nicht gespeichert.");
        if (paused(url)) throw new IOException("Bildabruf pausiert.");
        networkRequests.incrementAndGet();
        try {
            byte[] bytes = transport.get(url);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the header dimensions without allocating pixels. Undecodable bytes leave
            // a width of at most 0 and are rejected, as is any side over 16000 or more than 64
            // million pixels: 10000 x 8000 gives 80 million and fails.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (options.outWidth <= 0 || options.outHeight <= 0
                    || options.outWidth > 16000 || options.outHeight > 16000
                    || (long) options.outWidth * options.outHeight
                            > 64_000_000L) {
                throw new IOException("Ungültiges Bild.");
            }
            synchronized (DISK_LOCK) {
                // Checked again after the network wait, so nothing is written after close or
                // cancellation.
                if (closed || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }
                File existing = stored(url);
                // If a file appeared since the first check, it is kept and the fetched bytes are
                // dropped.
                if (existing != null) return existing;
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new IOException("Bildspeicher nicht verfügbar.");
                }
                // Keeps 32 MiB of free space beyond the image itself.
                if (directory.getUsableSpace() < bytes.length + 32L * 1024 * 1024) {
                    throw new IOException("Zu wenig Bildspeicher.");
                }
                trim(bytes.length);
                AtomicFile target = new AtomicFile(file(url));
                FileOutputStream output = null;
                try {
                    output = target.startWrite();
                    output.write(bytes);
                    target.finishWrite(output);
                } catch (Exception error) {
                    if (output != null) target.failWrite(output);
                    throw error;
                }
                // A successful write clears any pause marker for the URL.
                missing(url).delete();
                return file(url);
            }
        } catch (Exception error) {
            // Any failure, including decode, space or write errors, records a pause marker and is
            // then rethrown to the caller.
            failed(url, error);
            throw error;
        }
    }

    private void trim(long incoming) {
        // Example: 250 MiB stored plus a 10 MiB incoming image makes 260 MiB, so the oldest files
        // are deleted until the total is at most 256 MiB. A file that cannot be deleted does not
        // lower the total.
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".img"));
        if (files == null) return;
        long total = incoming;
        for (File file : files) total += file.length();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= BUDGET) break;
            long size = file.length();
            if (file.delete()) total -= size;
        }
    }

    void bind(ImageView view, String url, int width, int height) {
        bind(view, url, "", width, height);
    }

    void bind(ImageView view, String primary, String fallback,
            int width, int height) {
        // The fresh token marks this call as the latest for the view. If the view is bound again,
        // posts from older calls see a different tag and do nothing.
        Object token = new Object();
        view.setTag(token);
        // Cancels the view's previous Glide request and shows the app icon until an image loads.
        Glide.with(activity).clear(view);
        view.setImageResource(R.drawable.app_icon);
        if (closed) return;
        String url = primary == null ? "" : primary;
        if (!url.isEmpty()) {
            // First tries the file already on disk. If it does not exist, the error chain falls
            // back to the fallback file and then to the app icon.
            RequestBuilder<Drawable> request = Glide.with(activity)
                    .load(file(url)).override(width, height)
                    .placeholder(R.drawable.app_icon).error(R.drawable.app_icon);
            if (fallback != null && !fallback.isEmpty()) {
                request = request.error(Glide.with(activity).load(file(fallback))
                        .override(width, height).error(R.drawable.app_icon));
            }
            request.into(view);
        }
        RequestScope request = requests.child();
        try {
            worker.execute(() -> request.run(() -> {
                File file = null;
                // LinkedHashSet keeps the primary URL first and drops the fallback when it equals
                // the primary.
                for (String candidate : new LinkedHashSet<>(
                        Arrays.asList(primary, fallback))) {
                    if (candidate == null || candidate.isEmpty()) continue;
                    try {
                        file = obtain(candidate, true);
                        break;
                    } catch (Exception error) {
                        failures.incrementAndGet();
                        lastFailure = error instanceof Playlist.SourceException
                                ? ((Playlist.SourceException) error).safeReason
                                : error.getClass().getSimpleName();
                        // shutdownNow interrupts the workers, and an interrupted task stops
                        // without posting.
                        if (Thread.currentThread().isInterrupted()) return;
                    }
                }
                File result = file;
                main.post(() -> {
                    // Skips the update once the store is closed, the activity is destroyed, the
                    // view has been rebound, or neither URL produced a file.
                    if (closed || activity.isDestroyed()
                            || view.getTag() != token || result == null) return;
                    Glide.with(activity).load(result).override(width, height)
                            .placeholder(R.drawable.app_icon)
                            .error(R.drawable.app_icon).into(view);
                });
            }));
        } catch (RejectedExecutionException ignored) {
            request.close();
        }
    }

    @Override
    public void close() {
        // closed is set first so running tasks skip marker and image writes. shutdownNow then
        // interrupts the workers, and removeCallbacksAndMessages drops view updates already
        // posted.
        closed = true;
        requests.close();
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }
}
