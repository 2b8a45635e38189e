package local.tvmorph.tv;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Container extensions and direct sources that listings and details reported, per kind and id. */
final class ProviderPlayback {
  // Hints older than 30 minutes are ignored, since direct sources may be signed links that expire.
  static final long MAX_AGE = 30 * 60_000L;
  private final Map<String, Object[]> hints = new LinkedHashMap<>();
  synchronized void put(String server, String kind, String id, String ext, String direct, long now) {
    String key = kind + ":" + id; ext = extension(ext); direct = direct(server, direct);
    // Re-putting moves the key to the end, so eviction drops the least recently seen one.
    hints.remove(key); if (ext.isEmpty() && direct.isEmpty()) return;
    // Capped at 4096 entries, dropping the earliest-inserted key first.
    hints.put(key, new Object[]{ext, direct, now}); while (hints.size() > 4096) hints.remove(hints.keySet().iterator().next());
  }
  synchronized void clear() { hints.clear(); }
  private synchronized String hint(String kind, String id, int field, long now) {
    Object[] h = hints.get(kind + ":" + id); return h == null || now - (Long) h[2] > MAX_AGE ? "" : (String) h[field];
  }
  String direct(String kind, String id, long now) { return hint(kind, id, 1, now); }
  String extension(String kind, String id, String fallback, long now) { String ext = hint(kind, id, 0, now); return ext.isEmpty() ? fallback : ext; }
  /** "MKV" and ".mkv" give "mkv"; anything but 1 to 8 letters or digits gives "". */
  static String extension(String raw) {
    String ext = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replaceFirst("^\\.", "");
    return ext.matches("[a-z0-9]{1,8}") ? ext : "";
  }
  /** A relative source resolves against the server; only http or https results with a host are kept. */
  static String direct(String server, String raw) {
    if (raw == null || raw.trim().isEmpty()) return "";
    try {
      URI u = new URI(server + "/").resolve(raw.trim().replace(" ", "%20"));
      return Arrays.asList("http", "https").contains(u.getScheme()) && u.getHost() != null ? u.toString() : "";
    } catch (Exception e) { return ""; }
  }
}
