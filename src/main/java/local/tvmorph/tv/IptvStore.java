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
final class IptvStore {
  static IptvStore get(Context context) { return new IptvStore(); }
  Object importPlaylistText(String text, String name) throws Exception { return null; }
  Object accounts() throws Exception { return null; }
  Object removeAccount(String accountId) throws Exception { return null; }
  Object removePlaylistFile(String accountId) throws Exception { return null; }
  Object accountInfo(JSONObject data) throws Exception { return null; }
  Object history() throws Exception { return null; }
  Object epg(String id) throws Exception { return null; }
  Object connect(JSONObject data) throws Exception { return null; }
  JSONObject summary() throws Exception { return new JSONObject(); }
  Object categories(String kind) throws Exception { return null; }
  Object list(JSONObject data) throws Exception { return null; }
  void refresh() {}
  Object progress(JSONArray items) throws Exception { return null; }
  Object details(JSONObject data) throws Exception { return null; }
  String playback(JSONObject item) throws Exception { return ""; }
  String originalStream(JSONObject item) throws Exception { return ""; }
  Object importPlaylist(Uri uri, String name) throws Exception { return null; }
}
