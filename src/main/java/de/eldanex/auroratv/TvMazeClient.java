/*
 * Fetches TVmaze API paths over HTTPS, allowing only known path shapes and host-restricted
 * redirects. Through nextRequest it keeps requests at least 700 ms apart. Failures are retried up
 * to three attempts with exponential backoff, jitter and Retry-After. The body is returned as
 * UTF-8 text capped at 4 MiB, and a 404 gives the literal "null". Opener and Sleeper let callers
 * replace the network and the waiting.
 */
package de.eldanex.auroratv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.SSLException;

final class TvMazeClient implements TvMazeRepository.Transport {
  interface Opener { HttpURLConnection open(URL url) throws IOException; }
  interface Sleeper { void sleep(long milliseconds) throws InterruptedIOException; }

  private long nextRequest;
  private final Opener opener;
  private final Sleeper sleeper;

  TvMazeClient() {
    this(RequestScope::open, TvMazeClient::pause);
  }

  TvMazeClient(Opener opener, Sleeper sleeper) {
    this.opener = opener;
    this.sleeper = sleeper;
  }

  static final class HttpFailure extends IOException {
    final int code;
    final long retryDelay;
    HttpFailure(int code, long retryDelay) {
      super("TVmaze HTTP " + code);
      this.code = code;
      this.retryDelay = retryDelay;
    }
  }

  /**
   * A value of "120" gives 120000 ms, and a negative number gives 0. Otherwise the value is read
   * as an RFC 1123 date, and the remaining time is returned. An absent or unparsable value gives
   * 0.
   */
  static long retryAfter(String value, long now) {
    try { return Math.multiplyExact(Math.max(0L, Long.parseLong(value.trim())), 1000L); }
    catch (Exception notSeconds) {}
    try {
      return Math.max(0L, ZonedDateTime.parse(value,
          DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() - now);
    } catch (Exception invalid) { return 0L; }
  }

  private static void pause(long milliseconds) throws InterruptedIOException {
    try { Thread.sleep(Math.max(0L, milliseconds)); }
    catch (InterruptedException canceled) {
      // The interrupt flag is restored, so get sees a real cancellation and rethrows instead of
      // retrying.
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("TVmaze abgebrochen");
    }
  }

  static boolean retryable(int status) {
    return status == 408 || status == 429 || status == 500 || status == 502
        || status == 503 || status == 504;
  }

  static URL endpoint(String path) throws IOException {
    // Only these paths are allowed: a search with a URL-encoded query of up to 480 characters, a
    // lookup by IMDb or TheTVDB id, or a show by id with an optional cast, seasons, akas or
    // episodes-with-specials suffix.
    if (!path.matches("/(?:search/shows\\?q=[A-Za-z0-9%+._~-]{1,480}|"
        + "lookup/shows\\?(?:imdb=tt[0-9]{5,12}|thetvdb=[1-9][0-9]{0,11})|"
        + "shows/[1-9][0-9]*(?:/(?:cast|seasons|akas)|/episodes\\?specials=1)?)"))
      throw new IOException("Ungültiger Metadaten-Endpunkt");
    return new URL("https://api.tvmaze.com" + path);
  }

  @Override public String get(String path) throws Exception {
    URL current = endpoint(path);
    for (int attempt = 0; attempt < 3; attempt++) {
      long waitMilliseconds = 0;
      try {
        for (int redirect = 0; redirect < 4; redirect++) {
          sleeper.sleep(Math.max(0, nextRequest - System.currentTimeMillis()));
          // Every request, redirect hops included, waits until 700 ms after the previous one
          // began.
          nextRequest = System.currentTimeMillis() + 700;
          HttpURLConnection connection = opener.open(current);
          try {
            // Redirects are followed by hand, so each target is checked before any request is sent
            // to it.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(7_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("User-Agent", "AuroraTV/0.3.0 (TVmaze metadata)");
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status == 301 || status == 302 || status == 307 || status == 308) {
              // A relative Location is resolved against the current URL. The result must stay on
              // https api.tvmaze.com under /shows/<id>.
              current = new URL(current, connection.getHeaderField("Location"));
              if (!current.getProtocol().equals("https") || !current.getHost().equals("api.tvmaze.com")
                  || current.getPort() != -1 || current.getUserInfo() != null
                  || !current.getPath().matches("/shows/[1-9][0-9]*"))
                throw new IOException("Unsichere TVmaze-Weiterleitung");
              continue;
            }
            // Callers parse the body as JSON, so a missing resource reads as JSON null rather than
            // an error.
            if (status == 404) return "null";
            if (status != 200) {
              waitMilliseconds = retryAfter(connection.getHeaderField("Retry-After"), System.currentTimeMillis());
              throw new HttpFailure(status, waitMilliseconds);
            }
            if (connection.getContentLengthLong() > 4194304L)
              throw new IOException("TVmaze-Antwort zu groß");
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
              byte[] buffer = new byte[8192];
              for (int count; (count = stream.read(buffer)) != -1;) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                if (output.size() + count > 4194304)
                  throw new IOException("TVmaze-Antwort zu groß");
                output.write(buffer, 0, count);
              }
              return output.toString(StandardCharsets.UTF_8.name());
            }
          } finally {
            // The connection is released on every exit, including redirect hops and thrown errors.
            RequestScope.release(connection);
          }
        }
        throw new IOException("Zu viele TVmaze-Weiterleitungen");
      } catch (InterruptedIOException canceled) {
        // Timeouts are subclasses of InterruptedIOException but leave the flag clear, so they are
        // retried. A real interrupt ends at once.
        if (Thread.currentThread().isInterrupted()) throw canceled;
        if (attempt == 2) throw canceled;
      } catch (SSLException definiteTlsFailure) {
        throw definiteTlsFailure;
      } catch (HttpFailure failure) {
        // A failure is retried only for a retryable status with a Retry-After of at most 60
        // seconds, and never after the third attempt.
        if (!retryable(failure.code) || attempt == 2 || failure.retryDelay > 60_000) throw failure;
      } catch (IOException transientFailure) {
        if (attempt == 2) throw transientFailure;
      }
      // The wait is the larger of Retry-After and 1 s or 2 s, plus up to 249 ms of jitter. With no
      // header, the first retry waits between 1000 and 1249 ms.
      sleeper.sleep(Math.max(waitMilliseconds, 1_000L * (1L << attempt))
          + ThreadLocalRandom.current().nextLong(250));
    }
    throw new IOException("TVmaze nicht erreichbar");
  }

}
