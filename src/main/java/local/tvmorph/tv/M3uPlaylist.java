/*
 * Loads an M3U playlist from an http(s) server or an imported file, parses it into catalog rows,
 * and answers account, category, list and stream queries from that cache. rows() loads lazily
 * under the object's lock, and parse fills the id-to-URL map in the same pass; clear() drops both
 * so the next query loads again. Each row's kind (live, vod or series) comes from its URL path and
 * extension. The constructor normalizes the config through XtreamCredentials and refuses one that
 * has neither a playlist file nor an http(s) server.
 */
package local.tvmorph.tv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** An M3U account: the playlist at the server URL, or a file the app imported (playlistFile). */
final class M3uPlaylist {
  // A playlist is read whole into memory, so it is capped at 16 MiB.
  static final int MAX_BYTES = 16 << 20;
  /**
   * Captures key="value" attributes of an #EXTINF line; a value cannot contain a double quote.
   */
  static final Pattern ATTR = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");
  final JSONObject config;
  private List<JSONObject> rows; private final Map<String, String> urls = new HashMap<>();
  M3uPlaylist(JSONObject raw) throws Exception {
    config = XtreamCredentials.normalize(raw).put("type", "m3u");
    String file = config.optString("playlistFile");
    // An imported playlist may have no URL, but Xtream still reads server.
    if (!file.isEmpty() && config.optString("server").isEmpty()) config.put("server", "file:" + new File(file).getName());
    // Without an imported file, the server itself must be the playlist's http(s) URL.
    if (file.isEmpty() && !isHttp(config.optString("server"))) throw new IOException("اكتب رابط قائمة M3U كاملًا مع http أو https.");
  }
  static boolean isHttp(String url) {
    // Needs the scheme to be http or https and a host; a string that does not parse as a URI gives
    // false.
    try { URI u = new URI(url); return Arrays.asList("http", "https").contains(u.getScheme()) && u.getHost() != null; } catch (Exception e) { return false; }
  }
  synchronized void clear() { rows = null; urls.clear(); }
  /**
   * Cached until clear(); a server playlist goes through ProviderHttp.catalog and a file is read
   * directly, both capped at MAX_BYTES.
   */
  private synchronized List<JSONObject> rows() throws Exception {
    if (rows != null) return rows;
    String file = config.optString("playlistFile"); byte[] data;
    if (file.isEmpty()) data = ProviderHttp.catalog(config.getString("server"), "MorphTV/1.0", "*/*", in -> ProviderHttp.bytes(in, MAX_BYTES));
    else {
      // The size is checked before opening, so an oversized file fails without being read.
      if (new File(file).length() > MAX_BYTES) throw new IOException("ملف M3U أكبر من الحد المسموح (16 ميجابايت).");
      try (InputStream in = new FileInputStream(file)) { data = ProviderHttp.bytes(in, MAX_BYTES); }
    }
    List<JSONObject> parsed = parse(new String(data, StandardCharsets.UTF_8), urls);
    rows = parsed; return parsed;
  }
  /** Entries pair an #EXTINF line with the next URL line; entries whose URL is not absolute http(s) are skipped. */
  static List<JSONObject> parse(String text, Map<String, String> urls) throws Exception {
    // Drops a byte-order mark and splits on any line ending; an empty text gives one empty line
    // and fails the header check.
    String[] lines = text.replace("\ufeff", "").trim().split("\r?\n|\r");
    if (!lines[0].startsWith("#EXTM3U")) throw new IOException("الملف ليس قائمة M3U (يجب أن يبدأ بـ #EXTM3U).");
    List<JSONObject> out = new ArrayList<>(); String info = null;
    for (String raw : lines) {
      String line = raw.trim();
      // Comment lines between #EXTINF and its URL keep info, but any other line clears it at the
      // end of the loop, so a URL with no #EXTINF of its own is skipped.
      if (line.startsWith("#EXTINF")) { info = line; continue; }
      if (line.isEmpty() || line.startsWith("#")) continue;
      if (info != null && isHttp(line)) {
        // Attribute names are lowercased, so TVG-LOGO and tvg-logo read alike.
        Map<String, String> attrs = new HashMap<>(); Matcher m = ATTR.matcher(info); while (m.find()) attrs.put(m.group(1).toLowerCase(), m.group(2).trim());
        // The title follows the first comma outside quoted attribute values.
        int comma = -1; boolean quoted = false;
        // For #EXTINF:-1 group-title="News, Sport",BBC One the comma inside the quotes is passed
        // over and the title is BBC One.
        for (int i = 0; i < info.length() && comma < 0; i++) { char ch = info.charAt(i); if (ch == '"') quoted = !quoted; else if (ch == ',' && !quoted) comma = i; }
        String title = comma < 0 ? "" : info.substring(comma + 1).trim(), path = URI.create(line).getPath() == null ? "" : URI.create(line).getPath();
        String ext = ProviderPlayback.extension(path.contains(".") ? path.substring(path.lastIndexOf('.') + 1) : "");
        // Xtream-style paths decide the kind first, then a movie container extension means vod.
        String kind = path.contains("/series/") ? "series" : path.contains("/movie/") || ext.matches("mp4|mkv|avi|mov|m4v|webm|wmv") ? "vod" : "live";
        // The id is derived from the URL, so it stays the same across reloads of the playlist.
        String id = Long.toString(Math.floorMod(UUID.nameUUIDFromBytes(line.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits(), 100_000_000_000_000L));
        String group = attrs.containsKey("group-title") && !attrs.get("group-title").isEmpty() ? attrs.get("group-title") : "Other";
        // A missing title falls back to tvg-name, then Untitled; a logo that is not http(s)
        // becomes empty; a missing extension becomes m3u8 for live and mp4 otherwise.
        JSONObject row = new JSONObject().put("id", id).put("name", title.isEmpty() ? attrs.getOrDefault("tvg-name", "Untitled") : title).put("icon", isHttp(attrs.getOrDefault("tvg-logo", "")) ? attrs.get("tvg-logo") : "").put("category", group).put("added", 0).put("kind", kind).put("rating", "").put("backdrop", "").put("ext", ext.isEmpty() ? kind.equals("live") ? "m3u8" : "mp4" : ext).put("epgId", attrs.getOrDefault("tvg-id", ""));
        // The same URL listed twice gets the same id, so both rows map to one urls entry.
        out.add(row.put("year", ReleaseYear.from(row))); urls.put(id, line);
      }
      info = null;
    }
    if (out.isEmpty()) throw new IOException("القائمة لا تحوي روابط HTTP/HTTPS كاملة صالحة.");
    return out;
  }
  /**
   * Loading the playlist here means a broken playlist fails the connection; a kind is offered only
   * if the config does not turn it off and at least one row has it.
   */
  JSONObject auth() throws Exception {
    List<JSONObject> all = rows(); Set<String> kinds = new LinkedHashSet<>(); for (JSONObject r : all) kinds.add(r.getString("kind"));
    JSONObject out = new JSONObject().put("connected", true).put("name", config.optString("name", "My TV")).put("expires", "").put("status", "Active").put("activeConnections", "").put("maxConnections", "");
    for (String kind : new String[]{"live", "vod", "series"}) out.put(kind, config.optBoolean(kind, true) && kinds.contains(kind));
    return out;
  }
  /** Categories are the group titles of the kind, in playlist order. */
  JSONArray categories(String kind) throws Exception {
    // Categories appear in the order their groups are first met.
    Set<String> groups = new LinkedHashSet<>(); for (JSONObject r : rows()) if (r.getString("kind").equals(kind)) groups.add(r.getString("category"));
    JSONArray out = new JSONArray(); for (String g : groups) out.put(new JSONObject().put("category_id", g).put("category_name", g).put("parent_id", 0));
    return out;
  }
  /** An empty category lists the whole kind. */
  JSONArray list(String kind, String category) throws Exception {
    JSONArray out = new JSONArray();
    // Each row is copied through its text, so callers cannot change the cached rows.
    for (JSONObject r : rows()) if (r.getString("kind").equals(kind) && (category.isEmpty() || r.getString("category").equals(category))) out.put(new JSONObject(r.toString()));
    return out;
  }
  String stream(JSONObject item) throws Exception {
    // rows() runs first so urls is filled; the lookup holds the lock because clear() may empty the
    // map at the same time.
    rows(); String url; synchronized (this) { url = urls.get(item.optString("id")); }
    if (url == null) throw new IOException("هذا العنصر غير موجود في قائمة M3U.");
    return url;
  }
}
