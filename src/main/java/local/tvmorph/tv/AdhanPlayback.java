/*
 * Plays an adhan audio asset with an on-screen dialog when a scheduled prayer time passes while
 * one of the app's activities is in front. A single instance holds all state and changes it on the
 * main thread: update() swaps in schedule JSON, a one-second tick finds a due item, start() stops
 * the radio, pauses any PlayerActivity and prepares the audio, and stop() tears everything down
 * and tells the paused player whether to resume. Activity lifecycle callbacks track the foreground
 * activity and stop playback when the app leaves it.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdhanPlayback {
  private static AdhanPlayback instance;
  private final Application app;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private JSONObject schedule = new JSONObject();
  private Activity foreground;
  private Dialog dialog;
  private MediaPlayer audio;
  private PlayerActivity interrupted;
  private boolean resumeVideo;
  /**
   * Start of the interval each tick checks; advanced on every tick and reset when an activity
   * resumes.
   */
  private long previous = System.currentTimeMillis();

  static AdhanPlayback get(Context context) {
    // Built from the application context so it outlives activities; only this first call registers
    // the callbacks and starts the tick.
    if (instance == null) instance = new AdhanPlayback((Application) context.getApplicationContext());
    return instance;
  }

  private AdhanPlayback(Application app) {
    this.app = app;
    app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      public void onActivityCreated(Activity activity, Bundle state) {}
      public void onActivityStarted(Activity activity) {}
      public void onActivityResumed(Activity activity) { foreground = activity; previous = System.currentTimeMillis(); }
      public void onActivityPaused(Activity activity) {
        // The 300 ms grace lets a switch between the app's own activities resume another one
        // first; if none does, playback stops without resuming video.
        if (foreground == activity) { foreground = null; handler.postDelayed(() -> { if (foreground == null) stop(false); }, 300); }
      }
      public void onActivityStopped(Activity activity) {}
      public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
      // A destroyed player must not keep a reference or be told to resume, so playback stops
      // without resume.
      public void onActivityDestroyed(Activity activity) { if (interrupted == activity) stop(false); }
    });
    handler.post(tick);
  }

  void update(String input) {
    try {
      JSONObject next = new JSONObject(input);
      // Parsing happens on the caller's thread and the swap on the main thread; invalid JSON keeps
      // the old schedule, and a disabled schedule ends current playback.
      handler.post(() -> { schedule = next; if (!next.optBoolean("enabled")) stop(true); });
    } catch (org.json.JSONException ignored) {}
  }

  /**
   * On the main thread it stops at once, so the input that triggered it already sees playback
   * cleared.
   */
  void stopForInput() { if (Looper.myLooper() == Looper.getMainLooper()) stop(false); else handler.post(() -> stop(false)); }
  void cancel() { handler.post(() -> stop(true)); }

  // Checks every second whether a prayer time fell into the interval since the previous check.
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      long now = System.currentTimeMillis();
      // No adhan starts over TimeUpActivity or while nothing of the app is in front.
      if (schedule.optBoolean("enabled") && foreground != null && !(foreground instanceof TimeUpActivity)) {
        JSONArray items = schedule.optJSONArray("items");
        for (int index = 0; items != null && index < items.length(); index += 1) {
          JSONObject item = items.optJSONObject(index);
          if (item == null || !item.optBoolean("adhan") || !AdhanWindow.due(item.optLong("at"), previous, now, true)) continue;
          // The name plus time key, e.g. "Fajr|1000", is stored so the same item never plays
          // twice, even after a restart; only the latest key is kept, and the break allows one
          // start per tick.
          String key = item.optString("name") + "|" + item.optLong("at");
          SharedPreferences memory = app.getSharedPreferences("morph-adhan", Context.MODE_PRIVATE);
          if (key.equals(memory.getString("last", ""))) continue;
          memory.edit().putString("last", key).apply();
          start(item.optString("name"));
          break;
        }
      }
      previous = now;
      handler.postDelayed(this, 1000);
    }
  };
  private final Runnable limit = () -> stop(true);

  private void start(String name) {
    // Clears any earlier playback first; if the foreground activity is gone or finishing, nothing
    // new starts.
    stop(true);
    Activity activity = foreground;
    if (activity == null || activity.isFinishing()) return;
    try {
      RadioPlayback.get(app).stop();
      interrupted = activity instanceof PlayerActivity ? (PlayerActivity) activity : null;
      // Records whether pauseForAdhan reported a pause, so stop() asks for a resume only in that
      // case.
      resumeVideo = interrupted != null && interrupted.pauseForAdhan();
      audio = new MediaPlayer();
      audio.setAudioAttributes(new android.media.AudioAttributes.Builder()
          .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
          .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC).build());
      // Any voice other than "makka", including a missing one, falls back to "egypt".
      String voice = "makka".equals(schedule.optString("voice")) ? "makka" : "egypt";
      AssetFileDescriptor file = app.getAssets().openFd("tv/assets/prayer-" + voice + ".mp3");
      try { audio.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()); }
      finally { file.close(); }
      // Clamped to 0..100 with a default of 60: 150 gives 1.0, 60 gives 0.6.
      float volume = Math.max(0, Math.min(100, schedule.optInt("volume", 60))) / 100f;
      audio.setVolume(volume, volume);
      audio.setLooping(false);
      audio.setOnCompletionListener(player -> stop(true));
      audio.setOnErrorListener((player, what, extra) -> { stop(true); return true; });
      // Starts only if this player is still current and an activity is in front; otherwise it
      // tears down without resuming.
      audio.setOnPreparedListener(player -> { if (audio == player && foreground != null) player.start(); else stop(false); });
      audio.prepareAsync();
      dialog = AdhanScreen.show(activity, name, () -> stop(true));
      // Playback is cut off after 270 seconds at the latest.
      handler.postDelayed(limit, 270000L);
    } catch (Exception ignored) { stop(true); }
  }

  /**
   * Each field is taken and nulled before it is used, so repeated or nested calls do nothing more;
   * video resumes only when the caller allows it, the player had paused, and that player is still
   * in front.
   */
  private void stop(boolean resume) {
    handler.removeCallbacks(limit);
    MediaPlayer player = audio; audio = null;
    if (player != null) {
      // Listeners are cleared so this released player cannot call stop again.
      player.setOnCompletionListener(null);
      player.setOnErrorListener(null);
      player.release();
    }
    Dialog screen = dialog; dialog = null;
    if (screen != null) screen.dismiss();
    PlayerActivity paused = interrupted;
    boolean request = resumeVideo;
    interrupted = null; resumeVideo = false;
    if (paused != null) paused.endAdhan(resume && request && foreground == paused);
  }
}
