package local.tvmorph.tv;

import java.io.IOException;

import org.json.JSONObject;

/** Turns the page's account form (name, server, port, username, password) into the config Xtream reads. */
final class XtreamCredentials {
  static JSONObject normalize(JSONObject raw) throws Exception {
    JSONObject c = new JSONObject(raw.toString());
    String server = raw.optString("server").trim(), port = raw.optString("port").trim();
    // An entered port replaces any port in the link; an empty one leaves the link as given.
    if (!port.isEmpty()) {
      if (!port.matches("[0-9]{1,5}") || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535) throw new IOException("رقم المنفذ غير صالح.");
      server = server.replaceFirst("^([A-Za-z][A-Za-z0-9+.-]*://(?:\\[[^\\]]*\\]|[^/:?#\\[]+))(?::[0-9]*)?", "$1:" + port);
    }
    c.remove("port");
    c.put("server", server).put("username", raw.optString("username").trim()).put("password", raw.optString("password").trim()).put("name", raw.optString("name").trim().isEmpty() ? "My TV" : raw.optString("name").trim());
    // Any format other than "ts" is stored as "m3u8", and only the classic profile is kept.
    c.put("format", "ts".equals(raw.optString("format").trim()) ? "ts" : "m3u8");
    if (!"classic".equals(raw.optString("providerHttpProfile"))) c.remove("providerHttpProfile");
    for (String kind : new String[]{"live", "vod", "series"}) c.put(kind, raw.optBoolean(kind, true));
    return c;
  }
}
