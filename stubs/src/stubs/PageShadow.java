package stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's JavaScript engine, which Robolectric does not have. It runs no page
 * script: it records every script the app evaluates, and answers a script's callback with what
 * {@link #page} returns for it ("null" unless a test or the start sets an answer).
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
  public static final List<String> scripts = new CopyOnWriteArrayList<>();
  public static volatile Function<String, String> page = script -> "null";

  @Implementation @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    scripts.add(script);
    // As on a device, the result reaches the callback later, on the UI thread.
    if (callback != null) {
      String value = page.apply(script);
      new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
    }
  }

  @Resetter public static void reset() { scripts.clear(); page = script -> "null"; ShadowWebView.reset(); }
}
