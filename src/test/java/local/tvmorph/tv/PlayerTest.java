/*
 * Robolectric tests of PlayerActivity: live playback and channel changes, fallback across failing
 * sources, resuming a movie, the end of an episode, and the kids stream. connected starts a local
 * provider server from stubs/catalog.json and connects an Xtream account; until polls in real time
 * while idling the main looper; plays matches a MediaPlayer's data source against a path on that
 * server. The static provider field is shared with MultiViewTest and ParentalTest.
 */
package local.tvmorph.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import local.morph.iptv.MainActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stubs.*;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  /**
   * Reassigned by each connected call and stopped by each After method that uses it.
   */
  static HttpServer provider;
  MainActivity a;
  /** The app with an Xtream account on the provider stand-in. */
  static ActivityController<MainActivity> connected() throws Exception {
    provider = ProviderServer.start(new File("stubs/catalog.json"), 0);
    ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup();
    Host.request(a.get(), "connect", "{\"type\":\"xtream\",\"name\":\"Home\",\"server\":\"http://127.0.0.1:" + provider.getAddress().getPort() + "\",\"username\":\"demo\",\"password\":\"secret\"}");
    return a;
  }
  static void until(BooleanSupplier done) throws Exception {
    // Fails after 10 s of wall time, sleeping 5 ms between idles so that background threads can
    // make progress.
    for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(5)) {
      assertTrue(System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
  static boolean playing(android.media.MediaPlayer p) { return p != null && shadowOf(p).isReallyPlaying(); }
  /** Playing this path of the provider stand-in. */
  static boolean plays(android.media.MediaPlayer p, String path) {
    // The expected URL goes through DataSource.toDataSource so it compares like for like with the
    // shadow's stored source.
    return playing(p) && shadowOf(p).getDataSource().equals(DataSource.toDataSource("http://127.0.0.1:" + provider.getAddress().getPort() + path));
  }
  ActivityController<PlayerActivity> play(String item, String path) throws Exception {
    assertTrue(Host.request(a, "play", item).startsWith("true"));
    ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, shadowOf(a).getNextStartedActivity()).setup();
    until(() -> plays(c.get().player, path));
    return c;
  }
  @Before public void start() throws Exception { a = connected().get(); }
  /**
   * PlayerActivity.active is static and would otherwise carry over into the next test.
   */
  @After public void stop() { provider.stop(0); PlayerActivity.active = null; }

  @Test public void livePlaysChangesChannelAndSwapsStreamInPlace() throws Exception {
    PlayerActivity p = play("{\"kind\":\"live\",\"id\":\"1\",\"name\":\"Morph News\"}", "/live/demo/secret/1.m3u8").get();
    p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
    shadowOf(Looper.getMainLooper()).idle();
    // D-pad up asks the page for the next live channel; the page's later play request swaps the
    // stream in the same player, and no new activity is started.
    assertTrue(PageShadow.scripts.contains("if(window.IptvUI)IptvUI.changeLive(1,\"1\")"));
    Host.request(a, "play", "{\"kind\":\"live\",\"id\":\"3\"}");
    until(() -> plays(p.player, "/live/demo/secret/3.m3u8"));
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  @Test public void failingSourcesMoveToTheAlternateThenTheOriginalThenFail() throws Exception {
    List<String> asked = Collections.synchronizedList(new ArrayList<>());
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every request path is recorded and answered with 404, so each source fails.
    s.createContext("/", x -> { asked.add(x.getRequestURI().getPath()); x.sendResponseHeaders(404, -1); x.close(); });
    s.start();
    String base = "http://127.0.0.1:" + s.getAddress().getPort();
    Robolectric.buildActivity(PlayerActivity.class, new Intent(a, PlayerActivity.class).putExtra("live", true)
        .putExtra("url", base + "/live/u/p/7.ts").putExtra("providerOriginal", base + "/original")).setup();
    shadowOf(Looper.getMainLooper()).idle();
    s.stop(0);
    // Sources are tried in order: the given .ts, then its .m3u8 alternate, then providerOriginal.
    assertEquals(Arrays.asList("/live/u/p/7.ts", "/live/u/p/7.m3u8", "/original"), asked);
    // The last source is reconnected once after a second, and fails again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("Could not connect to the stream. Check the network.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void movieResumesWhereItLeft() throws Exception {
    String movie = "{\"kind\":\"vod\",\"id\":\"101\",\"name\":\"The Long Road\"}";
    ActivityController<PlayerActivity> first = play(movie, "/movie/demo/secret/101.mkv");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
    first.pause().stop().destroy();
    // 25 s of looper time pass before closing, so reopening the same movie starts at or past 25
    // 000 ms.
    assertTrue(play(movie, "/movie/demo/secret/101.mkv").get().player.getCurrentPosition() >= 25_000);
  }

  @Test public void finishedEpisodeAsksThePageForTheNextAndLeavesWhenThereIsNone() throws Exception {
    PlayerActivity p = play("{\"kind\":\"episode\",\"id\":\"302\",\"category\":\"201\"}", "/series/demo/secret/302.mp4").get();
    // An hour of looper time runs past the episode's end; the player then sends the page a script
    // asking for the next episode, and episodeComplete for 302 closes the player.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
    assertTrue(PageShadow.scripts.stream().anyMatch(s -> s.startsWith("(function(){var id=\"302\";") && s.contains("IptvUI.changeEpisode(1,id,true)")));
    Host.call(a, "episodeComplete", "302");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(p.isFinishing());
  }

  @Test public void kidsOpensThePlayerWithItsStreamAndIsNeverSwapped() throws Exception {
    Host.call(a, "kids");
    Intent kids = shadowOf(a).getNextStartedActivity();
    PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, kids).setup().get();
    until(() -> playing(p.player));
    // replacePlayback returns false for the kids player, so its stream is never swapped.
    assertFalse(p.replacePlayback(new Intent()));
  }
}
