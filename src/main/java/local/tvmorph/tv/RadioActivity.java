/*
 * Shows a radio screen with a title, a status line, pause/resume, sleep-timer and stop buttons,
 * and one button per station from the bundled stations list. Every button acts on the shared
 * RadioPlayback session. That session reports back through changed(), which stores the selected
 * station and state, updates the status text, highlights the active station and relabels the
 * toggle. The activity listens only between onResume and onPause, and a repeating tick refreshes
 * the sleep label every 5 seconds in that time.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lists the stations of radio/stations.json and drives the RadioPlayback session. */
public final class RadioActivity extends Activity implements RadioPlayback.Listener {
  /**
   * Sleep choices in minutes, in ascending order; the sleep button steps through them.
   */
  private static final int[] SLEEP = {15, 30, 60, 90, 120};
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Station buttons keyed by station id, in catalog order. A duplicate id replaces the earlier
   * entry, so only the last button with that id gets highlighted.
   */
  private final Map<String, Button> stations = new LinkedHashMap<>();
  private TextView status;
  private Button toggle, sleep;
  /**
   * Mirror the last changed() call and decide what the toggle and station buttons do.
   */
  private String selected = "", state = "stopped";
  private int surface, accent, fg;
  private float scale;
  // The sleep label follows the countdown while the screen is in front.
  private final Runnable tick = new Runnable() { public void run() { showSleep(); handler.postDelayed(this, 5000); } };

  static JSONArray catalog(Context c) throws Exception {
    // The \A delimiter makes Scanner return the whole asset as one token. An empty file throws,
    // and onCreate catches that, leaving no station buttons.
    try (InputStream in = c.getAssets().open("radio/stations.json")) { return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next()); }
  }

  private RadioPlayback radio() { return RadioPlayback.get(this); }
  private String text(String ar, String en) { return UiSettings.text(this, ar, en); }

  private Button button(String label, View.OnClickListener click) {
    Button b = new Button(this); b.setText(label); b.setTextSize(20 * scale); b.setTextColor(fg); b.setBackgroundColor(surface); b.setAllCaps(false); b.setOnClickListener(click);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.setMargins(0, 8, 0, 8); b.setLayoutParams(p);
    return b;
  }

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    scale = UiSettings.fontScale(this); fg = UiSettings.color(this, "uiText", 0xFFFFFFFF);
    surface = UiSettings.color(this, "uiSurface", 0xFF1B2838); accent = UiSettings.color(this, "uiAccent", 0xFF2D7FF9);
    LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(48, 32, 48, 32);
    TextView title = new TextView(this); title.setText(text("الراديو", "Radio")); title.setTextSize(28 * scale); title.setTextColor(fg);
    status = new TextView(this); status.setTextSize(18 * scale); status.setTextColor(fg); status.setPadding(0, 8, 0, 16);
    list.addView(title); list.addView(status);
    // A failed station is reconnected by playing it again.
    toggle = button("", v -> { if ("failed".equals(state) && !selected.isEmpty()) radio().play(selected); else radio().toggle(); });
    // Picks the first choice above the current minutes: 30 gives 60, 45 gives 60, and 120 gives 0,
    // which turns the timer off.
    sleep = button("", v -> { int now = radio().sleepMinutes(), next = 0; for (int m : SLEEP) if (m > now) { next = m; break; } radio().sleep(next); showSleep(); });
    list.addView(toggle); list.addView(sleep); list.addView(button(text("إيقاف الراديو", "Stop radio"), v -> radio().stop()));
    // Any failure here keeps the station buttons added before it and skips the rest.
    try {
      JSONArray values = catalog(this);
      for (int i = 0; i < values.length(); i++) {
        JSONObject station = values.getJSONObject(i); String id = station.optString("id");
        // Choosing the station already on air pauses or resumes it.
        Button b = button(station.optString("name"), v -> { if (id.equals(selected) && ("playing".equals(state) || "paused".equals(state))) radio().toggle(); else radio().play(id); });
        // Unavailable stations are listed but cannot be pressed.
        b.setEnabled(station.optBoolean("available", true)); stations.put(id, b); list.addView(b);
      }
    } catch (Exception ignored) {}
    ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(UiSettings.color(this, "uiBg", 0xFF101820)); scroll.addView(list);
    setContentView(scroll);
    // Reads the session's current state so the screen is correct before the listener is attached
    // in onResume.
    JSONObject current = radio().status();
    changed(current.optString("id"), current.optString("state", "stopped"), current.optString("message"));
  }

  @Override protected void onResume() { super.onResume(); radio().attach(this); handler.post(tick); }
  /**
   * Detaching before the pause stops status updates and ticks while the screen is hidden.
   */
  @Override protected void onPause() { radio().detach(this); handler.removeCallbacks(tick); super.onPause(); }

  @Override public void changed(String id, String value, String message) {
    selected = id; state = value; status.setText(message);
    // The station on air, connecting or paused is marked in the accent colour.
    for (Map.Entry<String, Button> e : stations.entrySet()) { boolean on = e.getKey().equals(id) && !"stopped".equals(value) && !"failed".equals(value); e.getValue().setActivated(on); e.getValue().setBackgroundColor(on ? accent : surface); }
    // failed shows Reconnect and paused shows Resume; playing, stopped and any other state show
    // Pause.
    toggle.setText("failed".equals(value) ? text("إعادة الاتصال", "Reconnect") : "paused".equals(value) ? text("استئناف", "Resume") : text("إيقاف مؤقت", "Pause"));
    showSleep();
  }

  /**
   * Zero minutes means the timer is off.
   */
  private void showSleep() { int m = radio().sleepMinutes(); sleep.setText(m == 0 ? text("مؤقت النوم: متوقف", "Sleep timer: off") : text("مؤقت النوم: " + m + " د", "Sleep timer: " + m + " min")); }
}
