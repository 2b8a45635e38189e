package local.tvmorph.tv;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** GET requests to a provider. Extra headers come as name, value pairs. */
final class ProviderHttp {
  interface Reader<T> { T read(InputStream in) throws Exception; }
  static Object json(String url, String userAgent, String accept, String... headers) throws Exception {
    return catalog(url, userAgent, accept, in -> {
      // A JSON reply is held whole in memory, so it is capped at 16 MiB.
      String text = new String(bytes(in, 16 << 20), StandardCharsets.UTF_8).trim();
      Object v = null; try { v = new JSONTokener(text).nextValue(); } catch (Exception ignored) {}
      if (v instanceof JSONObject || v instanceof JSONArray) return v;
      throw new IOException("Provider reply is not JSON");
    }, headers);
  }
  static <T> T catalog(String url, String userAgent, String accept, Reader<T> reader, String... headers) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    try {
      c.setConnectTimeout(15000); c.setReadTimeout(30000);
      c.setRequestProperty("User-Agent", userAgent); c.setRequestProperty("Accept", accept);
      for (int i = 0; i + 1 < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
      // Xtream.auth maps 401, 403 and 404 by the "HTTP <code>" text of this message.
      int code = c.getResponseCode(); if (code != 200) throw new IOException("HTTP " + code);
      // A streamed catalog is cut off after 256 MiB.
      try (InputStream in = new FilterInputStream(c.getInputStream()) {
        long left = 256L << 20;
        @Override public int read() throws IOException { byte[] one = new byte[1]; return read(one, 0, 1) < 0 ? -1 : one[0] & 255; }
        @Override public int read(byte[] b, int o, int n) throws IOException { if (left <= 0) throw new IOException("Provider reply too large"); int r = super.read(b, o, (int) Math.min(n, left)); if (r > 0) left -= r; return r; }
      }) { return reader.read(in); }
    } finally { c.disconnect(); }
  }
  /** Reads the whole stream, failing once it passes max bytes. */
  static byte[] bytes(InputStream in, int max) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[16384];
    for (int n; (n = in.read(b)) != -1; ) { if (out.size() + n > max) throw new IOException("Provider reply too large"); out.write(b, 0, n); }
    return out.toByteArray();
  }
}
