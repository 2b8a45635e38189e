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
final class PlaybackHistory {
  static void remember(Context c, String profileId, JSONObject item) throws Exception {}
}
