package local.tvmorph.tv;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.webkit.WebView;
import java.io.InputStream;
import org.json.*;

/** Compile skeleton: replaced by its issue's implementation. */
final class PortalSource {
  final JSONObject config;
  PortalSource(JSONObject raw) throws Exception { config = raw; }
  void clear() {}
  JSONObject auth() throws Exception { return new JSONObject(); }
  JSONArray categories(String kind) throws Exception { return new JSONArray(); }
  JSONObject listPage(String kind, String category, int page) throws Exception { return new JSONObject().put("rows", new JSONArray()); }
  JSONArray list(String kind, String category) throws Exception { return new JSONArray(); }
  JSONArray episodes(String seriesId) throws Exception { return new JSONArray(); }
  String stream(JSONObject item) throws Exception { return ""; }
}
