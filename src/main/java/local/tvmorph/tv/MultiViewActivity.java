/*
 * Shows up to four favorite items from the "favorites" JSON extra in a 2x2 grid. Each filled tile
 * resolves its URL through IptvStore on a two-thread pool and starts its MediaPlayer on the UI
 * thread. D-pad keys move focus, which decides the accent border and which tile is heard, and
 * Enter hands the item to IptvActivity.play. Playback pauses and resumes with the activity, the
 * play section's parental timer runs while it is resumed, and a posted deadline finishes the
 * activity when play time runs out.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Up to four live favorites at once in a 2x2 grid. Only the focused tile has sound; Enter opens it
 * in the player.
 */
public final class MultiViewActivity extends Activity {
  /**
   * With two threads, at most two URL resolves or play requests run at once.
   */
  private final ExecutorService executor = Executors.newFixedThreadPool(2);
  final List<JSONObject> items = new ArrayList<>();
  final MediaPlayer[] players = new MediaPlayer[4];
  private final FrameLayout[] tiles = new FrameLayout[4];
  /**
   * ready means the tile's surface exists, and prepared means its player can start.
   */
  private final boolean[] ready = new boolean[4], prepared = new boolean[4];
  private boolean resumed;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable deadline = this::finish;
  int focus;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Multi-view is play time: it ends when the play section runs out, as the player does.
    long end = IptvParentalStore.deadline(this, new JSONObject());
    // A deadline already passed is clamped to 0 delay, so the activity finishes at once.
    if (end > 0) handler.postDelayed(deadline, Math.max(0, end - System.currentTimeMillis()));
    try {
      // A missing or invalid extra throws into the catch below, which leaves items empty and shows
      // the empty message.
      JSONArray list = new JSONArray(getIntent().getStringExtra("favorites"));
      // Entries that are not objects are skipped and do not count toward the four.
      for (int i = 0; i < list.length() && items.size() < 4; i++) if (list.optJSONObject(i) != null) items.add(list.getJSONObject(i));
    } catch (Exception ignored) {}
    int text = UiSettings.color(this, "uiText", Color.WHITE);
    float scale = UiSettings.fontScale(this);
    // In the empty state no players exist, and key presses go to the default handling.
    if (items.isEmpty()) {
      TextView empty = new TextView(this);
      empty.setText(UiSettings.text(this, "لا توجد قنوات مفضلة. أضف قنوات مباشرة إلى المفضلة لمشاهدتها معًا.",
          "No favorite channels. Add live channels to your favorites to watch them together."));
      empty.setTextColor(text);
      empty.setTextSize(20 * scale);
      empty.setGravity(Gravity.CENTER);
      empty.setBackgroundColor(UiSettings.color(this, "uiBg", Color.BLACK));
      setContentView(empty);
      return;
    }
    LinearLayout grid = new LinearLayout(this);
    grid.setOrientation(LinearLayout.VERTICAL);
    grid.setBackgroundColor(UiSettings.color(this, "uiBg", Color.BLACK));
    // All four tiles are created even with fewer items, so each filled tile keeps a quarter of the
    // screen.
    for (int row = 0; row < 2; row++) {
      LinearLayout line = new LinearLayout(this);
      grid.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
      for (int col = 0; col < 2; col++) {
        // Tiles are numbered row by row, so row 1, column 0 is tile 2.
        int i = row * 2 + col;
        FrameLayout tile = tiles[i] = new FrameLayout(this);
        tile.setPadding(6, 6, 6, 6);
        line.addView(tile, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        // Tiles past the last item stay blank, with no surface and no player.
        if (i >= items.size()) continue;
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
          public void surfaceCreated(SurfaceHolder h) { ready[i] = true; if (players[i] != null) players[i].setDisplay(h); }
          public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {}
          public void surfaceDestroyed(SurfaceHolder h) { ready[i] = false; if (players[i] != null) players[i].setDisplay(null); }
        });
        tile.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView label = new TextView(this);
        label.setText(items.get(i).optString("name"));
        label.setTextColor(text);
        label.setTextSize(16 * scale);
        label.setBackgroundColor(0x99000000);
        label.setPadding(16, 8, 16, 8);
        tile.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        JSONObject item = items.get(i);
        // If the URL cannot be resolved, the tile stays dark without a message.
        executor.execute(() -> {
          try {
            String url = IptvStore.get(this).playback(item);
            runOnUiThread(() -> start(i, url, surface));
          } catch (Exception ignored) {}
        });
      }
    }
    setContentView(grid);
    // Tile 0 gets the first focus.
    focus(0);
  }

  private void start(int i, String url, SurfaceView surface) {
    // A URL arriving after destroy is dropped, so no player is created that would never be
    // released.
    if (isDestroyed()) return;
    MediaPlayer p = players[i] = new MediaPlayer();
    // The player starts only while resumed, and otherwise onResume starts it later.
    p.setOnPreparedListener(mp -> { prepared[i] = true; if (resumed) mp.start(); });
    // Errors are swallowed, and the tile simply stays blank.
    p.setOnErrorListener((mp, what, extra) -> true);
    try {
      p.setDataSource(url);
      if (ready[i]) p.setDisplay(surface.getHolder());
      p.prepareAsync();
    } catch (Exception ignored) {}
    // Volumes are applied again so that a newly created player is muted unless its tile has focus.
    focus(focus);
  }

  /** Sound and the accent border follow the focused tile only. */
  private void focus(int next) {
    focus = next;
    for (int i = 0; i < 4; i++) {
      if (tiles[i] != null) tiles[i].setBackgroundColor(i == focus ? UiSettings.color(this, "uiAccent", 0xFF2E7DFF) : Color.TRANSPARENT);
      if (players[i] != null) players[i].setVolume(i == focus ? 1 : 0, i == focus ? 1 : 0);
    }
  }

  @Override public boolean onKeyDown(int code, KeyEvent event) {
    if (items.isEmpty()) return super.onKeyDown(code, event);
    // Focus 3 gives row 1 and column 1.
    int row = focus / 2, col = focus % 2;
    // Left and right set the column directly, with no wrap-around, and up and down do the same for
    // the row.
    if (code == KeyEvent.KEYCODE_DPAD_LEFT) col = 0;
    else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) col = 1;
    else if (code == KeyEvent.KEYCODE_DPAD_UP) row = 0;
    else if (code == KeyEvent.KEYCODE_DPAD_DOWN) row = 1;
    else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) { open(items.get(focus)); return true; }
    else return super.onKeyDown(code, event);
    // A move onto an empty tile keeps the focus where it is.
    if (row * 2 + col < items.size()) focus(row * 2 + col);
    // With 3 items and focus on 2, pressing right targets tile 3, which does not exist, so focus
    // stays on 2.
    return true;
  }

  private void open(JSONObject item) {
    executor.execute(() -> {
      // play runs on the pool, off the UI thread.
      try { IptvActivity.play(this, item); }
      catch (Exception error) {
        // A parental refusal goes to the page, which asks for the PIN; other failures are shown here.
        if (IptvParentalStore.restricted(this, item) && IptvActivity.protectedSelection(this, item)) return;
        // The error's own message is shown when there is one, and a localized fallback otherwise.
        String message = error.getMessage() == null ? UiSettings.text(this, "تعذر تشغيل القناة.", "The channel could not be played.") : error.getMessage();
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
      }
    });
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    ParentalTimer.enter(this, "local.tvmorph.tv.play");
    // Only prepared players are started, and the others start from their prepared listener.
    for (int i = 0; i < 4; i++) if (prepared[i]) players[i].start();
  }

  @Override protected void onPause() {
    resumed = false;
    // The play timer stops counting while the grid is not resumed.
    ParentalTimer.leave("local.tvmorph.tv.play");
    // Only players that are actually playing are paused.
    for (int i = 0; i < 4; i++) if (prepared[i] && players[i].isPlaying()) players[i].pause();
    super.onPause();
  }

  @Override protected void onDestroy() {
    handler.removeCallbacks(deadline);
    executor.shutdownNow();
    // prepared is cleared before release, so no later lifecycle call touches a released player.
    for (int i = 0; i < 4; i++) if (players[i] != null) { prepared[i] = false; players[i].release(); players[i] = null; }
    super.onDestroy();
  }
}
