/*
 * Sorts playback and load errors into PlaybackRecovery.Failure categories and gives a German user
 * message for each. As a Media3 load-error policy, it hands retry timing to the default policy
 * only for unrecognized causes, server errors and timeouts. classify checks the cause chain
 * through causeFailure first and falls back to the PlaybackException error code. message and
 * getRetryDelayMsFor both build on these lookups.
 */
package de.eldanex.auroratv;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

/** Maps playback failures to recovery categories and skips load retries for non-transient ones. */
final class PlaybackLoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {
  /**
   * Passes 2 as the minimum loadable retry count to the default policy.
   */
  PlaybackLoadErrorPolicy() { super(2); }

  /**
   * For example, 503 maps to SERVER, while 404 and every other status not listed here map to
   * UNAVAILABLE.
   */
  static PlaybackRecovery.Failure httpFailure(int status) {
    if (status == 401) return PlaybackRecovery.Failure.AUTHENTICATION;
    if (status == 403) return PlaybackRecovery.Failure.FORBIDDEN;
    if (status == 408) return PlaybackRecovery.Failure.TIMEOUT;
    if (status >= 500 && status <= 599) return PlaybackRecovery.Failure.SERVER;
    return PlaybackRecovery.Failure.UNAVAILABLE;
  }

  /**
   * The first recognized throwable, counted from the outermost, decides the result. The depth
   * bound keeps the loop finite even for a cyclic cause chain. The method returns null when
   * nothing matches.
   */
  static PlaybackRecovery.Failure causeFailure(Throwable failure) {
    // Walks at most 16 levels of the cause chain.
    Throwable current = failure;
    for (int depth = 0; current != null && depth < 16; depth++, current = current.getCause()) {
      if (current instanceof StreamConnections.ClosePendingException) return PlaybackRecovery.Failure.OTHER;
      if (current instanceof HttpDataSource.InvalidResponseCodeException response) return httpFailure(response.responseCode);
      if (current instanceof SSLException) return PlaybackRecovery.Failure.OTHER;
      if (current instanceof SocketTimeoutException) return PlaybackRecovery.Failure.TIMEOUT;
    }
    return null;
  }

  static PlaybackRecovery.Failure classify(PlaybackException error) {
    // A cause found in the chain takes precedence: a connection failure whose cause is a 503
    // response gives SERVER, not NETWORK.
    PlaybackRecovery.Failure cause = causeFailure(error);
    if (cause != null) return cause;
    return switch (error.errorCode) {
      case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> PlaybackRecovery.Failure.NETWORK;
      case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> PlaybackRecovery.Failure.TIMEOUT;
      case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
           PlaybackException.ERROR_CODE_DECODING_FAILED -> PlaybackRecovery.Failure.DECODER;
      case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
           PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> PlaybackRecovery.Failure.CODEC;
      default -> PlaybackRecovery.Failure.OTHER;
    };
  }

  static String message(PlaybackException error) {
    // This walk has no depth limit and runs before classify, because classify would report a
    // close-pending cause only as OTHER, which has just the generic text.
    for (Throwable current = error; current != null; current = current.getCause()) {
      if (current instanceof StreamConnections.ClosePendingException) {
        return "Vorherige Stream-Verbindung noch offen. Bitte kurz warten und erneut versuchen.";
      }
    }
    return switch (classify(error)) {
      case NETWORK -> "Netzwerkverbindung unterbrochen.";
      case TIMEOUT -> "Der Anbieter antwortet nicht rechtzeitig.";
      case SERVER -> "Der Anbieter meldet einen Serverfehler.";
      case AUTHENTICATION -> "Anmeldung abgelaufen oder Zugangsdaten ungültig. Playlist-Zugang prüfen.";
      case FORBIDDEN -> "Der Anbieter verweigert den Zugriff. Berechtigung prüfen.";
      case UNAVAILABLE -> "Diese Quelle ist derzeit nicht verfügbar.";
      case CODEC -> "Dieses Videoformat wird vom Fernseher nicht unterstützt.";
      case DECODER -> "Der TV-Decoder konnte diese Quelle nicht wiedergeben.";
      default -> "Die Quelle konnte nicht wiedergegeben werden.";
    };
  }

  @Override
  public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo info) {
    // Only the cause chain is checked here, because a load error carries an exception rather than
    // a playback error code.
    PlaybackRecovery.Failure failure = causeFailure(info.exception);
    if (failure == null || failure == PlaybackRecovery.Failure.SERVER || failure == PlaybackRecovery.Failure.TIMEOUT) {
      return super.getRetryDelayMsFor(info);
    }
    // TIME_UNSET tells the loader not to retry, so a 401, 404 or SSL failure reaches the player at
    // once.
    return C.TIME_UNSET;
  }
}
