/*
 * Plays one internet radio station at a time through a process-wide singleton: first with
 * MediaPlayer, then, after an error, a setup failure or a 12 second prepare timeout, through a
 * hidden WebView audio element that gets 15 seconds before the session is marked failed. Every
 * start and teardown goes through release, which bumps generation so that callbacks from an
 * earlier player, page or focus request see a stale value and do nothing. State changes are pushed
 * to at most one attached Listener and exposed as JSON by status. Playback also stops after half a
 * second with no started activity, when the sleep timer fires, when the parental timer reports no
 * time left, or when the stored viewer changes.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class RadioPlayback {
    static final String ID = "local.tvmorph.tv.radio";
    interface Listener { void changed(String id, String state, String message); }
    private static RadioPlayback instance;
    private final Context app;
    /**
     * Main-looper handler, so the timers, posted stops and bridge events all run on the thread
     * that touches the player and state fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private WebView alternate;
    private AudioFocusRequest focus;
    private Listener listener;
    private String selected = "", state = "stopped", message = "", viewer = "";
    /**
     * generation invalidates callbacks of released sources, focusEpoch invalidates listeners of
     * replaced or abandoned focus requests, and visible counts started activities.
     */
    private int generation, focusEpoch, visible;
    private boolean prepared;
    /**
     * Deadline in elapsedRealtime milliseconds, or 0 when no sleep timer is set.
     */
    private volatile long sleepUntil;
    private final Runnable sleepStop = this::stop;
    private final Runnable background = () -> { if(visible == 0) stop(); };
    /**
     * If nothing became prepared in time, a MediaPlayer attempt falls through to the WebView
     * route, while a WebView attempt that times out ends as failed.
     */
    private final Runnable timeout = () -> { if(!prepared) { if(alternate == null && !selected.isEmpty()) playAlternate(selected); else { release(); publish("failed", text("تعذر الاتصال. اضغط إعادة الاتصال للمحاولة.", "Connection failed. Select Reconnect to try again.")); } } };

    static RadioPlayback get(Context context) {
        if(instance == null) instance = new RadioPlayback(context.getApplicationContext());
        return instance;
    }
    private RadioPlayback(Context application) {
        app = application;
        ((Application)app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {} public void onActivityResumed(Activity a) {} public void onActivityPaused(Activity a) {} public void onActivitySaveInstanceState(Activity a, Bundle b) {} public void onActivityDestroyed(Activity a) {}
            // Starting any activity cancels a pending background stop; starting PlayerActivity,
            // InputActivity or TimeUpActivity also stops the radio.
            public void onActivityStarted(Activity a) { visible++; handler.removeCallbacks(background); if(a instanceof PlayerActivity || a instanceof InputActivity || a instanceof TimeUpActivity) stop(); }
            // The count never goes below zero, and the 500 ms delay lets a switch between
            // activities restart the count before the stop runs.
            public void onActivityStopped(Activity a) { visible = Math.max(0, visible - 1); if(visible == 0) handler.postDelayed(background, 500); }
        });
    }
    /**
     * Rounds up to whole minutes, so 90 s left gives (90000 + 59999) / 60000 = 2; a deadline that
     * has already passed gives 0.
     */
    int sleepMinutes() { return sleepUntil == 0 ? 0 : (int)Math.max(0, (sleepUntil - SystemClock.elapsedRealtime() + 59999) / 60000); }
    /**
     * Clamps to 0..120 minutes and replaces any earlier timer, so sleep(0) only cancels the timer;
     * 500 gives a 120 minute timer.
     */
    void sleep(int minutes) { handler.removeCallbacks(sleepStop); int bounded = Math.max(0, Math.min(120, minutes)); sleepUntil = bounded == 0 ? 0 : SystemClock.elapsedRealtime() + bounded * 60000L; if(bounded > 0) handler.postDelayed(sleepStop, bounded * 60000L); }
    /**
     * Replays the current state at once, but only after a station has been selected.
     */
    void attach(Listener value) { listener = value; if(!selected.isEmpty()) value.changed(selected, state, message); }
    void detach(Listener value) { if(listener == value) listener = null; }
    private String text(String ar, String en) { return UiSettings.text(app, ar, en); }
    private String currentViewer() { return UiSettings.prefs(app).getString("viewerId", "default"); }
    private void publish(String value, String text) { state = value; message = text; if(listener != null) listener.changed(selected, state, message); }
    JSONObject status() {
        // A changed viewer posts the stop, so this call still returns the snapshot taken before it
        // runs.
        if(!viewer.isEmpty() && !viewer.equals(currentViewer())) handler.post(this::stop);
        try { return new JSONObject().put("id", selected).put("state", state).put("message", message).put("active", player != null || alternate != null); }
        catch(Exception e) { return new JSONObject(); }
    }
    private void release() {
        // Moves both counters forward before any teardown, so callbacks that fire during destroy
        // or release are already stale.
        generation++; focusEpoch++; prepared = false; handler.removeCallbacks(timeout); ParentalTimer.leave(ID);
        if(alternate != null) { alternate.removeJavascriptInterface("RadioSession"); alternate.destroy(); alternate = null; }
        if(player != null) { player.release(); player = null; }
        if(focus != null) { ((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocusRequest(focus); focus = null; }
    }
    /**
     * Also clears the sleep timer and the viewer, which turns off the viewer check in status.
     */
    void stop() { sleep(0); release(); viewer=""; publish("stopped", text("تم إيقاف الراديو", "Radio stopped")); }
    void play(String id) {
        JSONObject station = null;
        // The loop does not break, so with duplicate ids the last matching entry wins.
        try { JSONArray values = RadioActivity.catalog(app); for(int i=0;i<values.length();i++) if(id.equals(values.getJSONObject(i).optString("id"))) station = values.getJSONObject(i); } catch(Exception ignored) {}
        // An unknown id returns without touching state or the current playback.
        if(station == null) return;
        if(!station.optBoolean("available", true) || ParentalTimer.remaining(app, ID) == 0) { stop(); return; }
        release(); selected = id; viewer = currentViewer();
        // Captured after release so that only callbacks of this player match generation.
        final int expected = generation; publish("connecting", text("جاري الاتصال…", "Connecting…"));
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        // Playback starts only after audio focus is granted; a refused request or a failed start
        // ends in stop.
        player.setOnPreparedListener(mp -> { if(expected != generation) return; prepared=true; handler.removeCallbacks(timeout); if(!audioFocus()) { stop(); return; } try { mp.start(); ParentalTimer.enter(app, ID); publish("playing", text("على الهواء", "On air")); } catch(Exception e) { stop(); } });
        // Returning true marks the error as handled, so the completion listener is not also called
        // for it.
        player.setOnErrorListener((mp,w,e) -> { if(expected == generation) playAlternate(id); return true; });
        player.setOnCompletionListener(mp -> { if(expected == generation) stop(); });
        // Any exception while setting the source goes straight to the WebView route without
        // waiting for the timeout.
        try { Map<String, String> headers = new HashMap<>(); headers.put("User-Agent", "MorphTV/0.8.102"); headers.put("Icy-MetaData", "0"); player.setVolume(1f,1f); player.setDataSource(app, Uri.parse(station.getString("streamUrl")), headers); player.prepareAsync(); handler.postDelayed(timeout, 12000); } catch(Exception e) { playAlternate(id); }
    }
    private boolean audioFocus() {
        // Bumping focusEpoch stops the listener of the previous request from pausing playback once
        // it has been replaced.
        int expected=generation, epoch=++focusEpoch;
        AudioManager audio=(AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
        if(focus != null) audio.abandonAudioFocusRequest(focus);
        // Only a negative change, a focus loss, pauses, and only while both the generation and the
        // epoch are still current.
        focus=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setOnAudioFocusChangeListener(change -> { if(expected == generation && epoch == focusEpoch && change < 0) pause(); }).build();
        return audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    private final class AlternateEvents { private final int generation; AlternateEvents(int value) { generation=value; }
        /**
         * Bridge calls arrive off the main thread, so each event is posted to the handler and
         * ignored once its page has been released.
         */
        @JavascriptInterface public void event(String value) { handler.post(() -> { if(generation != RadioPlayback.this.generation || alternate == null) return;
            if(value.equals("playing")) { prepared = true; handler.removeCallbacks(timeout); ParentalTimer.enter(app, ID); publish("playing", text("على الهواء", "On air")); }
            else if(value.equals("paused")) { ParentalTimer.leave(ID); publish("paused", text("متوقف مؤقتًا", "Paused")); }
            else if(value.equals("ended")) stop();
            else if(value.equals("failed")) { release(); publish("failed", text("تعذر الاتصال بالبث", "Could not connect to the stream")); }
        }); }
    }
    void playAlternate(String id) {
        JSONObject station=null;
        try { JSONArray values=RadioActivity.catalog(app); for(int i=0;i<values.length();i++) if(id.equals(values.getJSONObject(i).optString("id"))) station=values.getJSONObject(i); } catch(Exception ignored) {}
        if(station == null || !station.optBoolean("available", true) || ParentalTimer.remaining(app, ID) == 0) { stop(); return; }
        // Only http and https stream URLs are loaded into the page; anything else stops.
        String source=station.optString("streamUrl"); if(!source.startsWith("https://") && !source.startsWith("http://")) { stop(); return; }
        release(); selected=id; viewer=currentViewer(); final int expected=generation; publish("connecting", text("جاري الاتصال…", "Connecting…"));
        alternate=new WebView(app); alternate.getSettings().setJavaScriptEnabled(true); alternate.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); alternate.getSettings().setMediaPlaybackRequiresUserGesture(false); alternate.getSettings().setAllowFileAccess(false); alternate.getSettings().setAllowContentAccess(false);
        // Blocks all navigation away from the generated page and cancels on any TLS error.
        alternate.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; } @Override public void onReceivedSslError(WebView view, SslErrorHandler callback, SslError error) { callback.cancel(); } });
        alternate.addJavascriptInterface(new AlternateEvents(expected), "RadioSession");
        // The URL becomes a JSON string literal with < escaped, so it cannot close the inline
        // script tag.
        String literal=JSONObject.quote(source).replace("<", "\\u003c");
        alternate.loadDataWithBaseURL("https://morphtv.example/", "<audio id='a'></audio><script>var a=document.getElementById('a');a.onplaying=function(){RadioSession.event('playing')};a.onpause=function(){RadioSession.event('paused')};a.onerror=function(){RadioSession.event('failed')};a.onended=function(){RadioSession.event('ended')};a.src="+literal+";a.play().catch(function(){RadioSession.event('failed')});</script>", "text/html", "UTF-8", null);
        // The WebView route gets 15 s, against 12 s for MediaPlayer, before the timeout marks it
        // failed.
        handler.postDelayed(timeout, 15000);
    }
    private void pause() {
        if(!prepared) return;
        if(alternate != null) alternate.evaluateJavascript("document.getElementById('a').pause()",null);
        else if(player != null) try{player.pause();}catch(Exception ignored){}
        // The epoch moves forward before the request is abandoned, so a late change from it is
        // ignored; toggle requests focus again.
        if(focus != null) { focusEpoch++; AudioFocusRequest value=focus; focus=null; ((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocusRequest(value); }
        ParentalTimer.leave(ID); publish("paused", text("متوقف مؤقتًا", "Paused"));
    }
    void toggle() {
        // Does nothing until a source is prepared.
        if(!prepared || player == null && alternate == null) return;
        if("playing".equals(state)) pause();
        else {
            if(ParentalTimer.remaining(app, ID) == 0) { stop(); return; }
            // For the WebView route, playing is published only when the page reports the playing
            // event, not here.
            if(alternate != null || audioFocus()) try { if(alternate != null) alternate.evaluateJavascript("document.getElementById('a').play().catch(function(){RadioSession.event('failed')})",null); else { player.start(); ParentalTimer.enter(app, ID); publish("playing", text("على الهواء", "On air")); } } catch(Exception ignored) { stop(); }
        }
    }
}
