package local.tvmorph.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.nio.file.Files;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import local.morph.iptv.MainActivity;
import stubs.Host;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  @Rule public TemporaryFolder dir = new TemporaryFolder();
  /**
   * JUnit makes a new test instance for each test, so each test gets its own activity.
   */
  private final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
  private HttpServer server;

  /** Serves versionCode from the update stand-in, points the setting at it and runs one check. */
  private void check(int versionCode) throws Exception {
    File apk = dir.newFile(); Files.write(apk.toPath(), new byte[20000]);
    server = UpdateServer.start(versionCode, apk, 0);
    UiSettings.prefs(a).edit().putString("updateServer", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    Host.call(a, "updateApp");
  }

  /** Runs the main looper until the check has released the updater. */
  private void settle() throws Exception {
    // Tries up to 3000 times at about 5 ms each; if the slot never frees, the loop ends and the
    // slot is released anyway.
    for (int i = 0; i < 3000 && !TvUpdater.reserveOfficial(); i++) { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idle(); }
    TvUpdater.releaseOfficial();
  }

  @After public void stop() { if (server != null) server.stop(0); }

  @Test public void sameVersionIsUpToDateAndASecondCheckWaits() throws Exception {
    check(1);
    Host.call(a, "updateApp");
    // A second check while the first is still running is refused at once.
    assertEquals("An update is already in progress.", ShadowToast.getTextOfLatestToast());
    settle();
    assertEquals("The app is up to date.", ShadowToast.getTextOfLatestToast());
  }

  // Robolectric's getPackageArchiveInfo gives null for the download, so verify rejects it.
  @Test public void newerVersionIsDownloadedButNotVerifiedHere() throws Exception {
    check(2);
    settle();
    assertEquals("Could not receive a verified update. Try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    // A rejected download is not left at the staged path.
    assertFalse(new File(a.getCacheDir(), "verified-update.apk").exists());
  }

  @Test public void unsetServerFailsTheCheck() throws Exception {
    Host.call(a, "updateApp");
    settle();
    assertEquals("Could not check for updates.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void stagedUpdateReachesTheInstallerThroughTheProvider() throws Exception {
    // Stages the file directly, skipping the download and verification.
    Files.write(new File(a.getCacheDir(), "verified-update.apk").toPath(), "apk".getBytes());
    // Without install permission the intent would not be expected here.
    shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
    TvUpdater.installVerified(a);
    Intent install = shadowOf(a).getNextStartedActivity();
    // The install intent points at a content link that the app's provider serves with the APK MIME
    // type.
    assertEquals("application/vnd.android.package-archive", a.getContentResolver().getType(install.getData()));
    // Left open: closing a ParcelFileDescriptor needs java.io opened to Robolectric on this JDK.
    assertEquals("apk", new String(a.getContentResolver().openInputStream(install.getData()).readAllBytes()));
    // Any path other than the staged file is refused with FileNotFoundException.
    try { a.getContentResolver().openInputStream(install.getData().buildUpon().path("other").build()); fail(); } catch (FileNotFoundException expected) {}
  }
}
