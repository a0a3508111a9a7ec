/*
 * Tracks a generation counter and a retry count for playback recovery. begin starts a new
 * generation and resets the attempts, and invalidate moves the generation on so that callbacks
 * holding an older value fail isCurrent.
 */
package de.eldanex.auroratv;

final class PlaybackRecovery {
  enum Failure { NETWORK, TIMEOUT, SERVER, AUTHENTICATION, FORBIDDEN, UNAVAILABLE, CODEC, DECODER, OTHER }

  private long generation;
  private int attempts;

  long begin() { attempts = 0; return ++generation; }
  void invalidate() { generation++; }
  long generation() { return generation; }
  boolean isCurrent(long candidate) { return candidate == generation; }
  int attempts() { return attempts; }

  /** Retries only network/server failures, with 1 s, 2 s and 4 s bounded backoff. */
  long retryDelay(Failure failure, int jitterMs) {
    if (failure != Failure.NETWORK && failure != Failure.TIMEOUT && failure != Failure.SERVER) return -1;
    if (attempts >= 3) return -1;
    // Attempts 0, 1 and 2 give 1000, 2000 and 4000 ms, plus jitter clamped to 0–500 ms. A fourth
    // call returns -1 until begin is called again.
    long delay = 1_000L << attempts;
    attempts++;
    return delay + Math.max(0, Math.min(500, jitterMs));
  }
}
