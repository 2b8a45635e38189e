/*
 * Checks that MainActivity loads the bundled page into its WebView and answers a "settings" bridge
 * request with an ok flag of true followed by settings whose scale is "fit".
 */
package local.tvmorph.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import local.morph.iptv.MainActivity;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void mainActivityLoadsThePageAndAnswersSettings() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("file:///android_asset/iptv/index.html", shadowOf(Host.web(a.getWindow().getDecorView())).getLastLoadedUrl());
    String answer = Host.request(a, "settings", "{}");
    assertTrue(answer, answer.startsWith("true,{") && answer.contains("\"scale\":\"fit\""));
  }
}
