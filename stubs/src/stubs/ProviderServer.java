package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for an IPTV provider, on 127.0.0.1: the Xtream player API (player_api.php), an M3U
 * playlist (get.php), a MAC-address portal (portal.php) and tiny stream bodies on
 * /live|movie|series/user/password/id.ext, all computed from the catalog file it is given.
 * Run: ProviderServer catalog.json [port]
 */
public final class ProviderServer {
  final JSONObject cat;
  final Map<String, String> tokens = new ConcurrentHashMap<>();
  ProviderServer(JSONObject cat) { this.cat = cat; }

  public static void main(String[] args) throws Exception { System.out.println("Port " + start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0).getAddress().getPort()); }
  /** Port 0 picks a free port; read it back from getAddress().getPort(). */
  public static HttpServer start(File catalog, int port) throws Exception {
    ProviderServer p = new ProviderServer(new JSONObject(new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8)));
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    s.createContext("/", ex -> { try { p.handle(ex); } catch (Exception e) { send(ex, 500, e); } finally { ex.close(); } });
    s.start(); return s;
  }

  static void send(HttpExchange ex, int code, Object body) {
    try { byte[] b = body.toString().getBytes(StandardCharsets.UTF_8); ex.sendResponseHeaders(code, b.length); ex.getResponseBody().write(b); } catch (Exception ignored) {}
  }
  static JSONObject o(Object... kv) throws Exception { JSONObject o = new JSONObject(); for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); return o; }
  static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
  static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }
  static String ext(String kind, JSONObject item) { return kind.equals("live") ? "ts" : item.optString("ext", "mp4"); }
  /** The kind's items; "episode" gives every series' episodes, each with its series and category. */
  List<JSONObject> items(String kind) throws Exception {
    List<JSONObject> out = new ArrayList<>(); JSONArray a = cat.getJSONArray(kind.equals("episode") ? "series" : kind);
    for (int i = 0; i < a.length(); i++) {
      JSONObject x = a.getJSONObject(i); if (!kind.equals("episode")) { out.add(x); continue; }
      for (int j = 0; j < x.getJSONArray("episodes").length(); j++) out.add(x.getJSONArray("episodes").getJSONObject(j).put("series", x.getString("id")).put("category", x.getString("category")));
    }
    return out;
  }
  JSONObject find(String kind, String id) throws Exception { for (JSONObject x : items(kind)) if (x.getString("id").equals(id)) return x; return null; }
  /** The account with this username and password, or (user null) the one holding this portal MAC. */
  JSONObject account(String user, String pass) throws Exception {
    for (JSONObject a : items("accounts")) if (user == null ? a.getJSONArray("macs").toString().toUpperCase().contains('"' + pass + '"') : a.getString("username").equals(user) && a.getString("password").equals(pass)) return a;
    return null;
  }
  JSONObject categories(String kind) throws Exception { return cat.getJSONObject("categories").getJSONObject(kind.equals("episode") ? "series" : kind); }
  JSONArray categories(String kind, String id, String name) throws Exception {
    JSONArray out = new JSONArray(); for (Iterator<String> k = categories(kind).keys(); k.hasNext();) { String c = k.next(); out.put(o(id, c, name, categories(kind).getString(c))); }
    return out;
  }
  String path(JSONObject a, String kind, JSONObject x) throws Exception {
    return (kind.equals("live") ? "/live/" : kind.equals("vod") ? "/movie/" : "/series/") + enc(a.getString("username")) + "/" + enc(a.getString("password")) + "/" + x.getString("id") + "." + ext(kind, x);
  }

  void handle(HttpExchange ex) throws Exception {
    String path = ex.getRequestURI().getPath(), host = "http://" + ex.getRequestHeaders().getFirst("Host"), raw = ex.getRequestURI().getRawQuery();
    // A missing parameter reads as "".
    Map<String, String> q = new HashMap<>() { @Override public String get(Object k) { return getOrDefault(k, ""); } };
    if (raw != null) for (String p : raw.split("&")) { int e = p.indexOf('='); if (e > 0) q.put(p.substring(0, e), URLDecoder.decode(p.substring(e + 1), "UTF-8")); }
    JSONObject a = account(q.get("username"), q.get("password"));
    if (path.equals("/player_api.php")) xtream(ex, q, a);
    else if (path.equals("/portal.php")) portal(ex, q, host);
    else if (a == null && path.equals("/get.php")) send(ex, 401, "Unauthorized");
    else if (path.equals("/get.php")) {
      // Every live channel, movie and episode, with the account's stream path.
      String out = "#EXTM3U\n";
      for (String kind : new String[]{"live", "vod", "episode"}) for (JSONObject x : items(kind))
        out += "#EXTINF:-1 tvg-id=\"" + kind + x.getString("id") + "\" tvg-logo=\"" + (x.has("logo") ? host + x.getString("logo") : "") + "\" group-title=\"" + categories(kind).optString(x.getString("category")) + "\","
          + (kind.equals("episode") ? find("series", x.getString("series")).getString("name") + String.format(" S%02d E%02d", x.getInt("season"), x.getInt("episode")) : x.getString("name")) + "\n" + host + path(a, kind, x) + "\n";
      send(ex, 200, out);
    } else {
      // Stream paths answer a few bytes for a known account, id and extension.
      Matcher m = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/([0-9]+)\\.([a-z0-9]+)").matcher(path);
      String kind = !m.matches() ? "" : m.group(1).equals("movie") ? "vod" : m.group(1).equals("series") ? "episode" : "live";
      JSONObject x = kind.isEmpty() || account(m.group(2), m.group(3)) == null ? null : find(kind, m.group(4));
      boolean ok = x != null && (m.group(5).equals(ext(kind, x)) || kind.equals("live") && m.group(5).equals("m3u8"));
      // Unlike a real provider, a matching stream path answers only the short text "stream <id>"
      // and no media, so tests can check a link's status but not playback.
      send(ex, ok ? 200 : 404, ok ? "stream " + m.group(4) : "Not found");
    }
  }

  void xtream(HttpExchange ex, Map<String, String> q, JSONObject a) throws Exception {
    String action = q.get("action"), kind = action.contains("live") ? "live" : action.contains("vod") ? "vod" : "series";
    // Like Xtream panels: the account call reports auth 0 for wrong credentials, other calls refuse with 401.
    if (action.isEmpty()) send(ex, 200, o("user_info", a == null ? o("auth", 0) : o("auth", 1, "status", a.optString("status", "Active"), "exp_date", a.optString("exp_date"), "active_cons", "0", "max_connections", a.optString("max_connections"))));
    else if (a == null) send(ex, 401, "Unauthorized");
    else if (action.endsWith("_categories")) send(ex, 200, categories(kind, "category_id", "category_name"));
    else if (action.matches("get_live_streams|get_vod_streams|get_series")) {
      JSONArray out = new JSONArray();
      for (JSONObject x : items(kind)) if (q.get("category_id").isEmpty() || x.getString("category").equals(q.get("category_id")))
        out.put(o(kind.equals("series") ? "series_id" : "stream_id", x.getInt("id"), "name", x.getString("name"), "category_id", x.getString("category"), "rating", x.optString("rating"), kind.equals("series") ? "cover" : "stream_icon", x.optString("logo"), "container_extension", kind.equals("vod") ? ext(kind, x) : ""));
      send(ex, 200, out);
    } else if (action.matches("get_vod_info|get_series_info")) {
      JSONObject x = find(kind, q.get(kind.equals("vod") ? "vod_id" : "series_id")), episodes = new JSONObject();
      if (x == null) { send(ex, 404, "Not found"); return; }
      JSONObject info = o("name", x.getString("name"), "cover", x.optString("logo"), "plot", x.optString("plot"), "genre", x.optString("genre"), "releasedate", x.optString("released"), "duration", x.optString("duration"), "rating", x.optString("rating"), "youtube_trailer", x.optString("trailer"));
      if (kind.equals("vod")) { send(ex, 200, o("info", info, "movie_data", o("stream_id", x.getInt("id"), "container_extension", ext(kind, x)))); return; }
      // Episodes are grouped by season number, as the API sends them.
      for (JSONObject e : items("episode")) if (e.getString("series").equals(x.getString("id"))) {
        if (!episodes.has(e.getString("season"))) episodes.put(e.getString("season"), new JSONArray());
        episodes.getJSONArray(e.getString("season")).put(o("id", e.getString("id"), "episode_num", e.getInt("episode"), "title", e.getString("title"), "season", e.getInt("season"), "container_extension", ext("episode", e)));
      }
      send(ex, 200, o("info", info, "episodes", episodes));
    } else if (action.equals("get_short_epg")) {
      JSONObject x = find("live", q.get("stream_id")); JSONArray epg = x == null ? null : x.optJSONArray("epg"), out = new JSONArray();
      for (int i = 0; epg != null && i < Math.min(q.get("limit").isEmpty() ? 4 : Integer.parseInt(q.get("limit")), epg.length()); i++) {
        JSONObject e = epg.getJSONObject(i); out.put(o("title", b64(e.getString("title")), "description", b64(e.optString("description")), "start_timestamp", e.getString("start"), "stop_timestamp", e.getString("end")));
      }
      send(ex, 200, o("epg_listings", out));
    } else send(ex, 404, "Unknown action");
  }

  /** handshake gives a token for a known MAC (else 403); other calls need it as Bearer with that MAC (else 401). */
  void portal(HttpExchange ex, Map<String, String> q, String host) throws Exception {
    String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")), mac = URLDecoder.decode(cookie.replaceFirst("^(.*; *)?mac=([^;]*).*$", "$2"), "UTF-8").toUpperCase(), action = q.get("action"), kind = q.get("type").equals("itv") ? "live" : q.get("type");
    JSONObject a = account(null, mac);
    if (a == null) send(ex, 403, "Unknown MAC");
    else if (action.equals("handshake")) { String t = UUID.randomUUID().toString(); tokens.put(t, mac); send(ex, 200, o("js", o("token", t))); }
    else if (!mac.equals(tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "")))) send(ex, 401, "Bad token");
    else if (action.equals("get_profile")) send(ex, 200, o("js", o("mac", mac, "expire_billing_date", a.optString("exp_date"))));
    else if (action.matches("get_genres|get_categories")) send(ex, 200, o("js", categories(kind, "id", "title")));
    else if (action.equals("get_ordered_list")) {
      // movie_id lists that series' episodes, else the kind's items in the category; pages hold 14 rows from p=1.
      boolean eps = !q.get("movie_id").isEmpty(); List<JSONObject> rows = new ArrayList<>(); JSONArray data = new JSONArray();
      for (JSONObject x : items(eps ? "episode" : kind)) if (eps ? x.getString("series").equals(q.get("movie_id")) : q.get("category").isEmpty() || x.getString("category").equals(q.get("category")))
        rows.add(o("id", x.getString("id"), "name", x.optString("title", x.optString("name")), "category_id", x.getString("category"), kind.equals("live") ? "logo" : "screenshot_uri", x.optString("logo"), "rating", x.optString("rating"), "season", x.optString("season"), "episode", x.optInt("episode"), "ext", ext(kind, x), "cmd", (eps ? "episode" : kind) + ":" + x.getString("id")));
      int p = q.get("p").isEmpty() ? 1 : Math.max(1, Integer.parseInt(q.get("p")));
      for (int i = (p - 1) * 14; i < Math.min(rows.size(), p * 14); i++) data.put(rows.get(i));
      send(ex, 200, o("js", o("total_items", rows.size(), "max_page_items", 14, "data", data)));
    } else if (action.equals("create_link")) {
      String[] cmd = q.get("cmd").split(":"); JSONObject x = cmd.length == 2 ? find(cmd[0], cmd[1]) : null;
      send(ex, x == null ? 404 : 200, x == null ? "Not found" : o("js", o("cmd", "ffmpeg " + host + path(a, cmd[0], x))));
    } else send(ex, 404, "Unknown action");
  }
}
