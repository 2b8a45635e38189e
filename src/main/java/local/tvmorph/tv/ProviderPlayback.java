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
final class ProviderPlayback {
  void put(String server, String kind, String id, String ext, String direct, long now) {}
  void clear() {}
  String direct(String kind, String id, long now) { return ""; }
  String extension(String kind, String id, String fallback, long now) { return fallback; }
  static String extension(String raw) { return ""; }
  static String direct(String server, String raw) { return ""; }
}
