package local.tvmorph.tv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the time spent in a section (between enter and leave) against its daily minutes. The
 * time used today is kept per section in private preferences; open sections live on the main
 * looper.
 */
final class ParentalTimer {
  private static final Handler handler = new Handler(Looper.getMainLooper());
  static final Map<String, Long> open = new ConcurrentHashMap<>();
  private static final Map<String, Runnable> timers = new ConcurrentHashMap<>();
  private static Context app;

  private static long today(long now) { return (now + TimeZone.getDefault().getOffset(now)) / 86_400_000L; }
  /** Time stored for today; a value stored on another day counts as 0. */
  private static long used(SharedPreferences p, String section, long now) { return p.getLong("day:" + section, -1) == today(now) ? p.getLong("used:" + section, 0) : 0; }

  static void enter(Context c, String section) {
    app = c.getApplicationContext();
    // A second enter keeps the first start, so nothing is counted twice.
    if (open.putIfAbsent(section, System.currentTimeMillis()) == null) arm(section, false);
  }

  static void leave(String section) {
    Long since = open.remove(section);
    Runnable timer = timers.get(section);
    if (timer != null) handler.removeCallbacks(timer);
    if (since == null || app == null) return;
    long now = System.currentTimeMillis();
    SharedPreferences p = IptvParentalStore.prefs(app);
    p.edit().putLong("day:" + section, today(now)).putLong("used:" + section, used(p, section, now) + Math.max(0, now - since)).apply();
  }

  /** Ms left today; 0 when none is, -1 when the section has no limit. */
  static long remaining(Context c, String section) {
    long minutes = IptvParentalStore.minutes(c, section), now = System.currentTimeMillis();
    if (minutes <= 0) return -1;
    Long since = open.get(section);
    return Math.max(0, minutes * 60_000L - used(IptvParentalStore.prefs(c), section, now) - (since == null ? 0 : Math.max(0, now - since)));
  }

  /** New rules re-arm the open sections' timers. */
  static void changed() { handler.post(() -> { for (String section : new ArrayList<>(open.keySet())) arm(section, false); }); }

  /**
   * Schedules the section's end. Only a section that runs out while open brings up
   * TimeUpActivity; entering one that has no time left shows nothing (its content refuses).
   */
  private static void arm(String section, boolean due) {
    Runnable timer = timers.computeIfAbsent(section, s -> () -> { if (open.containsKey(s)) arm(s, true); });
    handler.removeCallbacks(timer);
    long left = remaining(app, section);
    if (left > 0) handler.postDelayed(timer, left);
    else if (left == 0 && due) app.startActivity(new Intent(app, TimeUpActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("section", section));
  }
}
