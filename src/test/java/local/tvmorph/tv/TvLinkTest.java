package local.tvmorph.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import local.morph.iptv.MainActivity;
import stubs.Host;
import stubs.PageShadow;
import stubs.ProviderServer;
import stubs.QrRelay;

@RunWith(RobolectricTestRunner.class)
public class TvLinkTest {
  ActivityController<TvActivity> tv;
  HttpServer relay, provider;

  /**
   * Each field may be null when a test did not create it.
   */
  @After public void stop() {
    if (tv != null) tv.destroy();
    if (relay != null) relay.stop(0);
    if (provider != null) provider.stop(0);
  }

  ActivityController<IptvActivity> tvBuild() {
    tv = Robolectric.buildActivity(TvActivity.class).setup();
    // TvActivity is expected to start IptvActivity at once; that same intent is used to build it,
    // so it gets the same extras.
    Intent open = shadowOf(tv.get()).getNextStartedActivity();
    assertEquals(IptvActivity.class.getName(), open.getComponent().getClassName());
    return Robolectric.buildActivity(IptvActivity.class, open).setup();
  }

  /** One raw request to the TV's server (HttpURLConnection drops Origin), off the main looper, which keeps running. */
  static String send(String request, String origin, String body) throws Exception {
    FutureTask<String> http = new FutureTask<>(() -> {
      try (Socket s = new Socket("127.0.0.1", 8787)) {
        // The request line is passed without a version, and Content-Length counts UTF-8 bytes, so
        // "é" counts as 2.
        s.getOutputStream().write((request + " HTTP/1.1\r\nHost: 127.0.0.1:8787\r\n" + (origin == null ? "" : "Origin: " + origin + "\r\n")
            + "Content-Length: " + body.getBytes("UTF-8").length + "\r\n\r\n" + body).getBytes("UTF-8"));
        // readAllBytes returns only when the server closes the connection, so the whole answer,
        // headers included, comes back.
        return new String(s.getInputStream().readAllBytes(), "UTF-8");
      }
    });
    new Thread(http).start();
    // Polls every 5 ms, idling the looper each time, until the worker thread has an answer.
    while (!http.isDone()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
    return http.get();
  }

  @Test public void tvBuildRunsTheServerAndShowsItsAddress() throws Exception {
    IptvActivity iptv = tvBuild().get();
    assertEquals(true, Host.call(iptv, "supportsSubscriptionQr"));
    Host.call(iptv, "subscriptionQr");
    shadowOf(Looper.getMainLooper()).idle();
    ViewGroup box = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    // The dialog's last child holds the address text.
    String shown = ((TextView) box.getChildAt(box.getChildCount() - 1)).getText().toString();
    // Either a link on port 8787 or the no-network message is accepted, since the test machine may
    // have no local network address.
    assertTrue(shown, shown.matches(".*(http://[0-9.]+:8787/|no local network address).*"));
    // The page at / must contain a form that posts to /subscription-connect.
    assertTrue(send("GET /", null, "").contains("action=/subscription-connect"));
  }

  @Test public void browserFormConnectsOnlyFromTheSameOrigin() throws Exception {
    IptvActivity iptv = tvBuild().get();
    provider = ProviderServer.start(new File("stubs/catalog.json"), 0);
    // Form-encoded the way the browser form sends it, with server and port as separate fields.
    String account = "name=Home&server=http%3A%2F%2F127.0.0.1&port=" + provider.getAddress().getPort() + "&username=demo&password=secret";
    // An Origin equal to the TV's own address is accepted; the account is saved as active, and the
    // page is reloaded exactly once.
    assertTrue(send("POST /subscription-connect", "http://127.0.0.1:8787", account).startsWith("HTTP/1.1 200"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, shadowOf(Host.web(iptv.getWindow().getDecorView())).getReloadInvocations());
    JSONObject saved = IptvStore.get(iptv).accounts().getJSONArray("accounts").getJSONObject(0);
    assertTrue(saved.toString(), saved.getString("name").equals("Home") && saved.getBoolean("active"));
    // The same form from another origin is refused with 403.
    assertTrue(send("POST /subscription-connect", "http://192.168.1.9:8787", account).startsWith("HTTP/1.1 403"));
  }

  @Test public void phoneAppPlaysRemotesAndUpdates() throws Exception {
    tvBuild();
    provider = ProviderServer.start(new File("stubs/catalog.json"), 0);
    // The phone app sends the account as JSON, without a browser's Origin.
    assertTrue(send("POST /subscription-connect", null, "{\"server\":\"http://127.0.0.1:" + provider.getAddress().getPort() + "\",\"username\":\"demo\",\"password\":\"secret\"}").startsWith("HTTP/1.1 200"));
    String played = send("POST /play", null, "{\"kind\":\"live\",\"id\":\"1\",\"name\":\"Morph News\"}");
    // The answer body follows the headers, so endsWith checks the JSON result.
    assertTrue(played, played.endsWith("{\"ok\":true}"));
    Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
    // The player gets a live link built from the linked account; the extension is left open.
    assertTrue(player.getStringExtra("url").startsWith("http://127.0.0.1:" + provider.getAddress().getPort() + "/live/demo/secret/1."));
    // evaluateJavascript returns JSON-encoded text, so the stringified answer is quoted once more
    // here.
    PageShadow.page = script -> script.startsWith("JSON.stringify(IptvUI.remote(\"volume\"") ? JSONObject.quote("{\"level\":3}") : "null";
    assertTrue(send("POST /remote", null, "{\"verb\":\"volume\",\"arguments\":\"3\"}").endsWith("\"result\":{\"level\":3}}"));
    String update = send("POST /update", null, "{\"url\":\"http://127.0.0.1:8788/tv-morph.apk\"}");
    assertTrue(update, update.startsWith("HTTP/1.1 400") && update.contains("Invalid update network"));
  }

  @Test public void withoutTheServerIptvForwardsToTheTvStart() {
    Intent viaAlias = new Intent().setClassName(RuntimeEnvironment.getApplication(), "local.morph.iptv.PlayLauncher");
    // Only create() runs, which is enough for the forwarding decision.
    IptvActivity iptv = Robolectric.buildActivity(IptvActivity.class, viaAlias).create().get();
    Intent home = shadowOf(iptv).getNextStartedActivity();
    assertEquals(TvActivity.class.getName(), home.getComponent().getClassName());
    // IptvActivity finishes and opens TvActivity with openPlay set.
    assertTrue(iptv.isFinishing() && home.getBooleanExtra("openPlay", false));
    // LaunchPolicy.forwardRestoredIptv is expected to give false for (true, true).
    assertFalse(LaunchPolicy.forwardRestoredIptv(true, true));
  }

  @Test public void returnFromThePlayerStaysButReturnFromTheBackgroundGoesHome() {
    ActivityController<IptvActivity> iptv = tvBuild();
    // The TV start screen is stopped, as it is when IptvActivity covers it.
    tv.pause().stop();
    ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class).setup();
    // The player closes: IPTV comes back before the player stops, so the app never left the screen.
    iptv.pause().stop();
    player.pause();
    iptv.restart().resume();
    player.stop();
    assertFalse(iptv.get().isFinishing());
    // A plain trip to the background and back, with no player in between, makes IptvActivity
    // finish.
    iptv.pause().stop().restart().resume();
    assertTrue(iptv.get().isFinishing());
  }

  @Test public void standaloneQrLinkHandsTheSubscriptionOverThroughTheRelay() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    // With no relay setting, the request reports that the relay is not set up.
    assertTrue(Host.request(a, "qrLink", "{}").contains("relay is not set up"));
    relay = QrRelay.start(0);
    UiSettings.prefs(a).edit().putString("qrRelay", "http://127.0.0.1:" + relay.getAddress().getPort()).commit();
    // substring(5) drops the leading "true," of the answer.
    JSONObject link = new JSONObject(Host.request(a, "qrLink", "{}").substring(5));
    assertTrue(link.getString("qr").startsWith("data:image/png;base64,"));
    String poll = "{\"id\":\"" + link.getString("id") + "\"}";
    // Polling with the link's id before the phone has posted reports waiting.
    assertTrue(Host.request(a, "qrLink", poll).contains("\"waiting\":true"));
    HttpURLConnection phone = (HttpURLConnection) new URL(link.getString("link")).openConnection();
    phone.setDoOutput(true);
    // Acts as the phone, posting the form to the link taken from the QR answer.
    phone.getOutputStream().write("server=http%3A%2F%2F127.0.0.1%3A8080&username=tv&password=pw".getBytes("UTF-8"));
    assertEquals(200, phone.getResponseCode());
    // After the phone's post, the next poll returns the account.
    assertEquals("tv", new JSONObject(Host.request(a, "qrLink", poll).substring(5)).getJSONObject("account").getString("username"));
  }
}
