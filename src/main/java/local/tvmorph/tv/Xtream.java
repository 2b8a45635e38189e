/*
 * Wraps one TV provider account behind a single interface for login, categories, catalogs,
 * details, episodes, EPG and stream URLs. The constructor picks a backend from the config's type:
 * a portal source, an M3U playlist, or the player_api.php endpoint. Most methods hand off to the
 * portal or playlist when one is set, and otherwise build player_api requests. Catalog, details
 * and episode reads record extension and direct-source hints in playbackHints, and the stream
 * methods read those hints before building a server/kind/user/password/id.ext URL. Series and VOD
 * info responses share a small cache guarded by this object's monitor.
 */
package local.tvmorph.tv;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For portal and playlist instances, user and password are empty and format is m3u8, and the early
 * returns in each method skip the player_api paths.
 */
final class Xtream {
  final JSONObject config;
  final String server, user, password, format;
  private M3uPlaylist m3u;
  private PortalSource portal;
  /**
   * Form-encodes with UTF-8, then turns the "+" that URLEncoder uses for spaces into %20, as
   * needed in the stream URL paths below; "a b+c" becomes "a%20b%2Bc".
   */
  static String enc(String s) throws Exception { return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
  private final ProviderPlayback playbackHints = new ProviderPlayback();
  /**
   * metadataEpoch counts clearMetadata calls so a request started before a clear does not store
   * its result afterward; classicHttp selects the alternate User-Agent and Accept headers and auth
   * may switch it on.
   */
  private int metadataEpoch; private boolean classicHttp;
  /**
   * Insertion-ordered, so the oldest cached entry is the first key, which request evicts once more
   * than four entries are held.
   */
  private final Map<String, Object> metadata = new LinkedHashMap<>();
  private final Map<String, Long> metadataTimes = new HashMap<>();
  /**
   * In-flight lookups keyed like the cache, so concurrent callers for the same series or VOD share
   * one FutureTask.
   */
  private final Map<String, FutureTask<Object>> metadataRequests = new HashMap<>();
  /**
   * Last known artwork per kind:id, kept in insertion order and capped at 2048 entries by
   * rememberImage.
   */
  private final Map<String, String> artworkMemory = new LinkedHashMap<>();
  /**
   * Bumping the epoch makes any request already in flight skip its cache write, and dropping the
   * in-flight tasks makes later callers start fresh requests instead of joining old ones.
   */
  synchronized void clearMetadata() { playbackHints.clear(); if (m3u != null) m3u.clear(); if (portal != null) portal.clear(); metadataEpoch++; metadata.clear(); metadataTimes.clear(); metadataRequests.clear(); }
  Xtream(JSONObject raw) throws Exception {
    // A portal config takes over the whole object: config and server come from the portal's
    // config, and the method returns before the credential checks.
    if (raw.optString("type").equals("portal")) { portal = new PortalSource(raw); config = portal.config; server = config.getString("server"); user = ""; password = ""; format = "m3u8"; return; }
    if (raw.optString("type").equals("m3u")) { m3u = new M3uPlaylist(raw); config = m3u.config; server = config.getString("server"); user = ""; password = ""; format = "m3u8"; return; }
    // A stored "classic" profile, which auth writes after a successful fallback, is restored here.
    config = XtreamCredentials.normalize(raw); classicHttp = "classic".equals(config.optString("providerHttpProfile"));
    URI u = new URI(config.getString("server").trim());
    // Rejects a server that lacks an http/https scheme or a host, and any that has user info, a
    // query or a fragment, because requestUrl appends its own path and query to this string.
    if (!Arrays.asList("http","https").contains(u.getScheme()) || u.getHost() == null || u.getUserInfo() != null || u.getQuery() != null || u.getFragment() != null)
      throw new IOException("اكتب رابط المزوّد كاملًا مع http أو https والمنفذ.");
    server = u.toString().replaceAll("/+$", ""); user = config.optString("username"); password = config.optString("password");
    // Any format other than "ts" falls back to m3u8; it is used only for live stream URLs.
    format = config.optString("format", "m3u8").equals("ts") ? "ts" : "m3u8";
    // Empty credentials, a username over 256 characters or a password over 512 characters fail
    // construction with a user-facing IOException.
    if (user.isEmpty() || password.isEmpty() || user.length() > 256 || password.length() > 512) throw new IOException("أدخل اسم المستخدم وكلمة السر داخل التطبيق.");
  }
  // Series/VOD info is cached briefly and concurrent lookups for the same key share one request.
  Object request(String action, String key, String value) throws Exception {
    // Only the two info actions are cached; everything else, including auth's null action, goes
    // straight to the network.
    if (!"get_series_info".equals(action) && !"get_vod_info".equals(action)) return networkRequest(action, key, value);
    String cacheKey = action + ":" + value; FutureTask<Object> task; int epoch;
    // Under the lock, a hit younger than 300 000 ms (five minutes) returns at once; otherwise the
    // current epoch is captured, and an existing in-flight task is reused or a new one is
    // registered.
    synchronized (this) { Long t = metadataTimes.get(cacheKey); if (t != null && System.currentTimeMillis() - t < 300_000) return metadata.get(cacheKey); epoch = metadataEpoch; task = metadataRequests.get(cacheKey); if (task == null) metadataRequests.put(cacheKey, task = new FutureTask<>(() -> networkRequest(action, key, value))); }
    // FutureTask.run executes the call only once, so a caller that joined an existing task finds
    // it started or done, and get waits for the first caller's outcome.
    task.run(); Object result;
    try {
      // The task's failure is unwrapped so callers see the original exception; a cause that is not
      // an Exception becomes a generic IOException.
      try { result = task.get(); } catch (ExecutionException e) { Throwable c = e.getCause(); throw c instanceof Exception ? (Exception) c : new IOException("Provider metadata unavailable"); }
      // The result is cached only if no clear happened since the epoch was read and its text form
      // is under 1 MiB; the oldest keys are then evicted until at most four remain.
      synchronized (this) { if (epoch == metadataEpoch && result.toString().length() < 1_048_576) { metadata.put(cacheKey, result); metadataTimes.put(cacheKey, System.currentTimeMillis()); while (metadata.size() > 4) { String k = metadata.keySet().iterator().next(); metadata.remove(k); metadataTimes.remove(k); } } }
    } catch (Throwable failure) { synchronized (this) { if (metadataRequests.get(cacheKey) == task) metadataRequests.remove(cacheKey); } throw failure; }
    // The in-flight entry is removed only if it is still this task, because a clear may have
    // dropped it and a newer caller may have registered its own.
    synchronized (this) { if (metadataRequests.get(cacheKey) == task) metadataRequests.remove(cacheKey); return result; }
  }
  Object networkRequest(String action, String key, String value) throws Exception {
    return ProviderHttp.json(requestUrl(action, key, value), classicHttp ? "Morph TV/0.4" : "MorphTV/1.0", classicHttp ? "*/*" : "application/json");
  }
  /**
   * A null action gives the account-info request that auth uses, and a null key omits the filter
   * parameter; the key name is inserted as given, and only the value is encoded.
   */
  String requestUrl(String action, String key, String value) throws Exception { return server + "/player_api.php?username=" + enc(user) + "&password=" + enc(password) + (action == null ? "" : "&action=" + enc(action)) + (key == null ? "" : "&" + key + "=" + enc(value)); }
  ProviderCatalog.Result streamCatalog(String kind, String category, int maxRows) throws Exception {
    String action = kind.equals("live") ? "get_live_streams" : kind.equals("vod") ? "get_vod_streams" : "get_series";
    // An empty category requests the full list; each streamed row is mapped through catalogRow,
    // and maxRows goes to ProviderCatalog.read (list passes 0, preview passes its limit).
    return ProviderHttp.catalog(requestUrl(action, category.isEmpty() ? null : "category_id", category), classicHttp ? "Morph TV/0.4" : "MorphTV/1.0", classicHttp ? "*/*" : "application/json", stream -> ProviderCatalog.read(stream, maxRows, row -> catalogRow(kind, row)));
  }
  JSONObject catalogRow(String kind, JSONObject row) throws JSONException {
    // Series rows are keyed by series_id, other kinds by stream_id, and rows whose id is not 1 to
    // 14 digits map to null.
    String id = row.optString(kind.equals("series") ? "series_id" : "stream_id"); if (!id.matches("[0-9]{1,14}")) return null;
    // Records the row's container extension and direct source, so stream and resolveStream can use
    // them without another request.
    playbackHints.put(server, kind, id, row.optString("container_extension", ""), row.optString("direct_source", ""), System.currentTimeMillis());
    // When the row has no image, the icon falls back to the artwork remembered for this kind and
    // id; "added" prefers added, then last_modified, then 0.
    return new JSONObject().put("id", id).put("name", row.optString("name", "Untitled")).put("icon", rememberImage(kind, id, artwork(row, kind.equals("series") ? "cover" : "stream_icon"))).put("category", row.optString("category_id")).put("added", row.optLong("added", row.optLong("last_modified", 0))).put("kind", kind).put("rating", providerRating(row, "")).put("year", ReleaseYear.from(row)).put("backdrop", wideArtwork(row)).put("ext", row.optString("container_extension", "mp4"));
  }
  JSONObject auth() throws Exception {
    if (portal != null) return portal.auth();
    if (m3u != null) return m3u.auth();
    Object v = null;
    // request sends this null action straight to networkRequest, bypassing the cache.
    try { v = request(null, null, null); }
    catch (IOException e) {
      String m = e.getMessage() == null ? "" : e.getMessage();
      boolean recovered = false;
      // Some providers answer 404 to the default profile; retry once with the classic HTTP profile.
      if (!classicHttp && m.contains("HTTP 404")) {
        // classicHttp is set before the retry so networkRequest sends the alternate headers.
        classicHttp = true;
        try {
          v = request(null, null, null);
          JSONObject userInfo = v instanceof JSONObject ? ((JSONObject) v).optJSONObject("user_info") : null;
          // The retry counts only if it returns an active account with auth 1; otherwise the
          // original exception is thrown into the catch below, which resets the profile.
          if (userInfo == null || userInfo.optInt("auth") != 1 || !userInfo.optString("status", "Active").equalsIgnoreCase("Active")) { classicHttp = false; throw e; }
          // Storing the profile in config lets a later construction from this config start in
          // classic mode.
          config.put("providerHttpProfile", "classic");
          recovered = true;
        } catch (Exception fallbackFailure) { classicHttp = false; config.remove("providerHttpProfile"); }
      }
      // Without a recovery, HTTP 401 and 403 become user-facing messages and other failures are
      // rethrown unchanged.
      if (!recovered) {
        if (m.contains("HTTP 401")) throw new IOException("اسم المستخدم أو كلمة السر غير صحيحة. راجع بيانات الاشتراك.");
        if (m.contains("HTTP 403")) throw new IOException("المزوّد رفض الاتصال (HTTP 403). راجع اسم المستخدم وكلمة السر، وتأكد من رقم المنفذ في رابط السيرفر — كثير من المزودين يحتاج منفذ مثل 8080 أو 80، واترك خانة المنفذ فاضية لو المزوّد لم يعطك رقم منفذ.");
        throw e;
      }
    }
    JSONObject userInfo = v instanceof JSONObject ? ((JSONObject) v).optJSONObject("user_info") : null;
    // A missing status counts as Active, but auth must be exactly 1, so a response without
    // user_info fails.
    if (userInfo == null || userInfo.optInt("auth") != 1 || !userInfo.optString("status", "Active").equalsIgnoreCase("Active")) throw new IOException("بيانات الاشتراك غير صحيحة أو الاشتراك غير نشط.");
    // The live, vod and series flags default to true when the config does not set them.
    return new JSONObject().put("connected", true).put("name", config.optString("name", "My TV")).put("expires", userInfo.optString("exp_date", "")).put("status", userInfo.optString("status", "Active")).put("activeConnections", userInfo.optString("active_cons", "")).put("maxConnections", userInfo.optString("max_connections", "")).put("live", config.optBoolean("live", true)).put("vod", config.optBoolean("vod", true)).put("series", config.optBoolean("series", true));
  }
  JSONArray categories(String kind) throws Exception {
    if (portal != null) return portal.categories(kind);
    if (m3u != null) return m3u.categories(kind);
    String action = kind.equals("live") ? "get_live_categories" : kind.equals("vod") ? "get_vod_categories" : "get_series_categories";
    // Category lists are not cached, because request forwards these actions straight to
    // networkRequest.
    Object v = request(action, null, null); if (!(v instanceof JSONArray)) throw new IOException("المزوّد لم يرجع قائمة تصنيفات صالحة."); return (JSONArray) v;
  }
  String providerImage(String raw) {
    // Empty values and the placeholders "null" and "N/A" yield "", which callers treat as no
    // image.
    if (raw == null || raw.trim().isEmpty() || raw.equals("null") || raw.equals("N/A")) return "";
    try {
      URI candidate = new URI(server + "/").resolve(raw.trim().replace(" ", "%20"));
      String scheme = candidate.getScheme();
      return Arrays.asList("http", "https").contains(scheme) && candidate.getHost() != null ? candidate.toString() : "";
    } catch (Exception e) { return ""; }
  }
  String artwork(JSONObject row, String preferred) {
    if (row == null) return "";
    // The preferred field is tried first, then common provider image fields in a fixed order, and
    // the first usable URL wins.
    String[] names = {preferred, "cover_big", "cover", "stream_icon", "movie_image", "logo", "logo_url", "tvg-logo", "image"};
    for (String name : names) { String image = providerImage(row.optString(name, "")); if (!image.isEmpty()) return image; }
    return "";
  }
  /**
   * Extracts an 11-character video id from a bare id, a youtu.be link, an /embed, /shorts, /live
   * or /v path, or a v= query on a listed YouTube host; anything else yields "".
   */
  static String youtubeId(String raw) {
    if (raw == null) return ""; raw = raw.trim();
    if (raw.matches("[A-Za-z0-9_-]{11}")) return raw;
    try {
      URI u = new URI(raw.matches("(?i)^[a-z][a-z0-9+.-]*://.*") ? raw : "https://" + raw);
      String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
      if (!Arrays.asList("youtube.com", "www.youtube.com", "m.youtube.com", "music.youtube.com", "youtu.be", "youtube-nocookie.com", "www.youtube-nocookie.com").contains(host)) return "";
      if (host.equals("youtu.be")) { String p = u.getPath(); return (p != null && p.matches("/[A-Za-z0-9_-]{11}(/.*)?")) ? p.substring(1, 12) : ""; }
      String path = u.getPath() == null ? "" : u.getPath();
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("/(?:embed|shorts|live|v)/([A-Za-z0-9_-]{11})(?:[/?#]|$)").matcher(path);
      if (m.find()) return m.group(1);
      String query = u.getRawQuery() == null ? "" : u.getRawQuery();
      m = java.util.regex.Pattern.compile("(?:^|&)v=([A-Za-z0-9_-]{11})(?:&|$)").matcher(query);
      return m.find() ? m.group(1) : "";
    } catch (Exception e) { return ""; }
  }
  static String providerRating(JSONObject row, String current) {
    if (row == null) return current;
    // rating is read as a 10-point value and rating_5based as a 5-point value that is doubled,
    // with a comma decimal accepted, so "3,5" in rating_5based gives "7.0"; zero or out-of-range
    // values fall through to current.
    for (String name : new String[]{"rating", "rating_5based"}) {
      String raw = row.optString(name, "").trim().replace(',', '.');
      if (!raw.matches("[0-9]+(?:\\.[0-9]+)?")) continue;
      try {
        double value = Double.parseDouble(raw), max = name.equals("rating") ? 10 : 5;
        if (value > 0 && value <= max) return String.valueOf(name.equals("rating") ? value : value * 2);
      } catch (NumberFormatException ignored) {}
    }
    return current;
  }
  /**
   * Stores and returns a non-empty image; for an empty one it returns the remembered image or "",
   * so a later row without artwork keeps the earlier icon.
   */
  synchronized String rememberImage(String kind, String id, String image) {
    String key = kind + ":" + id;
    if (image == null || image.isEmpty()) return artworkMemory.containsKey(key) ? artworkMemory.get(key) : "";
    artworkMemory.put(key, image); while (artworkMemory.size() > 2048) artworkMemory.remove(artworkMemory.keySet().iterator().next()); return image;
  }
  String wideArtwork(JSONObject row) {
    // backdrop_path may be an array, in which case its first element is used; otherwise
    // backdrop_path is read, then backdrop.
    Object backdrop = row.opt("backdrop_path"); String raw = backdrop instanceof JSONArray ? ((JSONArray) backdrop).optString(0) : row.optString("backdrop_path", row.optString("backdrop", ""));
    return providerImage(raw);
  }
  JSONObject preview(String kind, String category, int limit) throws Exception {
    // The portal path takes only page 1 and trims it to limit, while total uses the page's own
    // count when one is given.
    if (portal != null) { JSONObject page = portal.listPage(kind, category, 1); JSONArray all = page.getJSONArray("rows"); int total = page.optInt("total", all.length()); JSONArray rows = new JSONArray(); for (int i = 0; i < Math.min(limit, all.length()); i++) rows.put(all.getJSONObject(i)); return new JSONObject().put("rows", rows).put("total", total); }
    if (m3u != null) { JSONArray all = m3u.list(kind, category); JSONArray rows = new JSONArray(); for (int i = 0; i < Math.min(limit, all.length()); i++) rows.put(all.getJSONObject(i)); return new JSONObject().put("rows", rows).put("total", all.length()); }
    ProviderCatalog.Result page = streamCatalog(kind, category, limit);
    // The reader's complete flag decides whether total is exact and whether more rows exist.
    return new JSONObject().put("rows", page.rows).put("total", page.total).put("totalExact", page.complete).put("hasMore", !page.complete);
  }
  JSONArray list(String kind, String category) throws Exception {
    if (portal != null) return portal.list(kind, category);
    if (m3u != null) return m3u.list(kind, category);
    return streamCatalog(kind, category, 0).rows;
  }
  JSONArray episodes(String seriesId) throws Exception {
    if (portal != null) return portal.episodes(seriesId);
    if (m3u != null) return new JSONArray();
    if (!seriesId.matches("[0-9]{1,14}")) throw new IOException("Invalid series");
    Object v = request("get_series_info", "series_id", seriesId);
    if (!(v instanceof JSONObject)) throw new IOException("Episodes unavailable");
    JSONObject service = (JSONObject) v;
    JSONArray episodes = normalizeEpisodes(service);
    JSONObject info = service.optJSONObject("info");
    // category is set to the series id, and resolveStream reads it back to look the episode up
    // again.
    for (int i = 0; i < episodes.length(); i++) episodes.getJSONObject(i).put("seriesId", seriesId).put("category", seriesId).put("seriesName", info == null ? "" : info.optString("name", ""));
    return episodes;
  }
  JSONArray normalizeEpisodes(JSONObject service) throws Exception {
    Object episodesValue = service.opt("episodes");
    // episodes may be an object keyed by season or a flat array; the array form is grouped into
    // such an object by each item's season, which defaults to "1".
    JSONObject source = episodesValue instanceof JSONObject ? (JSONObject) episodesValue : new JSONObject();
    if (episodesValue instanceof JSONArray) {
      JSONArray items = (JSONArray) episodesValue;
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.optJSONObject(index); if (item == null) continue;
        String season = item.optString("season", "1");
        JSONArray bucket = source.optJSONArray(season); if (bucket == null) { bucket = new JSONArray(); source.put(season, bucket); }
        bucket.put(item);
      }
    }
    JSONArray normalized = new JSONArray();
    List<String> seasons = new ArrayList<>(); for (Iterator<String> keys = source.keys(); keys.hasNext();) seasons.add(keys.next());
    // Seasons sort numerically when both names parse as integers and as strings otherwise, so "2"
    // comes before "10".
    Collections.sort(seasons, (left, right) -> {
      try { return Integer.compare(Integer.parseInt(left), Integer.parseInt(right)); }
      catch (Exception ignored) { return left.compareTo(right); }
    });
    JSONObject seriesInfo = service.optJSONObject("info");
    for (String season : seasons) {
      Object seasonValue = source.opt(season);
      JSONArray array = seasonValue instanceof JSONArray ? (JSONArray) seasonValue : new JSONArray();
      // A season may also be an object of episodes rather than an array; its values are collected
      // in key order.
      if (seasonValue instanceof JSONObject) { JSONObject object = (JSONObject) seasonValue; for (Iterator<String> keys = object.keys(); keys.hasNext();) { JSONObject item = object.optJSONObject(keys.next()); if (item != null) array.put(item); } }
      // Episodes whose id is not 1 to 14 digits are dropped before sorting by episode_num, where a
      // missing number counts as 0.
      List<JSONObject> sorted = new ArrayList<>(); for (int index = 0; index < array.length(); index++) { JSONObject item = array.optJSONObject(index); if (item != null && item.optString("id").matches("[0-9]{1,14}")) sorted.add(item); }
      Collections.sort(sorted, (left, right) -> Integer.compare(left.optInt("episode_num", 0), right.optInt("episode_num", 0)));
      for (int index = 0; index < sorted.size(); index++) {
        JSONObject episode = sorted.get(index); JSONObject info = episode.optJSONObject("info"); if (info == null) info = new JSONObject();
        String ext = ProviderPlayback.extension(episode.optString("container_extension", ""));
        if (ext.isEmpty()) ext = ProviderPlayback.extension(info.optString("container_extension", ""));
        String direct = ProviderPlayback.direct(server, episode.optString("direct_source", ""));
        if (direct.isEmpty()) direct = ProviderPlayback.direct(server, info.optString("direct_source", ""));
        playbackHints.put(server, "episode", episode.optString("id"), ext, direct, System.currentTimeMillis());
        // Falls back to the series cover when the episode's info has no image.
        String icon = artwork(info, "movie_image"); if (icon.isEmpty() && seriesInfo != null) icon = artwork(seriesInfo, "cover");
        // Names read "S2 · Title"; a missing title or episode_num uses the 1-based position in the
        // sorted season. ext defaults to mp4 only in the returned row, while the stored hint keeps
        // the empty value.
        normalized.put(new JSONObject().put("id", episode.optString("id")).put("name", "S" + season + " · " + episode.optString("title", "Episode " + (index + 1))).put("season", episode.optString("season", season)).put("episode", episode.optInt("episode_num", index + 1)).put("kind", "episode").put("ext", ext.isEmpty() ? "mp4" : ext).put("icon", icon).put("duration", info.optString("duration", "")).put("plot", info.optString("plot", "")).put("rating", providerRating(info, "")));
      }
    }
    return normalized;
  }
  JSONObject details(JSONObject item) throws Exception {
    if (portal != null) return new JSONObject(item.toString());
    if (m3u != null) return new JSONObject(item.toString());
    String kind = item.optString("kind"), id = item.optString("id");
    // The item is copied so the caller's object is left unchanged.
    JSONObject out = new JSONObject(item.toString());
    // Only vod and series items with numeric ids are enriched; all others come back as plain
    // copies.
    if (!id.matches("[0-9]{1,14}") || !Arrays.asList("vod", "series").contains(kind)) return out;
    Object v = request(kind.equals("vod") ? "get_vod_info" : "get_series_info", kind.equals("vod") ? "vod_id" : "series_id", id);
    // Season names use the same numeric-then-string order as normalizeEpisodes; an array-form
    // episodes field gives an empty list.
    if (item.optString("kind").equals("series") && v instanceof JSONObject) {
      JSONObject eps = ((JSONObject) v).optJSONObject("episodes");
      JSONArray seasons = new JSONArray();
      if (eps != null) {
        List<String> names = new ArrayList<>();
        for (Iterator<String> it = eps.keys(); it.hasNext();) names.add(it.next());
        Collections.sort(names, (a, b) -> { try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); } catch (Exception e) { return a.compareTo(b); } });
        for (String n : names) seasons.put(n);
      }
      out.put("seasons", seasons);
    }
    JSONObject info = v instanceof JSONObject ? ((JSONObject) v).optJSONObject("info") : null;
    if (kind.equals("vod") && v instanceof JSONObject) {
      JSONObject vod = (JSONObject) v, movie = vod.optJSONObject("movie_data");
      if (movie == null) movie = new JSONObject();
      // Extension and direct source are looked up in movie_data, then info, and the direct source
      // also at the top level; both are stored as playback hints.
      String ext = ProviderPlayback.extension(movie.optString("container_extension", ""));
      if (ext.isEmpty() && info != null) ext = ProviderPlayback.extension(info.optString("container_extension", ""));
      String direct = ProviderPlayback.direct(server, movie.optString("direct_source", ""));
      if (direct.isEmpty() && info != null) direct = ProviderPlayback.direct(server, info.optString("direct_source", ""));
      if (direct.isEmpty()) direct = ProviderPlayback.direct(server, vod.optString("direct_source", ""));
      playbackHints.put(server, "vod", id, ext, direct, System.currentTimeMillis());
      if (!ext.isEmpty()) out.put("ext", ext);
      String trailer = movie == null ? "" : youtubeId(movie.optString("youtube_trailer", ""));
      // A movie_data trailer is set only when the item has none, and a trailer in info below
      // overwrites it when present.
      if (!trailer.isEmpty() && !out.has("trailerYoutubeId")) out.put("trailerYoutubeId", trailer);
    }
    if (info != null) {
      String backdrop = providerImage(info.opt("backdrop_path") instanceof JSONArray ? info.getJSONArray("backdrop_path").optString(0) : info.optString("backdrop_path", info.optString("backdrop", "")));
      if (!backdrop.isEmpty()) out.put("backdrop", backdrop);
      String year = ReleaseYear.from(info); if (!year.isEmpty()) out.put("year", year);
      // The provider rating replaces the item's rating only when it is valid; otherwise the
      // existing value stays.
      out.put("rating", providerRating(info, out.optString("rating", "")));
      // Maps provider field names to output names, and later pairs win, so description overrides
      // plot and release_date overrides releaseDate when both are non-empty; values are cut to
      // 2000 characters.
      String[][] fields = {{"plot","plot"},{"description","plot"},{"genre","genre"},{"releaseDate","released"},{"releasedate","released"},{"release_date","released"},{"duration","duration"},{"cast","cast"},{"director","director"}};
      for (String[] f : fields) { String value = info.optString(f[0], ""); if (!value.isEmpty() && !value.equals("null")) out.put(f[1], value.substring(0, Math.min(value.length(), 2000))); }
      String icon = artwork(info, "movie_image"); if (!icon.isEmpty()) out.put("icon", icon);
      String trailer = youtubeId(info.optString("youtube_trailer", "")); if (!trailer.isEmpty()) out.put("trailerYoutubeId", trailer);
    }
    return out;
  }
  static String epgText(String raw) {
    if (raw == null) return "";
    // Decoded text is used only when it has no replacement characters and is not blank; invalid
    // Base64 or such text returns the raw string.
    try { String decoded = new String(Base64.getDecoder().decode(raw), StandardCharsets.UTF_8); return decoded.indexOf('\ufffd') < 0 && !decoded.trim().isEmpty() ? decoded : raw; }
    catch (Exception e) { return raw; }
  }
  JSONObject epg(String id) throws Exception {
    if (portal != null) return new JSONObject().put("items", new JSONArray());
    if (m3u != null) return new JSONObject().put("items", new JSONArray());
    if (!id.matches("[0-9]{1,14}")) throw new IOException("Invalid channel");
    Object v = request("get_short_epg", "stream_id", id);
    JSONArray source = v instanceof JSONObject ? ((JSONObject) v).optJSONArray("epg_listings") : null, items = new JSONArray();
    // At most 32 listings are read; timestamps above 100 000 000 000 are taken as milliseconds and
    // divided by 1000, and only entries ending after a positive start are kept, with titles cut to
    // 500 and descriptions to 4000 characters.
    if (source != null) for (int i = 0; i < Math.min(32, source.length()); i++) { JSONObject o = source.optJSONObject(i); if (o == null) continue; long s = o.optLong("start_timestamp", 0), e = o.optLong("stop_timestamp", o.optLong("end_timestamp", 0)); if (s > 100_000_000_000L) s /= 1000; if (e > 100_000_000_000L) e /= 1000; if (s > 0 && e > s) { String title = epgText(o.optString("title", "")), plot = epgText(o.optString("description", "")); items.put(new JSONObject().put("title", title.substring(0, Math.min(title.length(), 500))).put("description", plot.substring(0, Math.min(plot.length(), 4000))).put("start", s).put("end", e)); } }
    return new JSONObject().put("items", items);
  }
  /**
   * Depth-first search for an object whose id matches, through nested objects and arrays up to
   * depth 4, which reaches episodes in both the season-keyed and flat layouts.
   */
  private JSONObject findEpisode(Object node, String id, int depth) {
    if (depth > 4) return null;
    if (node instanceof JSONObject) {
      JSONObject object = (JSONObject) node; if (id.equals(object.optString("id"))) return object;
      for (Iterator<String> keys = object.keys(); keys.hasNext();) { Object child = object.opt(keys.next()); if (child instanceof JSONArray || child instanceof JSONObject) { JSONObject found = findEpisode(child, id, depth + 1); if (found != null) return found; } }
    } else if (node instanceof JSONArray) {
      JSONArray array = (JSONArray) node; for (int i = 0; i < array.length(); i++) { JSONObject found = findEpisode(array.opt(i), id, depth + 1); if (found != null) return found; }
    }
    return null;
  }
  /**
   * Builds the plain movie or series URL from the id and the hinted extension, ignoring any direct
   * source; portal and playlist sources and other kinds give "".
   */
  String originalStream(JSONObject item) throws Exception {
    if (portal != null || m3u != null) return "";
    String id = item.optString("id"), kind = item.optString("kind");
    if (!id.matches("[0-9]{1,14}") || !Arrays.asList("vod", "episode").contains(kind)) return "";
    String ext = playbackHints.extension(kind, id, item.optString("ext", "mp4"), System.currentTimeMillis());
    return server + "/" + (kind.equals("vod") ? "movie" : "series") + "/" + enc(user) + "/" + enc(password) + "/" + id + "." + ext;
  }
  String resolveStream(JSONObject item) throws Exception {
    if (portal != null) return portal.stream(item);
    if (m3u != null) return m3u.stream(item);
    String id = item.optString("id"), kind = item.optString("kind"), ext = item.optString("ext", "mp4");
    if (!id.matches("[0-9]{1,14}") || !Arrays.asList("live", "vod", "episode").contains(kind)) throw new IOException("اختر قناة أو فيلمًا أو حلقة.");
    // details is called only to refresh the VOD's playback hints; its result and errors are
    // ignored.
    if (kind.equals("vod")) { try { details(item); } catch (Exception ignored) {} }
    else if (kind.equals("episode")) {
      String series = item.optString("category", "");
      // The series id comes from category, as set by episodes; the lookup goes through the
      // five-minute info cache, and on failure the existing hints are used.
      if (series.matches("[0-9]{1,14}")) try {
        Object v = request("get_series_info", "series_id", series);
        JSONObject episode = v instanceof JSONObject ? findEpisode(((JSONObject) v).opt("episodes"), id, 0) : null;
        if (episode != null) {
          JSONObject info = episode.optJSONObject("info");
          String resolvedExt = ProviderPlayback.extension(episode.optString("container_extension", ""));
          if (resolvedExt.isEmpty() && info != null) resolvedExt = ProviderPlayback.extension(info.optString("container_extension", ""));
          String direct = ProviderPlayback.direct(server, episode.optString("direct_source", ""));
          if (direct.isEmpty() && info != null) direct = ProviderPlayback.direct(server, info.optString("direct_source", ""));
          playbackHints.put(server, kind, id, resolvedExt, direct, System.currentTimeMillis());
        }
      } catch (Exception ignored) {}
    }
    long now = System.currentTimeMillis();
    // A direct-source hint takes precedence over the built URL.
    String hinted = playbackHints.direct(kind, id, now);
    if (!hinted.isEmpty()) return hinted;
    ext = playbackHints.extension(kind, id, ext, now);
    // Live URLs use the account format, and movies and episodes use the hinted or item extension,
    // e.g. server/movie/user/pass/123.mkv.
    return server + "/" + (kind.equals("live") ? "live" : kind.equals("vod") ? "movie" : "series") + "/" + enc(user) + "/" + enc(password) + "/" + id + "." + (kind.equals("live") ? format : ext);
  }
  /**
   * Builds the URL from existing hints alone, making no network request, unlike resolveStream.
   */
  String stream(JSONObject item) throws Exception {
    if (portal != null) return portal.stream(item);
    if (m3u != null) return m3u.stream(item);
    String id = item.optString("id"), kind = item.optString("kind");
    if (!id.matches("[0-9]{1,14}") || !Arrays.asList("live", "vod", "episode").contains(kind)) throw new IOException("اختر قناة أو فيلمًا أو حلقة.");
    long now = System.currentTimeMillis();
    String direct = playbackHints.direct(kind, id, now);
    if (!direct.isEmpty()) return direct;
    String ext = playbackHints.extension(kind, id, item.optString("ext", "mp4"), now);
    return server + "/" + (kind.equals("live") ? "live" : kind.equals("vod") ? "movie" : "series") + "/" + enc(user) + "/" + enc(password) + "/" + id + "." + (kind.equals("live") ? format : ext);
  }
}
