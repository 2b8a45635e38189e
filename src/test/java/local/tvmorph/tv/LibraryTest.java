/*
 * Robolectric tests of account and library requests sent through Host.request to a local
 * HttpServer that ProviderServer builds from stubs/catalog.json. Each test starts the server and a
 * MainActivity, and stops the server afterwards. Answers are strings that begin with true or false
 * and a comma. The tests cover connecting an Xtream account, then browsing, playing, history and
 * progress; switching and removing saved accounts; and importing M3U playlists from pasted text or
 * a picked file.
 */
package local.tvmorph.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import local.morph.iptv.MainActivity;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.Host;
import stubs.PageShadow;
import stubs.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
  HttpServer provider; String server; MainActivity a;
  @Before public void start() throws Exception {
    // Port 0 lets the system pick a free port, which is read back to build the server URL.
    provider = ProviderServer.start(new File("stubs/catalog.json"), 0); server = "http://127.0.0.1:" + provider.getAddress().getPort();
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
  }
  @After public void stop() { provider.stop(0); }
  String connect(String name, String password) throws Exception {
    return Host.request(a, "connect", new JSONObject().put("type", "xtream").put("name", name).put("server", server).put("username", "demo").put("password", password).toString());
  }
  /**
   * A successful answer begins with "true," (five characters), so the JSON after it holds
   * accountId.
   */
  static String id(String answer) throws Exception { return new JSONObject(answer.substring(5)).getString("accountId"); }

  @Test public void xtreamAccountBrowsesPlaysAndKeepsHistoryAndProgress() throws Exception {
    // A wrong password must fail, with a quoted message after "false,".
    assertTrue(connect("Home", "wrong").startsWith("false,\""));
    String id = id(connect("Home", "secret"));
    assertTrue(Host.request(a, "categories", "{\"kind\":\"live\"}").contains("News"));
    assertTrue(Host.request(a, "list", "{\"kind\":\"live\",\"category\":\"1\"}").contains("Morph News"));
    assertTrue(Host.request(a, "list", "{\"kind\":\"episodes\",\"id\":\"201\"}").contains("Fog"));
    assertTrue(Host.request(a, "details", "{\"kind\":\"vod\",\"id\":\"101\"}").contains("Two brothers"));
    assertTrue(Host.request(a, "epg", "{\"id\":\"1\"}").contains("Morning Headlines"));
    assertTrue(Host.request(a, "play", "{\"kind\":\"vod\",\"id\":\"101\",\"name\":\"The Long Road\"}").startsWith("true"));
    Intent player = shadowOf(a).getNextStartedActivity();
    // The player URL is the server, movie, username, password and id joined by slashes, with .mkv
    // for item 101.
    assertEquals(server + "/movie/demo/secret/101.mkv", player.getStringExtra("url"));
    assertTrue(Host.request(a, "history", "{}").contains("\"id\":\"101\""));
    // Progress is stored under the player's resumeKey, and the progress answer reports it as
    // vod:101 while leaving out 102, which has none.
    PlaybackMemory.put(a, player.getStringExtra("resumeKey"), 5000, 9000);
    String items = "{\"items\":[{\"kind\":\"vod\",\"id\":\"101\"},{\"kind\":\"vod\",\"id\":\"102\"}]}";
    assertEquals("true,{\"items\":{\"vod:101\":{\"position\":5000,\"duration\":9000}}}", Host.request(a, "progress", items));
    Host.request(a, "clearProgress", "{}");
    assertEquals("true,{\"items\":{}}", Host.request(a, "progress", items));
    assertTrue(Host.request(a, "summary", "{}").contains(id));
  }

  @Test public void savedAccountsSwitchAndRemove() throws Exception {
    String first = id(connect("First", "secret")), second = id(connect("Second", "secret"));
    assertTrue(Host.request(a, "accounts", "{}").contains("\"active\":\"" + second + "\""));
    Host.request(a, "connect", "{\"accountId\":\"" + first + "\"}");
    assertTrue(Host.request(a, "accounts", "{}").contains("\"active\":\"" + first + "\""));
    assertTrue(Host.request(a, "removeAccount", "{\"accountId\":\"" + first + "\"}").contains("First"));
    // Removing an account is also pushed to the page as an accountRemoved script call.
    assertTrue(PageShadow.scripts.stream().anyMatch(s -> s.contains("accountRemoved({\"id\":\"" + first)));
    String left = Host.request(a, "accounts", "{}");
    // Removing the active account leaves active as an empty string rather than moving it to
    // Second.
    assertTrue(left, left.contains("Second") && !left.contains("First") && left.contains("\"active\":\"\""));
    assertTrue(Host.request(a, "categories", "{}").contains("No account"));
  }

  @Test public void pastedPlaylistBecomesAnM3uAccount() throws Exception {
    String text = "#EXTM3U\n#EXTINF:-1 group-title=\"Local\",Paste One\n" + server + "/live/demo/secret/1.ts\n";
    String id = id(Host.request(a, "importPlaylistText", new JSONObject().put("text", text).put("name", "Pasted").toString()));
    assertTrue(new File(a.getFilesDir(), "playlists/" + id + ".m3u").exists());
    assertTrue(Host.request(a, "accounts", "{}").contains("\"type\":\"m3u\""));
    assertTrue(Host.request(a, "list", "{\"kind\":\"live\",\"category\":\"Local\"}").contains("Paste One"));
    assertTrue(Host.request(a, "importPlaylistText", "{\"text\":\"not a playlist\"}").startsWith("false"));
    // "#EXTM3U\n" plus PLAYLIST_LIMIT characters is over the limit; the single file counted below
    // shows that neither rejected import left a playlist file.
    String big = new JSONObject().put("text", "#EXTM3U\n" + "x".repeat(IptvStore.PLAYLIST_LIMIT)).toString();
    assertTrue(Host.request(a, "importPlaylistText", big).contains("supported size limits"));
    assertEquals(1, new File(a.getFilesDir(), "playlists").list().length);
  }

  @Test public void pickedPlaylistFileBecomesAnM3uAccountAndACancelSaysSo() throws Exception {
    String text = "#EXTM3U\n#EXTINF:-1,File One\n" + server + "/live/demo/secret/1.ts\n#EXTINF:-1,File Two\n" + server + "/live/demo/secret/2.ts\n";
    Uri uri = Uri.parse("content://picker/home.m3u");
    shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes("UTF-8")));
    // Idling runs the main-looper work that starts the file picker.
    Host.call(a, "importPlaylistFile", "Home"); shadowOf(Looper.getMainLooper()).idle();
    Intent picker = shadowOf(a).getNextStartedActivity();
    shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    // The result reaches the page asynchronously, so until polls the page scripts for the result
    // call.
    PlayerTest.until(() -> PageShadow.scripts.stream().anyMatch(s -> s.contains("MorphPlaylistFile.result(true")));
    assertTrue(Host.request(a, "accounts", "{}").contains("\"name\":\"Home\",\"type\":\"m3u\""));
    assertTrue(Host.request(a, "list", "{\"kind\":\"live\"}").contains("File Two"));
    Host.call(a, "importPlaylistFile", "Other"); shadowOf(Looper.getMainLooper()).idle();
    // A cancelled pick with null data must report a false result with a message to the page.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    PlayerTest.until(() -> PageShadow.scripts.stream().anyMatch(s -> s.contains("result(false,\"File selection cancelled.\")")));
  }
}
