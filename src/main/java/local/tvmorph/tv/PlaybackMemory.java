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
final class PlaybackMemory {
  static void clear(Context c) {}
  static String key(String account, String kind, String id) { return account + kind + id; }
  static String account(Context c, String profileId) { return profileId; }
  static void put(Context c, String key, long position, long duration) {}
}
