/*
 * Records playback diagnostic events as JSON lines in app-private files, and first forwards each
 * event to DiagnosticsUploads when one is set. Writes run on a single background thread. Only keys
 * from a fixed set are kept, and a file over 1 MiB is rotated to a previous file. export waits for
 * queued writes and then returns the previous file followed by the current one. A per-install salt
 * kept in shared preferences makes identifier stable on one device. close stops the writer, and
 * events after that are dropped.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class PlaybackLog implements AutoCloseable {
  /**
   * Checked before each append, so the current file can grow past this by one line.
   */
  private static final long LIMIT = 1024 * 1024;
  /**
   * The lock is static so that every instance writing the same files, and export reading them, is
   * serialized against rotation.
   */
  private static final Object LOCK = new Object();
  /**
   * Any key not in this set is dropped silently.
   */
  private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
      "channel", "profile", "buffer_ms", "duration_ms", "position_ms", "frames_rendered", "frames_dropped",
      "error_code", "attempt", "state", "width", "height", "fps", "buffer_profile", "app", "sdk", "network",
      "first_frame_ms", "visible", "entries", "phase", "source_index", "source_kind", "source_id",
      "sources_loaded", "sources_failed", "live_channels", "matched", "now_channels", "load_id",
      "bytes_loaded", "data_type", "track_type", "media_start_ms", "media_end_ms", "http_status",
      "error_type", "cancelled", "reason", "old_position_ms", "window_count", "load_idle_ms",
      "stream_session", "connection_id"));
  private final File current, previous;
  private final String salt;
  /**
   * The single thread keeps events in submission order. Once 256 tasks are queued, AbortPolicy
   * throws RejectedExecutionException, which event catches.
   */
  private final ThreadPoolExecutor writer =
      new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
          new ArrayBlockingQueue<>(256), new ThreadPoolExecutor.AbortPolicy());
  /**
   * Set only by the two-argument constructor, after this(context) has run.
   */
  private DiagnosticsUploads uploads;

  PlaybackLog(Context context) {
    current = new File(context.getFilesDir(), "playback.jsonl");
    previous = new File(context.getFilesDir(), "playback.previous.jsonl");
    SharedPreferences preferences = context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE);
    // The salt is created once per install and persisted asynchronously with apply().
    String stored = preferences.getString("salt", "");
    if (stored.isEmpty()) {
      stored = UUID.randomUUID().toString();
      preferences.edit().putString("salt", stored).apply();
    }
    salt = stored;
  }

  PlaybackLog(Context context, DiagnosticsUploads uploads) { this(context); this.uploads = uploads; }

  /**
   * Returns the first 8 bytes of SHA-256(salt + value) as 16 lowercase hex characters, so the same
   * value maps to the same id only on this install. Returns "unknown" if hashing fails.
   */
  String identifier(String value) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + value).getBytes(StandardCharsets.UTF_8));
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < 8; i++) builder.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
      return builder.toString();
    } catch (Exception failure) {
      return "unknown";
    }
  }

  void event(String name, Object... values) {
    DiagnosticsUploads uploads = this.uploads;
    if (uploads != null) uploads.record(name, values);
    // The array is cloned so that later changes by the caller do not reach the queued write. The
    // timestamps are taken on the caller's thread so that time spent in the queue does not skew
    // them.
    Object[] copy = values.clone();
    long elapsed = SystemClock.elapsedRealtime();
    String time = Instant.now().toString();
    try {
      writer.execute(() -> append(name, copy, elapsed, time));
    } catch (RejectedExecutionException ignored) {
      // Queue full or writer shut down: the event is dropped.
    }
  }

  private void append(String name, Object[] values, long elapsed, String time) {
    synchronized (LOCK) {
      try {
        JSONObject item = new JSONObject()
            .put("time", time)
            .put("elapsed_ms", elapsed)
            .put("event", name);
        // values alternate key, value. A trailing key without a value is ignored, so ("channel",
        // 5, "attempt") writes only channel.
        for (int i = 0; i + 1 < values.length; i += 2) {
          String key = String.valueOf(values[i]);
          if (FIELDS.contains(key)) item.put(key, values[i + 1]);
        }
        // Rotation deletes the previous file and renames the current one, and the append below
        // then starts a new current file.
        if (current.length() > LIMIT) {
          if (previous.exists()) previous.delete();
          current.renameTo(previous);
        }
        try (OutputStream output = new FileOutputStream(current, true)) {
          output.write((item + "\n").getBytes(StandardCharsets.UTF_8));
        }
      } catch (Exception ignored) {
        // Diagnostic write failures are ignored.
      }
    }
  }

  String export() throws IOException {
    try {
      // With one thread and FIFO order, this empty task finishes only after every earlier write. A
      // wait over 5 s or a rejected task becomes an IOException.
      writer.submit(() -> {}).get(5, TimeUnit.SECONDS);
    } catch (Exception failure) {
      throw new IOException("Diagnoseexport derzeit ausgelastet.", failure);
    }
    synchronized (LOCK) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // The previous file is read first, so the output is in chronological order.
      for (File file : Arrays.asList(previous, current)) {
        if (!file.exists()) continue;
        try (InputStream input = new FileInputStream(file)) {
          byte[] buffer = new byte[8192];
          int read;
          // Caps the total at 2 MiB plus 16 KiB. A chunk that would cross the cap is dropped and
          // ends the reading of that file.
          while ((read = input.read(buffer)) != -1 && output.size() + read <= 2 * LIMIT + 16 * 1024) {
            output.write(buffer, 0, read);
          }
        }
      }
      return output.toString("UTF-8");
    }
  }

  @Override public void close() {
    // Tasks already queued still run, but later event calls are rejected and their events dropped.
    writer.shutdown();
  }
}
