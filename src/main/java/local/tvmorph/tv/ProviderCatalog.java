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
final class ProviderCatalog {
  interface Mapper { JSONObject map(JSONObject row) throws JSONException; }
  static final class Result { JSONArray rows = new JSONArray(); int total; boolean complete; }
  static Result read(InputStream in, int maxRows, Mapper mapper) throws Exception { return new Result(); }
}
