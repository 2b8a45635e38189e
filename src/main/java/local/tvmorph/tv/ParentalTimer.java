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
final class ParentalTimer {
  static void enter(Context c, String section) {}
  static void leave(String section) {}
  static long remaining(Context c, String section) { return -1; }
}
