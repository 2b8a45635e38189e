/*
 * Robolectric tests of multi-view and the live preview. MultiViewActivity is built from the intent
 * that the multiView bridge call started, and the preview is reached through IptvActivity's
 * private livePreview field. Setup reuses PlayerTest.connected, which starts the shared provider
 * server that the After method stops.
 */
package local.tvmorph.tv;

import static local.tvmorph.tv.PlayerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import java.lang.reflect.Field;
import local.morph.iptv.MainActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MultiViewTest {
  ActivityController<MainActivity> main;
  MainActivity a;
  @Before public void start() throws Exception { main = connected(); a = main.get(); }
  @After public void stop() { provider.stop(0); }
  MultiViewActivity multiView(String favorites) throws Exception {
    Host.call(a, "multiView", favorites);
    return Robolectric.buildActivity(MultiViewActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
  }
  /**
   * Joins the left volume of the three players, e.g. "1.0 0.0 0.0 " when only the first tile has
   * sound.
   */
  static String volumes(MultiViewActivity m) { String v = ""; for (int i = 0; i < 3; i++) v += shadowOf(m.players[i]).getLeftVolume() + " "; return v; }

  @Test public void multiViewPlaysFavoritesWithSoundOnTheFocusedTile() throws Exception {
    MultiViewActivity m = multiView("[{\"id\":\"1\",\"kind\":\"live\",\"name\":\"Morph News\"},{\"id\":\"2\",\"kind\":\"live\"},{\"id\":\"3\",\"kind\":\"live\"}]");
    until(() -> plays(m.players[0], "/live/demo/secret/1.m3u8") && plays(m.players[1], "/live/demo/secret/2.m3u8") && plays(m.players[2], "/live/demo/secret/3.m3u8"));
    assertEquals("1.0 0.0 0.0 ", volumes(m));
    // Moving focus right moves the sound with it to the second tile.
    m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    assertEquals("0.0 1.0 0.0 ", volumes(m));
  }

  @Test public void multiViewWithoutFavoritesSaysSo() throws Exception {
    View empty = multiView("[]").findViewById(android.R.id.content);
    // With an empty list, the first child of the content view is a TextView carrying the message.
    assertTrue(((TextView) ((android.view.ViewGroup) empty).getChildAt(0)).getText().toString().startsWith("No favorite channels"));
  }

  @Test public void previewPlaysOverThePageFollowsTheLatestRequestPausesAndStops() throws Exception {
    Field f = IptvActivity.class.getDeclaredField("livePreview");
    f.setAccessible(true);
    LivePreview preview = (LivePreview) f.get(a);
    Host.call(a, "preview", "1");
    // Two requests in a row; only the latest, channel 3, must end up playing.
    Host.call(a, "preview", "3");
    until(() -> plays(preview.player, "/live/demo/secret/3.m3u8"));
    // The preview view shares the WebView's parent, so it sits over the page.
    assertSame(preview.view.getParent(), Host.web(a.getWindow().getDecorView()).getParent());
    main.pause();
    assertFalse(playing(preview.player));
    // Another screen comes between, as when the page is left and returned to.
    Robolectric.buildActivity(MultiViewActivity.class).setup().pause();
    main.resume();
    assertTrue(playing(preview.player));
    Host.call(a, "stopPreview");
    // Stopping releases both the view and the player, leaving both fields null.
    assertNull(preview.view);
    assertNull(preview.player);
  }
}
