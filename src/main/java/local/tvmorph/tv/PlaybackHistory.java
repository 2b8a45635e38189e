package local.tvmorph.tv;

import android.content.Context;
import android.content.SharedPreferences;
import org.json.*;

/** What each viewer played, newest first, at most 50 items, in private prefs. */
final class PlaybackHistory {
  private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("tvmorph-history", Context.MODE_PRIVATE); }
  /** Playing an item again moves it to the top instead of adding a second entry. */
  static synchronized void remember(Context c, String profileId, JSONObject item) throws Exception {
    JSONObject entry = new JSONObject().put("time", System.currentTimeMillis());
    for (String k : new String[]{"id", "kind", "name", "icon", "category", "ext", "season"}) entry.put(k, item.optString(k));
    JSONArray old = list(c, profileId), now = new JSONArray().put(entry);
    for (int i = 0; i < old.length() && now.length() < 50; i++) { JSONObject o = old.getJSONObject(i); if (!o.optString("kind").equals(entry.optString("kind")) || !o.optString("id").equals(entry.optString("id"))) now.put(o); }
    prefs(c).edit().putString(profileId, now.toString()).apply();
  }
  static synchronized JSONArray list(Context c, String profileId) throws JSONException { return new JSONArray(prefs(c).getString(profileId, "[]")); }
}
