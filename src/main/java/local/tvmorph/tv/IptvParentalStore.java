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
final class IptvParentalStore {
  static void sync(Context c, String encoded) {}
  static boolean restricted(Context c, JSONObject item) { return false; }
  static long deadline(Context c, JSONObject item) { return 0; }
}
