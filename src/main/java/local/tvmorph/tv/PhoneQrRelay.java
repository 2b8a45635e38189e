package local.tvmorph.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * The standalone app's phone hand-over through the QR relay whose address is the "qrRelay"
 * setting: {} creates a link and its QR image, {id} polls for the subscription sent through it.
 */
final class PhoneQrRelay {
  static JSONObject request(JSONObject data) throws Exception {
    Context c = AppVisibility.app;
    String relay = UiSettings.prefs(c).getString("qrRelay", "").replaceAll("/+$", "");
    if (relay.isEmpty()) throw new IOException(UiSettings.text(c, "خادم ربط الـQR غير مضبوط.", "The QR relay is not set up."));
    String id = data.optString("id");
    if (!id.isEmpty()) {
      JSONObject sent = call(c, relay + "/links/" + URLEncoder.encode(id, "UTF-8"), false);
      // The relay hands an account over once, so it is passed on at once for the page to connect.
      return sent.has("account") ? new JSONObject().put("id", id).put("account", sent.getJSONObject("account"))
          : new JSONObject().put("id", id).put("waiting", true);
    }
    JSONObject link = call(c, relay + "/links", true);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    SubscriptionSetup.qr(link.getString("link"), 360).compress(Bitmap.CompressFormat.PNG, 100, png);
    return new JSONObject().put("id", link.getString("id")).put("link", link.getString("link"))
        .put("qr", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
  }

  private static JSONObject call(Context c, String url, boolean post) throws Exception {
    HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
    try {
      http.setConnectTimeout(5000); http.setReadTimeout(10000);
      if (post) { http.setDoOutput(true); http.setRequestProperty("Content-Type", "application/json"); try (OutputStream out = http.getOutputStream()) { out.write("{}".getBytes("UTF-8")); } }
      if (http.getResponseCode() != 200) throw new IOException(UiSettings.text(c, "رابط الـQR انتهى أو الخادم رفض الطلب.", "The QR link expired or the relay refused it."));
      try (InputStream in = http.getInputStream()) { return new JSONObject(new String(ProviderHttp.bytes(in, 65536), "UTF-8")); }
    } finally { http.disconnect(); }
  }
}
