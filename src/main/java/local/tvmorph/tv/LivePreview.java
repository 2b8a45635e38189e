/*
 * Shows a small live video over the page for the item in focus. request bumps a generation counter
 * on the UI thread, resolves the URL on a single background thread, and then shows or stops on the
 * UI thread only if no newer request or stop came in between. show replaces the MediaPlayer,
 * creates the SurfaceView only once, and prepares asynchronously. The player starts once it is
 * both prepared and resumed. close stops the preview and shuts the executor down.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The small live picture the TV layout shows over the page while a channel is pointed at. State
 * changes on the UI thread; URLs are resolved on its own thread.
 */
final class LivePreview {
  interface Resolver { String resolve(JSONObject item) throws Exception; }
  private final Activity activity;
  private final FrameLayout root;
  private final Resolver resolver;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  SurfaceView view;
  MediaPlayer player;
  /** Every request and stop bumps it, so a URL still resolving for an older request is dropped. */
  private int generation;
  private boolean resumed = true, surfaceReady, prepared;

  LivePreview(Activity activity, FrameLayout root, WebView web, Resolver resolver) {
    this.activity = activity; this.root = root; this.resolver = resolver;
  }

  /** Called on the page's bridge thread. */
  void request(String id) {
    activity.runOnUiThread(() -> {
      // The request's own number is captured here, so the result can be compared against the
      // latest one.
      int expected = ++generation;
      try {
        executor.execute(() -> {
          String url;
          // A resolve failure becomes a null URL, which stops the preview.
          try { url = resolver.resolve(new JSONObject().put("id", id).put("kind", "live")); } catch (Exception e) { url = null; }
          String found = url;
          activity.runOnUiThread(() -> { if (expected != generation) return; if (found == null || found.isEmpty()) stop(); else show(found); });
        });
      } catch (Exception closed) {}
    });
  }

  private void show(String url) {
    // The previous player is released first, so at most one MediaPlayer exists at a time.
    release();
    if (view == null) {
      view = new SurfaceView(activity);
      // Drawn above the page's WebView.
      view.setZOrderMediaOverlay(true);
      view.getHolder().addCallback(new SurfaceHolder.Callback() {
        // The surface may appear before or after the player is created, so the display is attached
        // in whichever step comes second.
        public void surfaceCreated(SurfaceHolder h) { surfaceReady = true; if (player != null) player.setDisplay(h); }
        public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {}
        public void surfaceDestroyed(SurfaceHolder h) { surfaceReady = false; if (player != null) player.setDisplay(null); }
      });
      // Top right, a third of the page's width, 16:9.
      int width = (root.getWidth() > 0 ? root.getWidth() : activity.getResources().getDisplayMetrics().widthPixels) / 3;
      FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(width, width * 9 / 16, Gravity.TOP | Gravity.END);
      place.setMargins(0, 24, 24, 0);
      root.addView(view, place);
    }
    MediaPlayer p = new MediaPlayer();
    player = p;
    // Callbacks from a player that has been replaced are ignored.
    p.setOnPreparedListener(mp -> { if (mp != player) return; prepared = true; if (resumed) mp.start(); });
    // Returning true marks the error as handled.
    p.setOnErrorListener((mp, what, extra) -> { if (mp == player) stop(); return true; });
    try {
      p.setDataSource(url);
      if (surfaceReady) p.setDisplay(view.getHolder());
      p.prepareAsync();
    } catch (Exception e) { stop(); }
  }

  private void release() {
    MediaPlayer p = player;
    player = null; prepared = false;
    if (p != null) p.release();
  }

  void stop() {
    // The work is posted to the UI thread, so stop can be called from any thread.
    activity.runOnUiThread(() -> {
      generation++;
      release();
      if (view != null) root.removeView(view);
      view = null; surfaceReady = false;
    });
  }

  void active(boolean on) {
    resumed = on;
    // Before preparation only the flag is recorded, and the prepared listener reads it.
    if (player == null || !prepared) return;
    if (on) player.start(); else if (player.isPlaying()) player.pause();
  }

  void close() { stop(); executor.shutdownNow(); }
}
