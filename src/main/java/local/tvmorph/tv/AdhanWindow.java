package local.tvmorph.tv;

/** Decides whether a prayer time fell into the interval checked by AdhanPlayback's tick. */
final class AdhanWindow {
  /** Longest gap between two checks (ticks every second, plus delay) still counted as running. */
  static final long GAP = 5000;

  /**
   * True when at lies in (previous, now]. With onlyWhileRunning, a first check (previous <= 0) or
   * a gap longer than GAP (the check was not running) plays nothing, so a time is never played
   * late.
   */
  static boolean due(long at, long previous, long now, boolean onlyWhileRunning) {
    if (onlyWhileRunning && (previous <= 0 || now - previous > GAP)) return false;
    return at > previous && at <= now;
  }
}
