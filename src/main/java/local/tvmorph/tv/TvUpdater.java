/*
 * Downloads an app update over HTTP from a private-network IPv4 address, checks it, and hands it
 * to the system installer. start validates the URL with source and streams the body to a partial
 * file on a background thread. It then checks size and identity with verify, renames the file to
 * the staged name, sets pending and calls prompt on the UI thread. Two static flags coordinate
 * this: busy marks a transfer or reservation in progress, and pending marks an update waiting for
 * install approval. prompt either launches the installer or sends the user to the unknown-sources
 * settings, and resume retries after the user returns.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;

final class TvUpdater {
  /**
   * Written under the class lock and also, in the download thread's finally block, without it, so
   * volatile makes that final reset visible to other threads.
   */
  private static volatile boolean busy;
  /**
   * Cleared when the install intent is sent, when the user cancels, or when the settings screen
   * cannot be opened.
   */
  private static boolean pending;

  // Only accepts the phone's local update server, addressed by a private IPv4 literal.
  static URL source(String raw) throws Exception {
    URL url = new URL(raw);
    String host = url.getHost();
    // The host must be a dotted-decimal literal, so getByName parses it rather than looking a name
    // up over DNS.
    if (!url.getProtocol().equals("http") || url.getPort() != 8788 ||
      !url.getPath().equals("/tv-morph.apk") || url.getUserInfo() != null ||
      url.getQuery() != null || url.getRef() != null || !host.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+"))
      throw new IOException("Invalid update source");
    InetAddress address = InetAddress.getByName(host);
    if (!(address instanceof Inet4Address) || !address.isSiteLocalAddress() || address.isLoopbackAddress())
      throw new IOException("Invalid update network");
    return url;
  }

  // The downloaded package must be this app, not older, and signed with the same single certificate.
  static void verify(Context context, File apk) throws Exception {
    PackageManager pm = context.getPackageManager();
    PackageInfo current = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
    PackageInfo next = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    // A versionCode equal to the installed one passes, so the same build can be reinstalled; both
    // sides must carry exactly one signature, and the two must match.
    if (next == null || !context.getPackageName().equals(next.packageName) ||
        next.versionCode < current.versionCode || next.signatures == null ||
        current.signatures == null || next.signatures.length != 1 ||
        current.signatures.length != 1 || !next.signatures[0].equals(current.signatures[0]))
      throw new IOException("Update package identity or signature rejected");
  }

  static synchronized void start(Activity activity, String raw) throws Exception {
    URL source = source(raw);
    // source runs first, so a bad URL throws without touching state; the method is synchronized,
    // so two callers cannot both find busy clear.
    if (busy) throw new IOException("Update already in progress");
    busy = true;
    Toast.makeText(activity, UiSettings.text(activity, "جاري استلام التحديث من الموبايل…", "Receiving update from phone…"), Toast.LENGTH_LONG).show();
    new Thread(() -> {
      HttpURLConnection connection = null;
      // The fixed cache name means each new download overwrites any leftover partial file.
      File part = new File(activity.getCacheDir(), "update-partial.apk");
      try {
        int total = 0;
        connection = (HttpURLConnection) source.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        // With redirects off, a 3xx response yields a non-200 code and fails instead of reaching a
        // host that was never validated.
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() != 200) throw new IOException("Download failed");
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
          byte[] buffer = new byte[32768];
          for (int length; (length = in.read(buffer)) != -1; ) {
            total += length;
            // The limit is checked before writing, so at most 33,554,432 bytes reach disk, and the
            // int total stops growing at the first chunk past the limit.
            if (total > 32 * 1024 * 1024) throw new IOException("Update too large");
            out.write(buffer, 0, length);
          }
        }
        // Bodies under 10,000 bytes are rejected before the package is parsed.
        if (total < 10000) throw new IOException("Invalid update");
        verify(activity, part);
        File staged = new File(activity.getCacheDir(), "verified-update.apk");
        // Only a verified file gets the staged name; a failed rename lands in catch, which deletes
        // the partial file.
        if (!part.renameTo(staged)) throw new IOException("Could not stage update");
        // Set before finally clears busy, so reserveOfficial never finds both clear in between.
        pending = true;
        activity.runOnUiThread(() -> prompt(activity));
      } catch (Exception failure) {
        // Any failure here, whether a bad response, an oversize body or a rejected signature,
        // leaves pending unchanged.
        part.delete();
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
          .setTitle("Morph TV")
          .setMessage(UiSettings.text(activity, "تعذّر استلام تحديث موثوق. جدّد الرابط من الموبايل وجرّب تاني.", "Could not receive a verified update. Refresh the phone download link and retry."))
          .setPositiveButton("OK", null)
          .show());
      } finally {
        if (connection != null) connection.disconnect();
        // busy is cleared on every path, including success, so reserveOfficial can proceed only
        // once pending is also clear.
        busy = false;
      }
    }, "tv-morph-update").start();
  }

  /**
   * Claims busy for a caller other than start; it returns false while a download runs or a staged
   * update awaits approval, and releaseOfficial undoes the claim.
   */
  static boolean reserveOfficial() {
    synchronized (TvUpdater.class) {
      if (busy || pending) return false;
      busy = true;
      return true;
    }
  }

  static synchronized void releaseOfficial() {
    busy = false;
  }

  /**
   * Sets pending without checking for a staged file, then prompts.
   */
  static void installVerified(Activity activity) {
    pending = true;
    prompt(activity);
  }

  static void resume(Activity activity) {
    // Does nothing until install permission is granted, so returning from settings without
    // enabling it shows no repeated dialog.
    if (!pending || !activity.getPackageManager().canRequestPackageInstalls()) return;
    prompt(activity);
  }

  private static void prompt(Activity activity) {
    if (!pending || activity.isFinishing()) return;
    try {
      // Without permission, pending stays true, so resume can prompt again after the user visits
      // settings.
      if (!activity.getPackageManager().canRequestPackageInstalls()) {
        new AlertDialog.Builder(activity)
          .setTitle(UiSettings.text(activity, "السماح بتحديث Morph TV", "Allow Morph TV updates"))
          .setMessage(UiSettings.text(activity, "فعّل السماح بالتثبيت لـ Morph TV، وبعد الرجوع وافق على تحديث التطبيق.", "Allow Morph TV to install apps, then return and approve the update."))
          .setPositiveButton(UiSettings.text(activity, "فتح الإعدادات", "Open settings"), (dialog, which) -> {
            try {
              activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception ignored) {
              pending = false;
            }
          })
          .setNegativeButton(UiSettings.text(activity, "إلغاء", "Cancel"), (dialog, which) -> pending = false)
          .show();
        return;
      }
      // Cleared before startActivity, so a later resume does not launch the installer a second
      // time.
      pending = false;
      // The installer reads through a content URI under the app's ".updates" authority, with a
      // read grant, rather than through a file path.
      Uri apk = Uri.parse("content://" + activity.getPackageName() + ".updates/tv-morph.apk");
      Intent install = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(apk, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(install);
    } catch (Exception ignored) {
      pending = false;
      Toast.makeText(activity, UiSettings.text(activity, "افتح ملف التحديث من المتصفح بدلًا من ذلك.", "Open the update file from the browser instead."), Toast.LENGTH_LONG).show();
    }
  }
}
