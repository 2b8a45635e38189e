/*
 * Robolectric tests of the parental rules the page sends through syncParentalRules: a PIN for
 * locked sections, categories that play only from the page, and per-section daily minutes that end
 * playback and open TimeUpActivity. Time is advanced on the main looper. fresh clears the
 * RadioPlayback and AdhanPlayback singletons, the ParentalTimer open set and
 * PlayerActivity.active, and runs before each test here and in AdhanTest.
 */
package local.tvmorph.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import java.io.IOException;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import local.morph.iptv.MainActivity;
import stubs.Host;

@RunWith(RobolectricTestRunner.class) @Config(instrumentedPackages = "local.tvmorph.tv")
public class ParentalTest {
  static final String RADIO = "local.tvmorph.tv.radio";
  ActivityController<MainActivity> home;
  MainActivity main;

  /** The app's singletons outlive a test's Application; each test starts them afresh. */
  static void fresh() throws Exception {
    // The instance field is static (set with a null target), so clearing it makes the next get
    // build a new singleton.
    for (Class<?> c : new Class<?>[] {RadioPlayback.class, AdhanPlayback.class}) { java.lang.reflect.Field f = c.getDeclaredField("instance"); f.setAccessible(true); f.set(null, null); }
    ParentalTimer.open.clear(); PlayerActivity.active = null;
  }

  @Before public void start() throws Exception { fresh(); main = (home = Robolectric.buildActivity(MainActivity.class).setup()).get(); }

  /**
   * Calls the radio bridge method and, when a pin is given, types it into the dialog's EditText
   * and confirms; returns the activity started, or null.
   */
  Intent radio(String pin) throws Exception {
    Host.call(main, "radio"); shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (pin != null) { ((EditText) shadowOf(dialog).getView()).setText(pin); dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    return shadowOf(main).getNextStartedActivity();
  }

  @Test public void lockedRadioAsksForThePin() throws Exception {
    Host.call(main, "syncParentalRules", "{\"pin\":\"1234\",\"locked\":[\"" + RADIO + "\"]}");
    // A wrong PIN starts nothing and shows a toast.
    assertNull(radio("0000"));
    assertEquals("Wrong parent PIN.", ShadowToast.getTextOfLatestToast());
    assertEquals(RadioActivity.class.getName(), radio("1234").getComponent().getClassName());
  }

  @Test public void restrictedCategoryIsPlayedOnlyFromThePage() throws Exception {
    Host.call(main, "syncParentalRules", "{\"pin\":\"1234\",\"restrictedCategories\":[\"3\"]}");
    // Invalid JSON must leave the earlier rules in place, since the restricted category below
    // relies on them.
    Host.call(main, "syncParentalRules", "not json");
    JSONObject item = new JSONObject("{\"kind\":\"live\",\"id\":\"5\",\"category_id\":\"3\"}");
    // Playing the restricted item directly through IptvActivity.play throws IOException, while the
    // same item sent as the page's play request succeeds.
    assertThrows(IOException.class, () -> IptvActivity.play(RuntimeEnvironment.getApplication(), item));
    MainActivity page = PlayerTest.connected().get();
    assertTrue(Host.request(page, "play", item.toString()).startsWith("true,"));
    assertEquals(PlayerActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void aSectionsMinuteRunsOutWhileItPlays() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    assertNotNull(radio(null));
    RadioPlayback.get(app).play("fip"); shadowOf(Looper.getMainLooper()).idle();
    assertEquals("playing", RadioPlayback.get(app).status().optString("state"));
    // A limit synced while the radio plays counts from then on.
    Host.call(main, "syncParentalRules", "{\"minutes\":{\"" + RADIO + "\":1}}");
    // After 30 s of the one-minute limit nothing is started; at 61 s the limit has passed and
    // TimeUpActivity is started on the application with the section.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    Intent up = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(TimeUpActivity.class.getName(), up.getComponent().getClassName());
    assertEquals(RADIO, up.getStringExtra("section"));
    assertEquals(0, ParentalTimer.remaining(app, RADIO));
    // With the time spent, play after stop leaves the state stopped, and the radio call starts
    // nothing.
    RadioPlayback.get(app).stop(); RadioPlayback.get(app).play("fip");
    assertEquals("stopped", RadioPlayback.get(app).status().optString("state"));
    assertNull(radio(null));
  }

  @Test public void kidsTimeCountsAgainstKidsAndEndsThePlayer() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // Kids and play each get one minute; the kids player must count only against kids, so play
    // still has over 50 s left after 61 s.
    Host.call(main, "syncParentalRules", "{\"pin\":\"\",\"minutes\":{\"local.tvmorph.tv.kids\":1,\"local.tvmorph.tv.play\":1}}");
    Host.call(main, "kids"); home.pause();
    PlayerActivity kids = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertEquals("local.tvmorph.tv.kids", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("section"));
    assertTrue(kids.isFinishing());
    assertTrue(ParentalTimer.remaining(app, "local.tvmorph.tv.play") > 50_000);
    Host.call(main, "kids"); shadowOf(Looper.getMainLooper()).idle();
    assertEquals("No time is left for this section today.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void multiViewCountsAsPlayAndEndsWithIt() throws Exception {
    Host.call(main, "syncParentalRules", "{\"minutes\":{\"local.tvmorph.tv.play\":1}}");
    // An empty favorites list still opens MultiViewActivity, which counts against play.
    Host.call(main, "multiView", "[]"); home.pause();
    MultiViewActivity multi = Robolectric.buildActivity(MultiViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertEquals("local.tvmorph.tv.play", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("section"));
    assertTrue(multi.isFinishing());
  }
}
