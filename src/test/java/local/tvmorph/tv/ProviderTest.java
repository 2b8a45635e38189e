package local.tvmorph.tv;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
  HttpServer server; String base;
  /**
   * Port 0 lets the system choose a free port, so base is read back from the bound address rather
   * than fixed.
   */
  @Before public void start() throws Exception { server = ProviderServer.start(new File("stubs/catalog.json"), 0); base = "http://127.0.0.1:" + server.getAddress().getPort(); }
  @After public void stop() { server.stop(0); }
  /**
   * BASE becomes the full server link and PORT only its number, so configs can be written before
   * the port is known; the unquoted keys and single quotes are accepted by org.json's lenient
   * parser.
   */
  Xtream account(String json) throws Exception { return new Xtream(new JSONObject(json.replace("BASE", base).replace("PORT", "" + server.getAddress().getPort()))); }
  /**
   * Only the status code is read, because the stub's stream bodies are short text and not media.
   */
  static int fetch(String url) throws Exception { return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode(); }

  @Test public void xtreamAccountBrowsesAndPlays() throws Exception {
    // The entered port joins the server link, and values are trimmed.
    Xtream x = account("{name:' Home ',server:' http://127.0.0.1/ ',port:'PORT',username:'demo ',password:'secret'}");
    JSONObject auth = x.auth();
    assertEquals("Home", auth.getString("name")); assertEquals("1893456000", auth.getString("expires"));
    assertEquals(3, x.categories("live").length());
    // An empty category means all categories. A limit of 2 is expected to give 2 rows with hasMore
    // set, while category 1 with limit 5 fits entirely, so its total of 2 is reported as exact.
    JSONObject preview = x.preview("live", "", 2), news = x.preview("live", "1", 5);
    assertEquals(2, preview.getJSONArray("rows").length()); assertTrue(preview.getBoolean("hasMore"));
    assertEquals(2, news.getInt("total")); assertTrue(news.getBoolean("totalExact"));
    assertEquals("Sport One", x.list("live", "2").getJSONObject(0).getString("name"));
    JSONObject movie = x.details(x.list("vod", "10").getJSONObject(0));
    assertEquals("mkv", movie.getString("ext")); assertEquals("aqz-KE-bpKQ", movie.getString("trailerYoutubeId")); assertEquals("2021", movie.getString("year"));
    // Seasons come back as the string keys of the provider's season groups.
    assertEquals("[\"1\",\"2\"]", x.details(x.list("series", "20").getJSONObject(0)).getJSONArray("seasons").toString());
    // The argument is the series id, and episode names are expected to carry a season prefix such
    // as "S2 · ".
    JSONArray episodes = x.episodes("201");
    assertEquals(3, episodes.length()); assertEquals("S2 · Return", episodes.getJSONObject(2).getString("name"));
    assertEquals("Morning Headlines", x.epg("1").getJSONArray("items").getJSONObject(0).getString("title"));
    // A live item needs only its id and kind to resolve.
    String film = x.resolveStream(movie), episode = x.resolveStream(episodes.getJSONObject(2)), live = x.resolveStream(new JSONObject("{id:'1',kind:'live'}"));
    // Film and episode links embed the username, password, item id and the catalog's extension;
    // the live link is only fetched, since the server accepts either ts or m3u8 for live.
    assertTrue(film.endsWith("/movie/demo/secret/101.mkv")); assertTrue(episode.endsWith("/series/demo/secret/303.mkv"));
    for (String url : new String[]{film, episode, live}) assertEquals(200, fetch(url));
  }

  @Test public void wrongPasswordGivesProviderMessage() throws Exception {
    Xtream x = account("{server:'BASE',username:'demo',password:'nope'}");
    // A wrong password makes auth() fail with the app's own fixed message instead of an HTTP
    // status.
    try { x.auth(); fail(); } catch (IOException e) { assertEquals("بيانات الاشتراك غير صحيحة أو الاشتراك غير نشط.", e.getMessage()); }
    // Other calls get 401, reported as "HTTP 401".
    try { x.categories("vod"); fail(); } catch (IOException e) { assertEquals("HTTP 401", e.getMessage()); }
  }

  @Test public void m3uAccountSortsKindsAndCategories() throws Exception {
    // For an M3U account, the whole get.php link, including its query, is the server.
    Xtream x = account("{type:'m3u',server:'BASE/get.php?username=demo&password=secret&type=m3u_plus'}");
    JSONObject auth = x.auth(); assertTrue(auth.getBoolean("live") && auth.getBoolean("vod") && auth.getBoolean("series"));
    // Categories are expected to use the playlist's group names as ids, with Comedy second.
    assertEquals("Comedy", x.categories("vod").getJSONObject(1).getString("category_id"));
    JSONArray news = x.list("live", "News"); assertEquals(2, news.length());
    // The server prefixes each logo path with its own host, so the icon arrives as an absolute
    // link.
    assertTrue(news.getJSONObject(0).getString("icon").endsWith("/logos/news.png"));
    JSONObject episode = x.list("series", "Mystery").getJSONObject(2);
    // The server names episode entries "<series> Sxx Eyy", and the extension is taken from the
    // entry's link.
    assertEquals("Harbour Lights S02 E01", episode.getString("name")); assertEquals("mkv", episode.getString("ext"));
    assertEquals(200, fetch(x.resolveStream(episode)));
  }

  @Test public void portalAccountUsesTokenAndMac() throws Exception {
    // The MAC is given in lower case with dashes and must still match the account.
    Xtream x = account("{type:'portal',server:'BASE/c/',mac:'00-1a-79-00-00-01'}");
    assertEquals("1893456000", x.auth().getString("expires"));
    assertEquals("Family", x.categories("series").getJSONObject(1).getString("category_name"));
    // The total of 5 comes from the portal's total_items, even though only 2 rows are returned.
    JSONObject page = x.preview("live", "", 2); assertEquals(5, page.getInt("total")); assertEquals(2, page.getJSONArray("rows").length());
    assertEquals("Laugh Lines", x.list("vod", "11").getJSONObject(0).getString("name"));
    JSONArray episodes = x.episodes("201"); assertEquals("S2 · Return", episodes.getJSONObject(2).getString("name"));
    assertEquals(200, fetch(x.resolveStream(episodes.getJSONObject(2)))); assertEquals(200, fetch(x.resolveStream(x.list("live", "1").getJSONObject(0))));
    // An unknown MAC gets 403 from the portal, and auth() is expected to report a message naming
    // the MAC.
    try { account("{type:'portal',server:'BASE',mac:'00:1A:79:00:00:02'}").auth(); fail(); } catch (IOException e) { assertTrue(e.getMessage().contains("MAC")); }
  }

  @Test public void catalogStopsAtMaxRowsAndDropsUnmappedRows() throws Exception {
    // Of these rows, the number 3 is not an object and {"b":2} has no "a", which leaves two rows
    // to keep.
    String rows = "[{\"a\":1},{\"b\":2},3,{\"a\":4}]";
    ProviderCatalog.Mapper keepA = row -> row.has("a") ? row : null;
    ProviderCatalog.Result first = ProviderCatalog.read(new ByteArrayInputStream(rows.getBytes()), 1, keepA), all = ProviderCatalog.read(new ByteArrayInputStream(rows.getBytes()), 0, keepA);
    // With a limit of 1, reading stops after the first kept row and the result is marked
    // incomplete.
    assertEquals(1, first.rows.length()); assertFalse(first.complete);
    // A limit of 0 reads everything: 2 rows are kept, and the result is complete.
    assertEquals(2, all.total); assertTrue(all.complete);
  }

  @Test public void playbackHintsAreCleanedAndExpire() {
    ProviderPlayback hints = new ProviderPlayback();
    // The hint is stored at time 0 with the extension " .MKV", which is expected to come back
    // trimmed, without its dot and in lower case.
    hints.put("http://h:80", "vod", "7", " .MKV", "/files/7.mkv", 0);
    assertEquals("mkv", hints.extension("vod", "7", "mp4", 1000)); assertEquals("http://h:80/files/7.mkv", hints.direct("vod", "7", 1000));
    // Past MAX_AGE, the extension falls back to the given default "mp4", and direct gives "".
    assertEquals("mp4", hints.extension("vod", "7", "mp4", ProviderPlayback.MAX_AGE + 1)); assertEquals("", hints.direct("vod", "7", ProviderPlayback.MAX_AGE + 1));
    // A non-http path and an extension containing spaces are both rejected as "".
    assertEquals("", ProviderPlayback.direct("http://h", "ftp://h/7.mkv")); assertEquals("", ProviderPlayback.extension("m k v"));
  }

  @Test public void importedPlaylistNeedsHttpUrlsWithinSize() throws Exception {
    File file = File.createTempFile("list", ".m3u"); file.deleteOnExit();
    // Neither entry is an http or https link: one uses rtmp and the other is a relative path.
    Files.write(file.toPath(), "#EXTM3U\n#EXTINF:-1,A\nrtmp://h/a\n#EXTINF:-1,B\n/b.ts\n".getBytes());
    String config = "{type:'m3u',playlistFile:" + JSONObject.quote(file.getPath()) + "}";
    try { account(config).auth(); fail(); } catch (IOException e) { assertTrue(e.getMessage().contains("HTTP/HTTPS")); }
    // The file is grown to one byte over M3uPlaylist.MAX_BYTES, and the size error is expected to
    // contain "16".
    try (RandomAccessFile big = new RandomAccessFile(file, "rw")) { big.setLength(M3uPlaylist.MAX_BYTES + 1); }
    try { account(config).auth(); fail(); } catch (IOException e) { assertTrue(e.getMessage().contains("16")); }
  }
}
