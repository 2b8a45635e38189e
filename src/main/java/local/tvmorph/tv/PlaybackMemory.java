package local.tvmorph.tv;

import android.content.Context;
import android.content.SharedPreferences;

/** Saved position and duration (ms) per viewer, account, kind and id, in private prefs. */
final class PlaybackMemory {
  private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("tvmorph-playback", Context.MODE_PRIVATE); }
  static void clear(Context c) { prefs(c).edit().clear().apply(); }
  static String key(String account, String kind, String id) { return account + "/" + kind + ":" + id; }
  static String account(Context c, String profileId) { return profileId + ":" + IptvStore.get(c).activeId(); }
  static void put(Context c, String key, long position, long duration) { prefs(c).edit().putString(key, position + "," + duration).apply(); }
  /** {position, duration}; {0, 0} when nothing is saved. */
  static long[] get(Context c, String key) { String[] v = prefs(c).getString(key, "0,0").split(","); return new long[]{Long.parseLong(v[0]), Long.parseLong(v[1])}; }
}
