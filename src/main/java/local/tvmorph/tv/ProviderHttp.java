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
final class ProviderHttp {
  interface Reader<T> { T read(InputStream in) throws Exception; }
  static Object json(String url, String userAgent, String accept) throws Exception { throw new UnsupportedOperationException(); }
  static <T> T catalog(String url, String userAgent, String accept, Reader<T> reader) throws Exception { throw new UnsupportedOperationException(); }
}
