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
final class LivePreview {
  interface Resolver { String resolve(JSONObject item) throws Exception; }
  LivePreview(Activity activity, FrameLayout root, WebView web, Resolver resolver) {}
  void request(String id) {}
  void stop() {}
  void active(boolean on) {}
  void close() {}
}
