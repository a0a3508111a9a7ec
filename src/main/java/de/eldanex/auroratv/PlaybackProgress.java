package de.eldanex.auroratv;

import java.util.concurrent.atomic.AtomicLong;

/** Detects loading and buffering that make no progress within fixed limits. */
final class PlaybackProgress {
  /**
   * Only bytes is atomic, so it can be added to from other threads. The remaining fields are
   * plain, and reset and check must share one thread.
   */
  final AtomicLong bytes = new AtomicLong();
  private long startedAt = -1;
  private long lastProgressAt;
  private long seen;

  void reset() { startedAt = -1; seen = bytes.get(); }

  long idleMs(long now) { return startedAt >= 0 ? Math.max(0, now - lastProgressAt) : 0; }
  long bufferingMs(long now) { return startedAt >= 0 ? Math.max(0, now - startedAt) : 0; }

  /**
   * The first call while buffering only starts the timers. The idle limit is 8 s with
   * autoplay ignoring focus and 15 s otherwise, and it is checked before the 45 s total.
   */
  String check(long now, boolean buffering, boolean autoplayIgnoringFocus) {
    long current = bytes.get();
    if (!buffering) { reset(); return ""; }
    if (startedAt < 0) { startedAt = lastProgressAt = now; seen = current; return ""; }
    if (current != seen) { seen = current; lastProgressAt = now; }
    long idleLimit = autoplayIgnoringFocus ? 8_000 : 15_000;
    if (idleMs(now) >= idleLimit) return "no_load_progress";
    if (bufferingMs(now) >= 45_000) return "no_playable_progress";
    return "";
  }
}
