package local.tvmorph.tv;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page's parental rules ({"pin","locked","restrictedCategories","restrictedItems","minutes"}),
 * kept as the page sent them in private preferences.
 */
final class IptvParentalStore {
  static SharedPreferences prefs(Context c) { return c.getSharedPreferences("morph-parental", Context.MODE_PRIVATE); }
  static JSONObject rules(Context c) { try { return new JSONObject(prefs(c).getString("rules", "{}")); } catch (Exception e) { return new JSONObject(); } }
  static void sync(Context c, String encoded) {
    // Invalid JSON leaves the stored rules as they were.
    try { new JSONObject(encoded); } catch (Exception e) { return; }
    prefs(c).edit().putString("rules", encoded).apply();
    ParentalTimer.changed();
  }
  static String pin(Context c) { return rules(c).optString("pin"); }
  /** A section is locked only while a PIN is set. */
  static boolean locked(Context c, String section) { return !pin(c).isEmpty() && has(rules(c).optJSONArray("locked"), section); }
  /** Daily minutes of a section; 0 when it has none. */
  static long minutes(Context c, String section) { JSONObject m = rules(c).optJSONObject("minutes"); return m == null ? 0 : m.optLong(section, 0); }
  static boolean restricted(Context c, JSONObject item) {
    JSONObject r = rules(c);
    if (r.optString("pin").isEmpty()) return false;
    String category = item.optString("category_id", item.optString("category"));
    return !category.isEmpty() && has(r.optJSONArray("restrictedCategories"), category)
      || has(r.optJSONArray("restrictedItems"), item.optString("kind") + ":" + item.optString("id"));
  }
  /** Epoch ms when the item's section runs out of time today, or 0 when it has no limit. */
  static long deadline(Context c, JSONObject item) {
    long left = ParentalTimer.remaining(c, item.optBoolean("kids") ? "local.tvmorph.tv.kids" : "local.tvmorph.tv.play");
    return left < 0 ? 0 : System.currentTimeMillis() + left;
  }
  private static boolean has(JSONArray values, String value) {
    for (int i = 0; values != null && i < values.length(); i++) if (value.equals(values.optString(i))) return true;
    return false;
  }
}
