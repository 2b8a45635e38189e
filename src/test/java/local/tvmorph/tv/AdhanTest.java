/*
 * Robolectric tests of scheduled prayer-call playback. The page hands a schedule over through
 * Host.call, the main looper is advanced with fake time, and the tests check the dialog, the
 * MediaPlayer state and that a PlayerActivity in front pauses and resumes. ParentalTest.fresh runs
 * first in each test to clear singletons left by earlier tests, and the last test calls
 * AdhanWindow.due directly.
 */
package local.tvmorph.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;

import local.morph.iptv.MainActivity;
import stubs.Host;

@RunWith(RobolectricTestRunner.class) @Config(instrumentedPackages = "local.tvmorph.tv")
public class AdhanTest {
  /**
   * Reads the private audio field of the AdhanPlayback singleton by reflection; null means nothing
   * is playing.
   */
  static Object audio(MainActivity a) throws Exception { Field f = AdhanPlayback.class.getDeclaredField("audio"); f.setAccessible(true); return f.get(AdhanPlayback.get(a)); }
  static void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

  @Test public void aDueTimePlaysOnceAndAPastOneNever() throws Exception {
    ParentalTest.fresh();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    long now = ShadowSystem.currentTimeMillis();
    // Fajr is already 1 s past and Maghrib is 3.5 s ahead, so after 2 s there is no dialog (the
    // past item never fires) and after 4 s the Maghrib one shows.
    Host.call(main, "prayerSchedule", "{\"enabled\":true,\"voice\":\"makka\",\"items\":[{\"name\":\"Fajr\",\"adhan\":true,\"at\":" + (now - 1000)
      + "},{\"name\":\"Maghrib\",\"adhan\":true,\"at\":" + (now + 3500) + "}]}");
    idle(2);
    assertNull(ShadowDialog.getLatestDialog());
    idle(2);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    ArrayList<View> found = new ArrayList<>();
    dialog.getWindow().getDecorView().findViewsWithText(found, "Maghrib", View.FIND_VIEWS_WITH_TEXT);
    assertEquals(1, found.size());
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) audio(main)).getState());
    Host.call(main, "stopAdhan"); idle(1);
    assertFalse(dialog.isShowing());
    assertNull(audio(main));
    // Ten more seconds bring no new dialog, so the same item is not played twice.
    idle(10);
    assertSame(dialog, ShadowDialog.getLatestDialog());
  }

  @Test public void aPlayerInFrontPausesUntilTheDialogCloses() throws Exception {
    ParentalTest.fresh();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("url", "http://media.invalid/a.mp4")).setup().get();
    idle(1);
    Host.call(main, "prayerSchedule", "{\"enabled\":true,\"items\":[{\"name\":\"Asr\",\"adhan\":true,\"at\":" + (ShadowSystem.currentTimeMillis() + 2500) + "}]}");
    idle(4);
    assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player.player).getState());
    ShadowDialog.getLatestDialog().onBackPressed(); idle(1);
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.player).getState());
  }

  @Test public void theTvBuildsFirstPrayerTimePlays() throws Exception {
    ParentalTest.fresh();
    ActivityController<TvActivity> tv = Robolectric.buildActivity(TvActivity.class).setup();
    try {
      // TvActivity starts IptvActivity during setup, and the test builds that activity from the
      // started intent so the schedule reaches the one the TV path opens.
      IptvActivity iptv = Robolectric.buildActivity(IptvActivity.class, shadowOf(tv.get()).getNextStartedActivity()).setup().get();
      Host.call(iptv, "prayerSchedule", "{\"enabled\":true,\"items\":[{\"name\":\"Isha\",\"adhan\":true,\"at\":" + (ShadowSystem.currentTimeMillis() + 2500) + "}]}");
      idle(4);
      assertTrue(ShadowDialog.getLatestDialog().isShowing());
    } finally { tv.destroy(); }
  }

  @Test public void aGapInTheChecksPlaysNothing() {
    // With the first and third arguments equal, 9_000 as the second gives true but 0 gives false;
    // with a 60_000 gap, the last flag alone turns the answer from false to true.
    assertTrue(AdhanWindow.due(10_000, 9_000, 10_000, true));
    assertFalse(AdhanWindow.due(10_000, 0, 10_000, true));
    assertFalse(AdhanWindow.due(70_000, 10_000, 70_001, true));
    assertTrue(AdhanWindow.due(70_000, 10_000, 70_001, false));
  }
}
