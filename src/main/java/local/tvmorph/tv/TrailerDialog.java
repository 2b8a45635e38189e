/*
 * Reads a trailer YouTube id from an item's JSON and, after the user confirms, tries to open it in
 * a YouTube app. If no YouTube app handles it, it offers the YouTube store page. When the device
 * has neither, it shows a toast instead.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

/** Offers an item's YouTube trailer and opens it in a YouTube app, or that app's store page. */
final class TrailerDialog {
  static void open(Activity activity, String encoded) {
    JSONObject item;
    // Text that is not valid JSON becomes an empty item, which leads to the no-trailer toast.
    try { item = new JSONObject(encoded); } catch (Exception e) { item = new JSONObject(); }
    String id = item.optString("trailerYoutubeId", "").trim();
    if (id.isEmpty()) { toast(activity, "لا يوجد إعلان لهذا العنوان.", "No trailer for this title."); return; }
    // The id is URI-encoded before play() puts it into the vnd.youtube and watch URLs.
    new AlertDialog.Builder(activity).setTitle(item.optString("name", "")).setMessage(UiSettings.text(activity, "مشاهدة الإعلان على يوتيوب؟", "Watch the trailer on YouTube?"))
      .setPositiveButton(UiSettings.text(activity, "مشاهدة", "Watch"), (d, w) -> play(activity, Uri.encode(id)))
      .setNegativeButton(UiSettings.text(activity, "إلغاء", "Cancel"), null).show();
  }

  private static void play(Activity activity, String id) {
    Uri web = Uri.parse("https://www.youtube.com/watch?v=" + id);
    // The YouTube app's own scheme first, then its TV and phone apps by package.
    if (StoreAccess.start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id)))
        || StoreAccess.start(activity, new Intent(Intent.ACTION_VIEW, web).setPackage("com.google.android.youtube.tv"))
        || StoreAccess.start(activity, new Intent(Intent.ACTION_VIEW, web).setPackage("com.google.android.youtube"))) return;
    // A store kind of "none" means there is no store to send the user to.
    if (StoreAccess.kind(activity).equals("none")) { toast(activity, "لا يوجد تطبيق يوتيوب ولا متجر تطبيقات على الجهاز.", "No YouTube app or app store on this device."); return; }
    // This dialog is reached only when none of the three YouTube intents could be started.
    new AlertDialog.Builder(activity).setTitle("YouTube").setMessage(UiSettings.text(activity, "يوتيوب غير مثبّت. تحميله من المتجر؟", "YouTube is not installed. Get it from the store?"))
      .setPositiveButton(UiSettings.text(activity, "فتح المتجر", "Open store"), (d, w) -> { if (!StoreAccess.open(activity, "YouTube")) toast(activity, "تعذّر فتح المتجر.", "Could not open the store."); })
      .setNegativeButton(UiSettings.text(activity, "إلغاء", "Cancel"), null).show();
  }

  private static void toast(Activity activity, String ar, String en) {
    Toast.makeText(activity, UiSettings.text(activity, ar, en), Toast.LENGTH_LONG).show();
  }
}
