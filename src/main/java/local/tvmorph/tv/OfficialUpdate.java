/*
 * Checks latest.json under the configured update server on a background thread and, when it lists
 * a higher versionCode, downloads the APK into the cache, verifies it with TvUpdater.verify and
 * renames it to verified-update.apk. The outcome goes back to the UI thread, where a staged APK is
 * handed to TvUpdater.installVerified and other outcomes are reported only in an interactive
 * check. TvUpdater's official lock is taken before the thread starts and released in finish, which
 * the thread's finally always schedules.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Checks the app's update server (setting "updateServer") for a newer build; a newer APK is
 * downloaded, verified and staged like TvUpdater's, then handed to its install prompt.
 */
final class OfficialUpdate {
  /**
   * CURRENT means nothing newer, STAGED a verified APK is ready, UNCHECKED nothing was learned,
   * and UNVERIFIED a newer build exists but its download, verification or staging failed.
   */
  private static final int CURRENT = 0, STAGED = 1, UNCHECKED = 2, UNVERIFIED = 3;

  static void check(Activity activity, boolean interactive) {
    // Claimed before any network work, so a second check (or a phone update) sees the one lock.
    if (!TvUpdater.reserveOfficial()) { if (interactive) toast(activity, "يوجد تحديث قيد التنفيذ بالفعل.", "An update is already in progress."); return; }
    String server = UiSettings.prefs(activity).getString("updateServer", "").trim();
    new Thread(() -> {
      // An array lets fetch record UNVERIFIED before a later step throws; the empty catch keeps
      // that value.
      int[] result = {UNCHECKED};
      try { result[0] = fetch(activity, server, result); } catch (Exception ignored) {}
      // The lock is released on the UI thread after the hand-over, whatever happened.
      finally { activity.runOnUiThread(() -> finish(activity, interactive, result[0])); }
    }, "official-update").start();
  }

  private static int fetch(Activity activity, String server, int[] result) throws Exception {
    URL latest = new URL(new URL(server.endsWith("/") ? server : server + "/"), "latest.json");
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    download(latest, text, 65536);
    JSONObject info = new JSONObject(text.toString("UTF-8"));
    int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
    // An equal versionCode counts as up to date.
    if (info.getInt("versionCode") <= installed) return CURRENT;
    result[0] = UNVERIFIED;
    File part = new File(activity.getCacheDir(), "update-partial.apk");
    try {
      int total;
      // The APK path is resolved against latest.json's URL and capped at 32 MiB.
      try (OutputStream out = new FileOutputStream(part)) { total = download(new URL(latest, info.getString("apk")), out, 32 * 1024 * 1024); }
      if (total < 10000) throw new IOException("Invalid update");
      TvUpdater.verify(activity, part);
      // After a successful rename the finally below finds nothing to delete; on any failure it
      // removes the partial file.
      if (!part.renameTo(new File(activity.getCacheDir(), "verified-update.apk"))) throw new IOException("Could not stage update");
      return STAGED;
    } finally { part.delete(); }
  }

  // Copies at most max bytes; a longer body fails before the excess is written.
  private static int download(URL url, OutputStream out, int max) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setConnectTimeout(5000); connection.setReadTimeout(15000);
      // Any status other than 200, redirects included, fails the download.
      if (connection.getResponseCode() != 200) throw new IOException("Download failed");
      int total = 0; byte[] buffer = new byte[32768];
      try (InputStream in = connection.getInputStream()) {
        for (int length; (length = in.read(buffer)) != -1; out.write(buffer, 0, length))
          if ((total += length) > max) throw new IOException("Update too large");
      }
      return total;
    } finally { connection.disconnect(); }
  }

  private static void finish(Activity activity, boolean interactive, int result) {
    try {
      // A staged update is installed even in a background check; the other results are shown only
      // when interactive and the activity is still open.
      if (result == STAGED) TvUpdater.installVerified(activity);
      else if (!interactive || activity.isFinishing()) return;
      else if (result == CURRENT) toast(activity, "التطبيق محدّث بآخر إصدار.", "The app is up to date.");
      else if (result == UNCHECKED) toast(activity, "تعذّر التحقق من وجود تحديث.", "Could not check for updates.");
      else new AlertDialog.Builder(activity).setTitle("Morph TV")
        .setMessage(UiSettings.text(activity, "تعذّر استلام تحديث موثوق. جرّب تاني لاحقًا.", "Could not receive a verified update. Try again later."))
        .setPositiveButton("OK", null).show();
    } finally { TvUpdater.releaseOfficial(); }
  }

  private static void toast(Activity activity, String ar, String en) {
    Toast.makeText(activity, UiSettings.text(activity, ar, en), Toast.LENGTH_LONG).show();
  }
}
