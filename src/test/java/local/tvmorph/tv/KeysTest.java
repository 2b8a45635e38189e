/*
 * Robolectric tests of remote keys and page bridge calls on MainActivity. They cover the TV input
 * key opening InputActivity, which then starts the device's input selector or shows a toast;
 * trailer offers that open YouTube or a store search; device info; and the saved identity ignoring
 * invalid JSON. Each test gets a new instance under JUnit, so the activity and its shadow package
 * manager are built afresh for every test.
 */
package local.tvmorph.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import local.morph.iptv.MainActivity;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {
  private final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
  private final ShadowPackageManager pm = shadowOf(a.getPackageManager());

  /** Presses the source key and runs the InputActivity it opened; returns what that started. */
  private Intent pressSourceKey() {
    // Both the down and the up press must report handled; the null check below proves only one
    // InputActivity was started for the pair.
    assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TV_INPUT)));
    assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TV_INPUT)));
    Intent input = shadowOf(a).getNextStartedActivity();
    assertEquals(InputActivity.class.getName(), input.getComponent().getClassName());
    // After launching InputActivity the activity must be marked as waiting on an external result.
    assertTrue(((IptvActivity) a).externalResultPending);
    assertNull(shadowOf(a).getNextStartedActivity());
    InputActivity screen = Robolectric.buildActivity(InputActivity.class, input).setup().get();
    // InputActivity finishes during setup and hands on whatever it started, or null when nothing
    // could be started.
    assertTrue(screen.isFinishing());
    return shadowOf(screen).getNextStartedActivity();
  }

  @Test public void sourceKeyOpensTheInputSelector() {
    // With checkActivities on, Robolectric starts only activities the package manager resolves, so
    // registering this component is what makes the selector found.
    shadowOf(a.getApplication()).checkActivities(true);
    pm.addActivityIfNotPresent(new ComponentName("com.tv.settings", "com.tv.settings.InputSourceActivity"));
    assertEquals("com.tv.settings.InputSourceActivity", pressSourceKey().getComponent().getClassName());
  }

  @Test public void sourceKeyWithoutSelectorSaysSo() {
    assertNull(pressSourceKey());
    assertEquals("No TV input selector was found on this device.", ShadowToast.getTextOfLatestToast());
  }

  private AlertDialog click(AlertDialog dialog) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling runs the click's work posted to the main looper before the newest dialog is read.
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test public void trailerOpensInYouTube() throws Exception {
    Host.call(a, "openTrailer", "{\"name\":\"Film\",\"trailerYoutubeId\":\"abcdefghijk\"}");
    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Film", shadowOf(offer).getTitle());
    click(offer);
    // Without checkActivities the YouTube intent is started even though no app for it is
    // registered.
    assertEquals("vnd.youtube:abcdefghijk", shadowOf(a).getNextStartedActivity().getDataString());
  }

  @Test public void trailerWithoutYouTubeOffersTheStoreOrSaysThereIsNone() throws Exception {
    shadowOf(a.getApplication()).checkActivities(true);
    Host.call(a, "openTrailer", "{\"name\":\"Film\",\"trailerYoutubeId\":\"abcdefghijk\"}");
    click(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("No YouTube app or app store on this device.", ShadowToast.getTextOfLatestToast());
    ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Search");
    pm.addActivityIfNotPresent(store);
    IntentFilter search = new IntentFilter(Intent.ACTION_VIEW); search.addCategory(Intent.CATEGORY_DEFAULT); search.addDataScheme("market");
    pm.addIntentFilterForActivity(store, search);
    Host.call(a, "openTrailer", "{\"name\":\"Film\",\"trailerYoutubeId\":\"abcdefghijk\"}");
    // The first click finds no YouTube and shows the store offer; the second confirms it, and the
    // store now resolves because a market: VIEW filter was registered.
    click(click(ShadowAlertDialog.getLatestAlertDialog()));
    Intent opened = shadowOf(a).getNextStartedActivity();
    assertEquals("market://search?q=YouTube", opened.getDataString());
    assertEquals("com.android.vending", opened.getPackage());
  }

  @Test public void trailerlessItemSaysSo() throws Exception {
    Host.call(a, "openTrailer", "{\"name\":\"Film\"}");
    assertEquals("No trailer for this title.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void deviceInfoReportsThisDeviceAndItsStore() throws Exception {
    pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    pm.addActivityIfNotPresent(new ComponentName("com.android.vending", "com.android.vending.Search"));
    JSONObject info = new JSONObject((String) Host.call(a, "deviceInfo"));
    assertEquals(Build.VERSION.SDK_INT, info.getInt("sdk"));
    assertEquals(Build.MODEL, info.getString("model"));
    assertTrue(info.getBoolean("tv"));
    // FEATURE_LEANBACK makes tv true, and the registered com.android.vending activity makes the
    // store "google".
    assertEquals("google", info.getString("store"));
    assertEquals("com.android.vending", info.getString("storePackage"));
  }

  @Test public void plusIdentityKeepsTheLastValidObject() throws Exception {
    Host.call(a, "savePlusIdentity", "{\"id\":\"p1\"}");
    Host.call(a, "savePlusIdentity", "not json");
    assertEquals("{\"id\":\"p1\"}", Host.call(a, "plusIdentityJson"));
  }
}
