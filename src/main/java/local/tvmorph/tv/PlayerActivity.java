/*
 * Plays an intent's item in a black FrameLayout that holds a SurfaceView, a top info banner that
 * hides after 5 s, and a centered error message. load turns the intent into a list of sources and
 * a resume position, then open builds a fresh MediaPlayer for one source. Its error listener asks
 * StreamRetryPolicy whether to reconnect to the same source after a delay, move to the next
 * source, or show a localized failure. The position is saved to PlaybackMemory every 10 s, on
 * pause, on completion and before a replacement. Lifecycle calls report the kids or play section
 * to ParentalTimer, and other screens reach the front player through active.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The video player every play ends in. One MediaPlayer at a time on one SurfaceView; the intent's
 * sources are tried in order (StreamFallback's, then the provider's original URL) as
 * StreamRetryPolicy decides.
 */
public final class PlayerActivity extends Activity {
  /** The player in front: set in onResume, cleared in onPause only if it still points here. */
  static volatile PlayerActivity active;
  /**
   * Carries reconnect, hideInfo, deadline and saver; onDestroy clears all of them at once.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Reset on each load and each successful prepare, so its decisions start fresh for every working
   * connection.
   */
  private final StreamRetryPolicy retry = new StreamRetryPolicy();
  private FrameLayout root;
  private SurfaceView surface;
  private TextView info, message;
  /**
   * Null between release and the next open, so every outside caller checks it first.
   */
  MediaPlayer player;
  private final List<String> sources = new ArrayList<>();
  private int index, videoWidth, videoHeight;
  private long startAt;
  /**
   * resumeOnReturn marks a prepared player that must start when the activity next resumes.
   */
  private boolean surfaceReady, prepared, resumeOnReturn, live;
  private String itemId = "", itemKind = "", resumeKey = "";
  /**
   * Reopens whatever index holds at the moment the reconnect runs.
   */
  private final Runnable reconnect = () -> open(index);
  private final Runnable hideInfo = () -> info.setVisibility(View.GONE);
  private final Runnable deadline = this::finish;
  // The position is written every 10 s while playing, so continue watching sees it.
  private final Runnable saver = new Runnable() { public void run() { save(); handler.postDelayed(this, 10_000); } };

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    surface = new SurfaceView(this);
    surface.getHolder().addCallback(new SurfaceHolder.Callback() {
      // The surface and the player can appear in either order: this attaches a player that already
      // exists, and open attaches a surface that is already ready.
      public void surfaceCreated(SurfaceHolder h) { surfaceReady = true; if (player != null) player.setDisplay(h); }
      public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {}
      public void surfaceDestroyed(SurfaceHolder h) { surfaceReady = false; if (player != null) player.setDisplay(null); }
    });
    root.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    float scale = UiSettings.fontScale(this);
    info = new TextView(this);
    info.setTextColor(UiSettings.color(this, "uiText", Color.WHITE));
    // Keeps the surface color's RGB and forces alpha 0xB0, so 0xFF202020 becomes the translucent
    // 0xB0202020.
    info.setBackgroundColor(UiSettings.color(this, "uiSurface", Color.BLACK) & 0xFFFFFF | 0xB0000000);
    info.setTextSize(18 * scale);
    info.setPadding(32, 20, 32, 20);
    root.addView(info, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    message = new TextView(this);
    message.setTextColor(UiSettings.color(this, "uiText", Color.WHITE));
    message.setTextSize(20 * scale);
    message.setGravity(Gravity.CENTER);
    message.setPadding(48, 48, 48, 48);
    root.addView(message, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    setContentView(root);
    load();
  }

  /** Reads the current intent and starts its first source. */
  private void load() {
    Intent in = getIntent();
    itemId = extra("itemId"); itemKind = extra("itemKind"); resumeKey = extra("resumeKey");
    live = in.getBooleanExtra("live", false);
    String url = extra("url"), original = extra("providerOriginal");
    sources.clear();
    sources.addAll(StreamFallback.sources(url, live));
    // The provider's original URL is tried last, and is skipped when it is empty or repeats url.
    if (!original.isEmpty() && !original.equals(url)) sources.add(original);
    retry.reset();
    startAt = 0;
    // Only vods and episodes resume, and only while the resume setting is on. One watched to its
    // last 30 s starts over.
    long[] saved = !live && !resumeKey.isEmpty() && (itemKind.equals("vod") || itemKind.equals("episode"))
        && UiSettings.prefs(this).getBoolean("resume", true) ? PlaybackMemory.get(this, resumeKey) : new long[2];
    // A saved {600000, 3600000} resumes at 10 min because 600000 < 3570000; {3590000, 3600000}
    // starts at 0. An unknown duration (0) resumes at the saved position.
    if (saved[1] <= 0 || saved[0] < saved[1] - 30_000) startAt = saved[0];
    // load also runs on a replacement, so the previous item's deadline must go first.
    handler.removeCallbacks(deadline);
    long end = in.getLongExtra("parentalDeadline", 0);
    // A deadline that has already passed is posted with 0 delay and finishes the activity at once.
    if (end > 0) handler.postDelayed(deadline, Math.max(0, end - System.currentTimeMillis()));
    showInfo();
    message.setText("");
    index = 0;
    // An empty source list goes straight to the generic failure text.
    if (sources.isEmpty()) fail("unknown"); else open(0);
  }

  // The kids player counts against the kids section, every other play against the play section.
  private String section() { return getIntent().getBooleanExtra("kids", false) ? "local.tvmorph.tv.kids" : "local.tvmorph.tv.play"; }

  private String extra(String key) { String value = getIntent().getStringExtra(key); return value == null ? "" : value; }

  private void showInfo() {
    StringBuilder text = new StringBuilder(extra("name"));
    try {
      // Missing or non-JSON metadata throws here, and the banner then shows the name only.
      JSONObject meta = new JSONObject(extra("playerMetadata"));
      StringBuilder line = new StringBuilder();
      if (!meta.optString("season").isEmpty() || !meta.optString("episode").isEmpty())
        line.append("S").append(meta.optString("season")).append(" E").append(meta.optString("episode"));
      for (String key : new String[] {"year", "genre", "rating", "duration"})
        if (!meta.optString(key).isEmpty()) line.append(line.length() > 0 ? "  ·  " : "").append(meta.optString(key));
      if (line.length() > 0) text.append('\n').append(line);
    } catch (Exception ignored) {}
    info.setText(text);
    info.setVisibility(View.VISIBLE);
    handler.removeCallbacks(hideInfo);
    handler.postDelayed(hideInfo, 5000);
  }

  private void open(int at) {
    handler.removeCallbacks(reconnect);
    // Nulling the old player first makes its late callbacks fail the mp != player checks.
    release();
    index = at;
    MediaPlayer p = new MediaPlayer();
    player = p;
    // Every listener checks its player is still the current one, so a released stream stays quiet.
    p.setOnPreparedListener(mp -> {
      if (mp != player) return;
      prepared = true;
      if (startAt > 0) mp.seekTo((int) startAt);
      startAt = 0;
      retry.reset();
      // A player that is not in front starts when it resumes.
      if (active == this) mp.start(); else resumeOnReturn = true;
      handler.removeCallbacks(saver);
      // Live streams keep no position, so the saver runs only for other items, first 10 s after
      // prepare.
      if (!live) handler.postDelayed(saver, 10_000);
    });
    p.setOnVideoSizeChangedListener((mp, w, h) -> { videoWidth = w; videoHeight = h; fit(); });
    // Returning true marks the error as handled, so MediaPlayer does not also call the completion
    // listener.
    p.setOnErrorListener((mp, what, extra) -> { if (mp == player) error(what, extra); return true; });
    p.setOnCompletionListener(mp -> {
      if (mp != player) return;
      save();
      // A finished episode asks the page for the next one; without a page the player leaves.
      if (!itemKind.equals("episode") || !IptvActivity.completeEpisode(itemId)) finish();
    });
    try {
      p.setDataSource(sources.get(at));
      if (surfaceReady) p.setDisplay(surface.getHolder());
      p.prepareAsync();
    } catch (Exception e) { error(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED); }
  }

  private void error(int what, int extra) {
    // The policy is told whether the activity is still alive and whether another source remains
    // after this one.
    int choice = retry.decide(index, !isFinishing() && !isDestroyed(), index + 1 < sources.size(), what, extra);
    // Releasing now keeps player null during the delay; reconnect then reopens the same index.
    if (choice == StreamRetryPolicy.RECONNECT) { release(); handler.postDelayed(reconnect, retry.delayMillis()); }
    else if (choice == StreamRetryPolicy.ALTERNATE) open(index + 1);
    else fail(StreamFallback.category(what, extra));
  }

  private void fail(String category) {
    // The activity stays open showing the message instead of finishing.
    release();
    String text = category.equals("network") ? UiSettings.text(this, "تعذر الاتصال بالبث. تحقق من الشبكة.", "Could not connect to the stream. Check the network.")
        : category.equals("malformed") || category.equals("unsupported") ? UiSettings.text(this, "صيغة البث غير مدعومة.", "This stream format is not supported.")
        : category.equals("engine") ? UiSettings.text(this, "توقف مشغل الفيديو. حاول مرة أخرى.", "The video engine stopped. Try again.")
        : UiSettings.text(this, "تعذر تشغيل هذا البث.", "This stream could not be played.");
    message.setText(text);
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }

  /** Sizes the picture as the "scale" setting says: fit inside, fill (crop) or stretch. */
  private void fit() {
    if (videoWidth <= 0 || videoHeight <= 0) return;
    DisplayMetrics screen = getResources().getDisplayMetrics();
    // Before layout the root measures 0, so the screen size is used in its place.
    int w = root.getWidth() > 0 ? root.getWidth() : screen.widthPixels, h = root.getHeight() > 0 ? root.getHeight() : screen.heightPixels;
    String mode = UiSettings.prefs(this).getString("scale", "fit");
    // For a 1920x1080 view and a 640x480 video the ratios are 3.0 and 2.25: fit takes 2.25
    // (1440x1080), and fill takes 3.0 (1920x1440, cropped).
    float ratio = mode.equals("fill") ? Math.max(w / (float) videoWidth, h / (float) videoHeight) : Math.min(w / (float) videoWidth, h / (float) videoHeight);
    surface.setLayoutParams(mode.equals("stretch") ? new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        : new FrameLayout.LayoutParams(Math.round(videoWidth * ratio), Math.round(videoHeight * ratio), Gravity.CENTER));
  }

  @Override public void onConfigurationChanged(Configuration config) { super.onConfigurationChanged(config); fit(); }

  private void save() {
    // Nothing is written for live streams, unprepared players or items without a key; player-state
    // exceptions are ignored.
    if (live || !prepared || player == null || resumeKey.isEmpty()) return;
    try { PlaybackMemory.put(this, resumeKey, player.getCurrentPosition(), player.getDuration()); } catch (Exception ignored) {}
  }

  private void release() {
    handler.removeCallbacks(saver);
    MediaPlayer p = player;
    player = null; prepared = false;
    if (p != null) p.release();
  }

  void finishCompletedEpisode(String id) { runOnUiThread(() -> { if (itemId.equals(id)) finish(); }); }

  /** Called off the UI thread by IptvActivity.play; the swap itself runs on the UI thread. */
  boolean replacePlayback(Intent intent) {
    // The kids player refuses replacement; true only means the swap was queued.
    if (isFinishing() || isDestroyed() || getIntent().getBooleanExtra("kids", false)) return false;
    // The current item's position is saved under its old key before the intent changes.
    runOnUiThread(() -> { if (isDestroyed()) return; save(); setIntent(intent); load(); });
    return true;
  }

  boolean pauseForAdhan() {
    // The result tells the caller whether endAdhan should restart playback.
    if (player == null || !prepared || !player.isPlaying()) return false;
    save();
    player.pause();
    return true;
  }

  void endAdhan(boolean resume) { if (resume && player != null && prepared) player.start(); }

  @Override protected void onResume() {
    super.onResume();
    active = this;
    ParentalTimer.enter(this, section());
    // Starts a player that was prepared in the background or paused by onPause.
    if (resumeOnReturn && player != null && prepared) player.start();
    resumeOnReturn = false;
  }

  @Override protected void onPause() {
    // Cleared only if it still points here, since another player may already be in front.
    if (active == this) active = null;
    save();
    ParentalTimer.leave(section());
    if (player != null && prepared && player.isPlaying()) { player.pause(); resumeOnReturn = true; }
    super.onPause();
  }

  @Override protected void onDestroy() {
    // A null token removes every posted runnable, including the deadline and any pending
    // reconnect.
    handler.removeCallbacksAndMessages(null);
    release();
    super.onDestroy();
  }

  @Override public boolean onKeyDown(int code, KeyEvent event) {
    // Up keys step +1 and down keys step -1; any other key gives 0 and falls through.
    int delta = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_UP ? 1
        : code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_CHANNEL_DOWN ? -1 : 0;
    // The kids stream has no item, so it never switches to a page channel.
    if (delta != 0 && !itemId.isEmpty()) {
      if (live) IptvActivity.changeLive(delta, itemId);
      else if (itemKind.equals("episode")) IptvActivity.changeEpisode(delta, itemId);
      else IptvActivity.changePlayback(delta, itemId, itemId);
      return true;
    }
    // Bookmark or yellow toggles the favorite only when there is an item to mark.
    if ((code == KeyEvent.KEYCODE_BOOKMARK || code == KeyEvent.KEYCODE_PROG_YELLOW) && !itemId.isEmpty()) {
      IptvActivity.togglePlayerFavorite(itemId, itemKind);
      return true;
    }
    return super.onKeyDown(code, event);
  }
}
