/*
 * Connects to a MAC-address portal and turns its answers into the catalog rows and stream URLs the
 * rest of the app uses. The constructor normalises the server and MAC and fixes the portal.php
 * endpoint. Every public call then goes through call(). call() fetches a token with a handshake
 * the first time, shares it between threads under the object's lock, and clears it for one retry
 * when the portal answers 401. Listing methods page through get_ordered_list and map each entry
 * into rows. stream() asks create_link for a playable URL built from a row's cmd.
 */
package local.tvmorph.tv;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A MAC-address middleware portal: a handshake gives a token, and every call goes to
 * server/portal.php with the token as Bearer and the MAC in the "mac" cookie.
 */
final class PortalSource {
  final JSONObject config;
  /**
   * token is null until a handshake succeeds and again after clear() or an expired token; it is
   * only read or written while holding this object's lock.
   */
  private final String server, api, mac; private String token;
  PortalSource(JSONObject raw) throws Exception {
    // server and mac are written back into this config further down, so callers see the cleaned
    // values.
    config = XtreamCredentials.normalize(raw).put("type", "portal");
    // The portal is often given as its "/c/" page; the calls go to portal.php beside it.
    server = config.getString("server").replaceAll("/+$", "").replaceFirst("/c$", "");
    if (!M3uPlaylist.isHttp(server)) throw new IOException("اكتب رابط البوابة كاملًا مع http أو https والمنفذ.");
    // The MAC is read from raw and not from config; "00-1a-79-12-34-56" becomes
    // "00:1A:79:12:34:56".
    mac = raw.optString("mac").trim().toUpperCase(Locale.ROOT).replace('-', ':');
    if (!mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}")) throw new IOException("عنوان MAC غير صالح، مثال: 00:1A:79:12:34:56.");
    config.put("server", server).put("mac", mac); api = server + "/portal.php";
  }
  /**
   * The next call() starts with a fresh handshake.
   */
  synchronized void clear() { token = null; }
  /** The portal wraps every answer in {"js": ...}; this returns that value, or null. */
  private Object get(String query, String bearer) throws Exception {
    // The handshake passes an empty bearer, so its header is "Bearer " with nothing after it.
    Object v = ProviderHttp.json(api + "?" + query + "&JsHttpRequest=1-xml", "MorphTV/1.0", "application/json", "Cookie", "mac=" + Xtream.enc(mac), "Authorization", "Bearer " + bearer);
    return v instanceof JSONObject ? ((JSONObject) v).opt("js") : null;
  }
  private Object call(String type, String action, String params) throws Exception {
    // Runs at most twice. A first-attempt 401 clears the token and loops to a new handshake, and
    // any other error, or a second 401, is thrown; a missing js value is returned as an empty
    // object.
    for (int attempt = 0; ; attempt++) {
      String t;
      // Holding the lock lets concurrent callers share one handshake, while the actual request
      // below runs outside it.
      synchronized (this) {
        if (token == null) {
          try { Object js = get("type=stb&action=handshake&token=", ""); token = js instanceof JSONObject ? ((JSONObject) js).optString("token") : ""; }
          catch (IOException e) { if (String.valueOf(e.getMessage()).matches(".*HTTP 40[13].*")) throw new IOException("البوابة رفضت عنوان MAC هذا. تأكد أنه مسجل لدى المزوّد."); throw e; }
          // Resetting to null makes the next call retry the handshake instead of sending an empty
          // token.
          if (token.isEmpty()) { token = null; throw new IOException("البوابة لم ترجع رمز دخول."); }
        }
        // t keeps the token this attempt used, so a 401 clears the shared token only if no other
        // thread has already replaced it.
        t = token;
      }
      // An expired token gets one new handshake before the call fails.
      try { Object js = get("type=" + type + "&action=" + action + params, t); return js == null ? new JSONObject() : js; }
      catch (IOException e) { if (attempt > 0 || !String.valueOf(e.getMessage()).contains("HTTP 401")) throw e; synchronized (this) { if (t.equals(token)) token = null; } }
    }
  }
  /**
   * "live" gives "itv" and "vod" gives "vod"; every other kind, including "episode", gives
   * "series".
   */
  static String type(String kind) { return kind.equals("live") ? "itv" : kind.equals("vod") ? "vod" : "series"; }
  JSONObject auth() throws Exception {
    // A profile that is not an object still gives a connected result, with an empty expiry.
    Object v = call("stb", "get_profile", ""); JSONObject p = v instanceof JSONObject ? (JSONObject) v : new JSONObject();
    // The connection counts are always empty, and each section flag defaults to true unless config
    // says otherwise.
    return new JSONObject().put("connected", true).put("name", config.optString("name", "My TV")).put("expires", p.optString("expire_billing_date", "")).put("status", "Active").put("activeConnections", "").put("maxConnections", "").put("live", config.optBoolean("live", true)).put("vod", config.optBoolean("vod", true)).put("series", config.optBoolean("series", true));
  }
  JSONArray categories(String kind) throws Exception {
    // Live channels are grouped by genres; vod and series use categories.
    Object v = call(type(kind), kind.equals("live") ? "get_genres" : "get_categories", "");
    if (!(v instanceof JSONArray)) throw new IOException("البوابة لم ترجع قائمة تصنيفات صالحة.");
    JSONArray in = (JSONArray) v, out = new JSONArray();
    // getJSONObject throws if an element is not an object, which fails the whole list.
    for (int i = 0; i < in.length(); i++) { JSONObject c = in.getJSONObject(i); out.put(new JSONObject().put("category_id", c.optString("id")).put("category_name", c.optString("title")).put("parent_id", 0)); }
    return out;
  }
  /** One page of get_ordered_list as {rows, total}, rows in Xtream.catalogRow's keys plus the portal's cmd. */
  JSONObject listPage(String kind, String category, int page) throws Exception {
    return page(kind, "&category=" + Xtream.enc(category) + "&p=" + page);
  }
  private JSONObject page(String kind, String params) throws Exception {
    // Episodes are fetched with the series type, since they belong to series.
    Object v = call(type(kind.equals("episode") ? "series" : kind), "get_ordered_list", params);
    // A reply without a data array yields zero rows.
    JSONObject js = v instanceof JSONObject ? (JSONObject) v : new JSONObject(); JSONArray data = js.optJSONArray("data"), rows = new JSONArray();
    for (int i = 0; data != null && i < data.length(); i++) {
      // Episode names get a season prefix, so season "2" and name "Pilot" give "S2 · Pilot". Live
      // icons come from logo and the others from screenshot_uri, resolved against the server. Live
      // ext is always m3u8; otherwise it is the cleaned ext, or mp4 when that is empty.
      JSONObject d = data.getJSONObject(i), row = new JSONObject().put("id", d.optString("id")).put("name", (kind.equals("episode") ? "S" + d.optString("season") + " · " : "") + d.optString("name", "Untitled")).put("icon", ProviderPlayback.direct(server, d.optString(kind.equals("live") ? "logo" : "screenshot_uri"))).put("category", d.optString("category_id")).put("added", 0).put("kind", kind).put("rating", Xtream.providerRating(d, "")).put("backdrop", "").put("ext", kind.equals("live") ? "m3u8" : ProviderPlayback.extension(d.optString("ext")).isEmpty() ? "mp4" : ProviderPlayback.extension(d.optString("ext"))).put("cmd", d.optString("cmd"));
      if (kind.equals("episode")) row.put("season", d.optString("season")).put("episode", d.optInt("episode"));
      rows.put(row.put("year", ReleaseYear.from(d)));
    }
    // Without total_items, total equals this page's row count.
    return new JSONObject().put("rows", rows).put("total", js.optInt("total_items", rows.length()));
  }
  /** Pages are fetched until total rows arrived, an empty page, or 500 pages. */
  private JSONArray all(String kind, String params) throws Exception {
    JSONArray out = new JSONArray();
    for (int p = 1; p <= 500; p++) {
      JSONObject page = page(kind, params + "&p=" + p); JSONArray rows = page.getJSONArray("rows");
      for (int i = 0; i < rows.length(); i++) out.put(rows.get(i));
      // Example: total 45 with 14 rows a page collects 14, 28, 42 and then 45 and stops after page
      // 4. Without total_items the first non-empty page already meets its own count, so only one
      // page is read.
      if (rows.length() == 0 || out.length() >= page.getInt("total")) break;
    }
    return out;
  }
  JSONArray list(String kind, String category) throws Exception { return all(kind, "&category=" + Xtream.enc(category)); }
  JSONArray episodes(String seriesId) throws Exception {
    JSONArray out = all("episode", "&movie_id=" + Xtream.enc(seriesId));
    // For episodes both category and seriesId carry the series id.
    for (int i = 0; i < out.length(); i++) out.getJSONObject(i).put("seriesId", seriesId).put("category", seriesId);
    return out;
  }
  /** create_link answers "ffmpeg <url>" or the URL alone; only an absolute http(s) URL is played. */
  String stream(JSONObject item) throws Exception {
    String kind = item.optString("kind"), cmd = item.optString("cmd");
    if (cmd.isEmpty()) throw new IOException("اختر قناة أو فيلمًا أو حلقة.");
    Object v = call(type(kind.equals("episode") ? "series" : kind), "create_link", "&cmd=" + Xtream.enc(cmd));
    String[] parts = (v instanceof JSONObject ? ((JSONObject) v).optString("cmd") : "").trim().split("\\s+");
    // A relative path resolves against the server. An empty or non-http result gives "", which
    // fails below.
    String url = ProviderPlayback.direct(server, parts[parts.length - 1]);
    if (url.isEmpty()) throw new IOException("البوابة لم ترجع رابط تشغيل صالح.");
    return url;
  }
}
