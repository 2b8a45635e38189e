/*
 * Runs one LanHttp listener on port 8787, opened and closed under the class lock, and sends each
 * request through handle. A GET of "/" returns a localized HTML form; every other route must be a
 * POST whose body is read as JSON, or as form-encoded pairs for the form's own target. Connecting
 * stores the subscription and posts a page reload to the main looper, while play, remote and
 * update are passed to IptvActivity or TvUpdater, and the last two need a screen that is open. Any
 * exception becomes a 400 JSON answer with ok false and a message; success answers ok true.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import local.cleartv.mobile.LanHttp;
import org.json.JSONObject;

/**
 * TvActivity's server for the phone on the LAN: the subscription form for the phone's browser,
 * and play, remote and update requests from the phone app. Every answer is JSON except the form.
 */
final class PhoneLinkServer {
  // The phone's own update server is 8788 (TvUpdater).
  static final int PORT = 8787;
  /**
   * Volatile so running() on any thread sees the writes that start and stop make under the lock.
   */
  private static volatile LanHttp server;
  /**
   * Set by the first start and kept after stop; text() and the handlers read it.
   */
  private static Context app;

  static synchronized boolean start(Context context) {
    // A second start while a listener exists reports success without opening another one.
    if (server != null) return true;
    app = context.getApplicationContext();
    // If LanHttp cannot be built, server stays null and the result is false, so a later start can
    // try again.
    try { server = new LanHttp(PORT, PhoneLinkServer::handle); return true; } catch (Exception e) { return false; }
  }

  /**
   * Nulled after closing so the next start opens a fresh listener.
   */
  static synchronized void stop() { if (server != null) server.close(); server = null; }

  static boolean running() { return server != null; }

  private static String text(String ar, String en) { return UiSettings.text(app, ar, en); }

  private static String form() {
    StringBuilder html = new StringBuilder("<!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width'><title>Morph TV</title><form method=post action=/subscription-connect>");
    String[][] fields = {{"name", "الاسم", "Name"}, {"server", "رابط المزوّد", "Server URL"}, {"port", "المنفذ", "Port"}, {"username", "اسم المستخدم", "Username"}, {"password", "كلمة السر", "Password"}};
    // Each label is localized and put into the HTML as it is; the input names are the keys the
    // connect route reads back. For example, the port row renders as "<p><label>Port<br><input
    // name=port></label>", and only the password field gets type=password.
    for (String[] f : fields) html.append("<p><label>").append(text(f[1], f[2])).append("<br><input name=").append(f[0]).append(f[0].equals("password") ? " type=password" : "").append("></label>");
    return html.append("<p><button>").append(text("ربط الاشتراك بالتلفزيون", "Connect to the TV")).append("</button></form>").toString();
  }

  // Runs on LanHttp's worker thread, so remote may wait here for the page.
  static LanHttp.Response handle(String method, String path, Map<String, String> headers, byte[] body) throws Exception {
    // Only this GET is answered; any other GET reaches the catch below as a 400 "Not found".
    if (method.equals("GET") && path.equals("/")) return new LanHttp.Response(200, "text/html; charset=utf-8", form().getBytes("UTF-8"));
    JSONObject answer = new JSONObject().put("ok", true);
    try {
      if (!method.equals("POST")) throw new IOException("Not found");
      String raw = new String(body, "UTF-8");
      boolean connect = path.equals("/subscription-connect");
      // The browser form posts form-encoded fields; the phone app posts JSON.
      JSONObject data = !connect || raw.trim().startsWith("{") ? new JSONObject(raw) : new JSONObject();
      // For a form body such as "name=Home&port=80", each pair is split at its first '=', so
      // "a=b=c" gives key a with value "b=c"; pairs without '=' are dropped.
      if (connect && data.length() == 0) for (String pair : raw.split("&")) if (pair.contains("="))
        data.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
      if (connect) {
        IptvStore.get(app).connect(data);
        // The reload touches the WebView, so it runs on the UI thread.
        new Handler(Looper.getMainLooper()).post(IptvActivity::subscriptionConnected);
      } else if (path.equals("/play")) IptvActivity.play(app, data);
      else if (path.equals("/remote")) {
        // Read once, so a change to channelSource after the null check cannot reach the remote
        // call.
        IptvActivity host = IptvActivity.channelSource;
        if (host == null) throw new IOException(text("افتح المكتبة على التلفزيون.", "Open the library on the TV."));
        answer.put("result", host.remote(data.optString("verb"), data.optString("arguments")));
      } else if (path.equals("/update")) {
        Activity screen = IptvActivity.active;
        if (screen == null) throw new IOException(text("افتح Morph TV على الشاشة.", "Open Morph TV on the screen."));
        // The FutureTask runs TvUpdater.start on the UI thread and carries any exception it throws
        // back to this thread.
        FutureTask<Void> update = new FutureTask<>(() -> { TvUpdater.start(screen, data.optString("url")); return null; });
        new Handler(Looper.getMainLooper()).post(update);
        // Waits at most 10 s. The cause's message becomes the error text; a timeout is also caught
        // below, and falls back to the generic text if it has no message.
        try { update.get(10, TimeUnit.SECONDS); } catch (ExecutionException e) { throw new IOException(e.getCause().getMessage()); }
      } else throw new IOException("Not found");
    } catch (Exception error) {
      // An exception without a message gets the localized generic text instead of a null error.
      LanHttp.Response refused = LanHttp.Response.json(new JSONObject().put("ok", false)
          .put("error", error.getMessage() == null ? text("تعذّر تنفيذ الطلب.", "The request failed.") : error.getMessage()).toString());
      refused.code = 400;
      return refused;
    }
    // Success is {"ok":true}, with "result" added only for remote.
    return LanHttp.Response.json(answer.toString());
  }
}
