/*
 * Tests RadioActivity, opened the way the page opens it: the bridge call "radio" on MainActivity
 * starts an intent, and that intent is then built into the activity. The tests find views by their
 * shown text, click them and read the "state" field of RadioPlayback's status. The main looper is
 * idled, or advanced by a set time, by hand, so that posted playback and timer work runs at known
 * points.
 */
package local.tvmorph.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import local.morph.iptv.MainActivity;
import stubs.Host;

@RunWith(RobolectricTestRunner.class) @Config(instrumentedPackages = "local.tvmorph.tv")
public class RadioTest {
  RadioActivity radio;

  @Before public void open() throws Exception {
    ParentalTest.fresh();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Idling lets anything the bridge call posted run before the started intent is read.
    Host.call(main, "radio"); shadowOf(Looper.getMainLooper()).idle();
    radio = Robolectric.buildActivity(RadioActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
  }

  View view(String text) {
    ArrayList<View> found = new ArrayList<>();
    radio.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return found.isEmpty() ? null : found.get(0);
  }
  String state() { return RadioPlayback.get(radio).status().optString("state"); }
  void choose(String text) { view(text).performClick(); }

  @Test public void choosingAStationConnectsPlaysAndToggles() throws Exception {
    org.json.JSONArray stations = RadioActivity.catalog(radio);
    // Every station in the catalog must have a view showing its name.
    for (int i = 0; i < stations.length(); i++) assertNotNull(view(stations.getJSONObject(i).getString("name")));
    View station = view("KEXP Seattle");
    choose("KEXP Seattle");
    // "Connecting…" is shown before the looper runs; "playing" is reached only after idling.
    assertNotNull(view("Connecting…"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("playing", state());
    assertNotNull(view("On air"));
    assertTrue(station.isActivated());
    choose("Pause");
    assertEquals("paused", state());
    choose("Resume");
    assertEquals("playing", state());
    // An unknown station id leaves the current station playing.
    RadioPlayback.get(radio).play("no-such-station");
    assertEquals("kexp", RadioPlayback.get(radio).status().optString("id"));
    assertEquals("playing", state());
  }

  @Test public void aOneMinuteSleepStopsTheRadio() throws Exception {
    choose("FIP"); shadowOf(Looper.getMainLooper()).idle();
    RadioPlayback.get(radio).sleep(1);
    // After 5 seconds of the one-minute timer, the label still shows 1 min.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertNotNull(view("Sleep timer: 1 min"));
    // After 5 + 56 = 61 seconds, past the 60-second timer, the radio is stopped.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(56));
    assertEquals("stopped", state());
    assertNotNull(view("Sleep timer: off"));
  }

  @Test public void openingThePlayerStopsTheRadio() throws Exception {
    choose("FIP"); shadowOf(Looper.getMainLooper()).idle();
    // Starting the video player stops the radio, even though it is a different activity.
    Robolectric.buildActivity(PlayerActivity.class).setup();
    assertEquals("stopped", state());
    assertNotNull(view("Radio stopped"));
  }
}
