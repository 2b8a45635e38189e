package local.tvmorph.tv;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Keeps the page's Plus identity object in private preferences. */
final class PlusIdentity {
  private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("tvmorph-plus", Context.MODE_PRIVATE); }

  static String read(Context c) { return prefs(c).getString("identity", "{}"); }

  static void save(Context c, String encoded) {
    // Only a valid JSON object is kept; anything else leaves the saved identity as it was.
    try { prefs(c).edit().putString("identity", new JSONObject(encoded).toString()).apply(); } catch (Exception ignored) {}
  }
}
