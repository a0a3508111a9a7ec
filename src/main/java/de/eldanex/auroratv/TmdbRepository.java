/*
 * Fetches TMDB show and season metadata on one background thread and hands each result, with a
 * status text, to a listener on the main thread. The public calls show and season wrap their
 * lookups in submit, which runs them inside a RequestScope and tracks that scope so close can
 * abort every request still running. Every request path goes through get, which serves encrypted
 * cached JSON for up to a day, pauses a failing path for 15 minutes, and falls back to a stale
 * cached copy when the network fails. After close runs, no listener is called.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class TmdbRepository implements AutoCloseable {
  interface Transport { String get(String path) throws Exception; }
  interface Listener<T> { void result(T value, String status); }
  interface Work<T> { T run() throws Exception; }
  interface Cache {
    JSONObject read(String path) throws Exception;
    void write(String path, JSONObject envelope) throws Exception;
  }
  /**
   * submit reports this as a translation-unavailable status, and get rethrows it without setting a
   * pause or falling back to the cache.
   */
  static final class NotConfigured extends IOException {}
  /**
   * Together with the entry limit, this bounds the cache files that DiskCache.write keeps after
   * each write.
   */
  private static final long MAX_CACHE_BYTES = 32L * 1024 * 1024;
  private static final int MAX_CACHE_ENTRIES = 128;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * There is a single thread and a queue of 16 tasks, so requests run strictly one at a time; a
   * 17th waiting task is rejected, and submit reports that as busy.
   */
  private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L,
      TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(16),
      TvMazeRepository.background("Aurora-TMDB"));
  private final Set<RequestScope> requests = ConcurrentHashMap.newKeySet();
  private final Transport transport;
  private final Cache cache;
  /**
   * This is a plain HashMap because get runs only inside submitted work, which always executes on
   * the single worker thread.
   */
  private final Map<String, Long> retryAfter = new HashMap<>();
  /**
   * This is volatile because the worker thread and the runnables posted to the main thread both
   * read it after close sets it.
   */
  private volatile boolean closed;

  TmdbRepository(Context context, Vault vault) {
    this(new TmdbClient(() -> vault.read("tmdb-read-token.enc")), new DiskCache(context, vault));
  }

  TmdbRepository(Transport transport, Cache cache) {
    this.transport = transport;
    this.cache = cache;
  }

  private static final class DiskCache implements Cache {
    final Context context;
    final Vault vault;

    DiskCache(Context context, Vault vault) {
      this.context = context;
      this.vault = vault;
    }

    /**
     * Hashing the full path, including its language parameter, gives each localized request its
     * own file.
     */
    String name(String path) {
      return "tmdb-cache-" + TvMazeRepository.hash(path) + ".enc";
    }

    @Override public JSONObject read(String path) throws Exception {
      String text = vault.read(name(path));
      // An empty vault read counts as a cache miss, and get then goes to the network.
      return text.isEmpty() ? null : new JSONObject(text);
    }

    @Override public void write(String path, JSONObject envelope) throws Exception {
      vault.write(name(path), envelope.toString());
      // This step evicts the oldest files by modification time until at most 32 MiB and at most
      // 128 files remain. For example, 130 small files lose their two oldest. The file just
      // written is the newest, so it goes last.
      File[] files = context.getFilesDir().listFiles((directory, name) ->
          name.startsWith("tmdb-cache-") && name.endsWith(".enc"));
      // listFiles returns null on an I/O error, and eviction is then skipped for this write.
      if (files == null) return;
      Arrays.sort(files, Comparator.comparingLong(File::lastModified));
      long total = 0;
      for (File file : files) total += file.length();
      int remaining = files.length;
      for (File file : files) {
        if (total <= MAX_CACHE_BYTES && remaining <= MAX_CACHE_ENTRIES) break;
        total -= file.length();
        remaining--;
        vault.remove(file.getName());
      }
    }
  }

  private JSONObject get(String path) throws Exception {
    JSONObject envelope = null;
    // A failed or corrupt cache read is treated like a miss rather than failing the request.
    try { envelope = cache.read(path); } catch (Exception ignored) {}
    long now = System.currentTimeMillis();
    JSONObject cached = envelope == null ? null : envelope.optJSONObject("data");
    // 86,400,000 ms is 24 hours. An entry fetched 23 hours ago is returned without any network
    // call.
    if (cached != null && now - envelope.optLong("fetched") < 86_400_000) return cached;
    // While a path is paused, no request is sent: stale data is returned if there is any,
    // otherwise the call fails.
    if (retryAfter.getOrDefault(path, 0L) > now) {
      if (cached != null) return cached;
      throw new IOException("TMDB retry paused");
    }
    try {
      JSONObject data = new JSONObject(transport.get(path));
      // A failed cache write still returns the fresh data.
      try { cache.write(path, new JSONObject().put("data", data).put("fetched", now)); } catch (Exception ignored) {}
      retryAfter.remove(path);
      return data;
    } catch (NotConfigured missing) {
      throw missing;
    } catch (Exception error) {
      // A failure pauses only this path, for 15 minutes. Stale cached data still answers the
      // caller if it exists.
      retryAfter.put(path, now + 15 * 60_000L);
      if (cached != null) return cached;
      throw error;
    }
  }

  /**
   * Returns a Subscription whose cancel stops the listener from being called. Every outcome posts
   * exactly one status through emit unless the request was canceled, closed or interrupted first.
   */
  private <T> TvMazeRepository.Subscription submit(Work<T> work, Listener<T> listener) {
    AtomicBoolean canceled = new AtomicBoolean();
    RequestScope scope = new RequestScope();
    requests.add(scope);
    Future<?> future;
    try {
      future = worker.submit(() -> scope.run(() -> {
        try {
          // Work that was queued and then canceled, or left waiting at close, skips its network
          // calls entirely.
          if (canceled.get() || closed) return;
          T value = work.run();
          emit(canceled, listener, value, "TMDB");
        } catch (NotConfigured missing) {
          emit(canceled, listener, null, "TVmaze · Übersetzung derzeit nicht verfügbar");
        } catch (Exception error) {
          // An interrupt comes from cancel or shutdownNow, so the resulting failure is dropped
          // silently instead of being reported.
          if (!Thread.currentThread().isInterrupted()) {
            emit(canceled, listener, null, "TMDB nicht verfügbar · TVmaze bleibt verfügbar");
          }
        } finally { requests.remove(scope); }
      }));
    } catch (RejectedExecutionException full) {
      // When the queue is full the scope never runs, so it is removed and closed here, and the
      // busy status is still delivered.
      requests.remove(scope);
      scope.close();
      emit(canceled, listener, null, "TMDB ausgelastet · TVmaze bleibt verfügbar");
      return () -> canceled.set(true);
    }
    return () -> {
      canceled.set(true);
      // Close the scope before cancelling the worker task.
      scope.close();
      requests.remove(scope);
      future.cancel(true);
      // purge drops the canceled task from the bounded queue, which frees one of its 16 slots
      // right away.
      worker.purge();
    };
  }

  /**
   * Cancellation can happen after the post but before it runs, so the check is repeated on the
   * main thread.
   */
  private <T> void emit(AtomicBoolean canceled, Listener<T> listener, T value, String status) {
    main.post(() -> {
      if (!closed && !canceled.get()) listener.result(value, status);
    });
  }

  /**
   * The TMDB id is resolved first through /find, preferring TheTVDB over IMDb and accepting only
   * exactly one TV match. Otherwise it comes from an English name and year search through
   * Tmdb.uniqueSearch. null is delivered when no id is found. English details are fetched as a
   * fallback when the localized name or overview is empty.
   */
  TvMazeRepository.Subscription show(TvMaze.Show show, String language, Listener<Tmdb.Show> listener) {
    return submit(() -> {
      int id = 0;
      String external = show.tvdb.isEmpty() ? show.imdb : show.tvdb;
      if (!external.isEmpty()) {
        String source = show.tvdb.isEmpty() ? "imdb_id" : "tvdb_id";
        JSONArray found = get("/find/" + external + "?external_source=" + source
            + "&language=" + language).optJSONArray("tv_results");
        if (found != null && found.length() == 1) id = found.getJSONObject(0).optInt("id", 0);
      }
      if (id <= 0) {
        // The show name is URL-encoded, so spaces and symbols cannot break the query string.
        String query = "/search/tv?query=" + URLEncoder.encode(show.name, StandardCharsets.UTF_8.name())
            + (show.year > 0 ? "&first_air_date_year=" + show.year : "") + "&language=en-US";
        id = Tmdb.uniqueSearch(get(query), show);
      }
      if (id <= 0) return null;
      JSONObject localized = get("/tv/" + id + "?language=" + language);
      JSONObject fallback = null;
      if (!language.equalsIgnoreCase("en-US")
          && (Tmdb.value(localized, "overview").isEmpty() || Tmdb.value(localized, "name").isEmpty())) {
        fallback = get("/tv/" + id + "?language=en-US");
      }
      return new Tmdb.Show(localized, fallback, language);
    }, listener);
  }

  TvMazeRepository.Subscription season(int id, int number, String language,
      Listener<Tmdb.Season> listener) {
    return submit(() -> {
      String path = "/tv/" + id + "/season/" + number + "?language=";
      JSONObject localized = get(path + language);
      // The season counts as incomplete when its own overview or any episode's overview or name is
      // empty. That triggers one English fetch of the same season.
      boolean incomplete = Tmdb.value(localized, "overview").isEmpty();
      JSONArray episodes = localized.optJSONArray("episodes");
      if (episodes != null) {
        for (int index = 0; index < episodes.length(); index++) {
          JSONObject episode = episodes.optJSONObject(index);
          if (Tmdb.value(episode, "overview").isEmpty() || Tmdb.value(episode, "name").isEmpty()) incomplete = true;
        }
      }
      JSONObject fallback = incomplete && !language.equalsIgnoreCase("en-US") ? get(path + "en-US") : null;
      return new Tmdb.Season(localized, fallback);
    }, listener);
  }

  /**
   * closed is set first so queued work and posted results drop out. Then running scopes are
   * closed, and shutdownNow interrupts the worker.
   */
  @Override public void close() {
    closed = true;
    for (RequestScope request : requests) request.close();
    requests.clear();
    worker.shutdownNow();
  }
}
