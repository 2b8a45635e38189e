/*
 * Stores and reads the TV UI preferences in the private "tvmorph-ui" SharedPreferences file.
 * color, fontScale and text fall back to defaults when a stored value is missing or out of range.
 * get gathers the stored values into one JSONObject. save keeps only recognized values from a JSON
 * body, clamping or rounding numbers, then returns the get snapshot.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.Arrays;

import org.json.JSONObject;

final class UiSettings {
  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("tvmorph-ui", Context.MODE_PRIVATE);
  }

  static String language(Context c) {
    return prefs(c).getString("language", "en");
  }

  /**
   * Returns true for every context, so color never takes its early fallback.
   */
  static boolean modern(Context c) {
    return true;
  }

  static int color(Context c, String key, int fallback) {
    if (!modern(c)) return fallback;
    try {
      String raw = prefs(c).getString(key, "");
      // Only the #RRGGBB form is accepted: "#1a2B3c" parses, while "#fff" or an empty string
      // returns the fallback.
      return raw.matches("#[0-9a-fA-F]{6}") ? Color.parseColor(raw) : fallback;
    } catch (Exception ignored) {
      return fallback;
    }
  }

  static float fontScale(Context c) {
    // A per-language percentage from 80 to 130 takes precedence, so 115 gives 1.15f. Otherwise,
    // small gives 0.90, large gives 1.10, and anything else gives 1.00. Every language other than
    // "ar" uses the En keys.
    int percent = prefs(c).getInt(language(c).equals("ar") ? "fontScaleAr" : "fontScaleEn", 0);
    if (percent >= 80 && percent <= 130) return percent / 100f;
    String size = prefs(c).getString(language(c).equals("ar") ? "fontSizeAr" : "fontSizeEn", "normal");
    return size.equals("small") ? 0.90f : size.equals("large") ? 1.10f : 1.00f;
  }

  static String text(Context c, String ar, String en) {
    // Every language other than "ar", including the fr, zh and ja values that save accepts, gets
    // the English string.
    return language(c).equals("ar") ? ar : en;
  }

  static JSONObject get(Context c) throws Exception {
    // uiMode is always reported as "modern" whatever is stored; visualEffects is parsed from the
    // JSON string that save writes.
    return new JSONObject()
      .put("clockOffsetMinutes", prefs(c).getInt("clockOffsetMinutes", 0))
      .put("visualEffects", new JSONObject(prefs(c).getString("visualEffects", "{}")))
      .put("uiBg", prefs(c).getString("uiBg", ""))
      .put("uiSurface", prefs(c).getString("uiSurface", ""))
      .put("uiAccent", prefs(c).getString("uiAccent", ""))
      .put("uiText", prefs(c).getString("uiText", ""))
      .put("uiMode", "modern")
      .put("fontScaleAr", prefs(c).getInt("fontScaleAr", 0))
      .put("fontScaleEn", prefs(c).getInt("fontScaleEn", 0))
      .put("fontSizeAr", prefs(c).getString("fontSizeAr", "normal"))
      .put("fontSizeEn", prefs(c).getString("fontSizeEn", "normal"))
      .put("language", language(c))
      .put("scale", prefs(c).getString("scale", "fit"))
      .put("resume", prefs(c).getBoolean("resume", true))
      .put("viewerName", prefs(c).getString("viewerName", "Family"))
      .put("viewerId", prefs(c).getString("viewerId", "default"))
      .put("theme", prefs(c).getString("theme", "night"))
      .put("cardColor", prefs(c).getString("cardColor", ""))
      .put("accent", prefs(c).getString("accent", ""))
      .put("glassOpacity", prefs(c).getInt("glassOpacity", 18));
  }

  /**
   * Each key is written only when present and valid, and absent keys keep their stored values. For
   * the clock offset, 37 becomes round(2.47)*15 = 30, and -800 becomes -795, then is clamped to
   * -720.
   */
  static JSONObject save(Context c, JSONObject body) throws Exception {
    SharedPreferences.Editor edit = prefs(c).edit();
    // Clock offset is snapped to 15-minute steps within UTC-12..UTC+14.
    if (body.has("clockOffsetMinutes"))
      edit.putInt("clockOffsetMinutes", Math.max(-720, Math.min(840,
        Math.round(body.optInt("clockOffsetMinutes", 0) / 15f) * 15)));
    JSONObject effects = body.optJSONObject("visualEffects");
    if (effects != null) {
      // Only boolean blur, glow and motion values are copied, and the new object replaces the
      // stored one whole, so flags left out of the body are dropped.
      JSONObject bounded = new JSONObject();
      for (String key: new String[] {"blur", "glow", "motion"})
        if (effects.opt(key) instanceof Boolean) bounded.put(key, effects.optBoolean(key));
      edit.putString("visualEffects", bounded.toString());
    }
    // Both accepted modes store "modern"; "classic" additionally sets performanceMode to light.
    if (body.has("uiMode") && Arrays.asList("classic", "modern").contains(body.optString("uiMode"))) {
      edit.putString("uiMode", "modern");
      if (body.optString("uiMode").equals("classic")) edit.putString("performanceMode", "light");
    }
    // optString returns "" for a missing key, which matches neither list, so an absent language or
    // scale is left unchanged.
    String language = body.optString("language"), scale = body.optString("scale");
    if (Arrays.asList("ar", "en", "fr", "zh", "ja").contains(language)) edit.putString("language", language);
    if (Arrays.asList("fit", "fill", "stretch").contains(scale)) edit.putString("scale", scale);
    // getBoolean throws for a value it cannot read as a boolean, and the exception escapes before
    // apply, so nothing from this body is saved.
    if (body.has("resume")) edit.putBoolean("resume", body.getBoolean("resume"));
    if (body.has("theme") && Arrays.asList("blue","night","emerald","amber","violet","ahly","zamalek","barcelona","madrid","egypt","basketball","baseball","montreal","toronto","argentina","portugal","ismaily","king-salman","crown-prince","nassr","hilal","ittihad","ahli-saudi","inter-miami","saudi-national","egypt-national","blue-cinema","gta6","ac-milan-legends").contains(body.optString("theme")))
      edit.putString("theme", body.optString("theme"));
    // A color key that is present but not #RRGGBB is stored as "", clearing it, rather than being
    // ignored.
    for (String key: new String[] {"cardColor","accent","uiBg","uiSurface","uiAccent","uiText"}) if (body.has(key)) {
      String color = body.optString(key); edit.putString(key, color.matches("#[0-9a-fA-F]{6}") ? color : "");
    }
    // For example, 95 becomes 80 and 5 becomes 10, while a non-numeric value falls back to 18.
    if (body.has("glassOpacity")) edit.putInt("glassOpacity", Math.max(10, Math.min(80, body.optInt("glassOpacity", 18))));
    // Accepts "default" or "v" followed by lowercase letters or digits, such as "v3k9".
    if (body.has("viewerId") && body.optString("viewerId").matches("(default|v[0-9a-z]+)")) edit.putString("viewerId", body.optString("viewerId"));
    // Keeps at most the first 24 chars of the name.
    if (body.has("viewerName")) { String name = body.optString("viewerName", "Family"); edit.putString("viewerName", name.substring(0, Math.min(24, name.length()))); }
    for (String key: new String[] {"fontSizeAr", "fontSizeEn"})
      if (body.has(key) && Arrays.asList("small", "normal", "large").contains(body.optString(key)))
        edit.putString(key, body.optString(key));
    // 0 means "use the named font size"; anything else is clamped to 80..130 percent.
    for (String key: new String[] {"fontScaleAr", "fontScaleEn"})
      if (body.has(key)) {
        int value = body.optInt(key, 0);
        // For example, 150 becomes 130 and 50 becomes 80, while 0 is kept as the marker for the
        // named size.
        edit.putInt(key, value == 0 ? 0 : Math.max(80, Math.min(130, value)));
      }
    // apply updates the in-memory preferences immediately, so the get call below already sees the
    // new values.
    edit.apply();
    return get(c);
    }
}
