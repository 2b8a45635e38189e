package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives the app as the page and the device would, for the start and the tests: calls the page's
 * bridge IptvNative by method name, and lets the main looper run until an answer reaches the page.
 */
public final class Host {
  private static final AtomicInteger calls = new AtomicInteger();

  public static WebView web(View view) {
    if (view instanceof WebView) return (WebView) view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      WebView found = web(((ViewGroup) view).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  public static Object bridge(Activity activity) {
    return shadowOf(web(activity.getWindow().getDecorView())).getJavascriptInterface("IptvNative");
  }

  /** Calls a bridge method whose parameters are all strings (or none), as the page does. */
  public static Object call(Activity activity, String method, String... args) throws Exception {
    Object bridge = bridge(activity);
    for (Method m : bridge.getClass().getMethods())
      if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(bridge, (Object[]) args);
    throw new NoSuchMethodException(method);
  }

  /** request(callId, action, payload); returns "ok,value" as the page receives it. */
  public static String request(Activity activity, String action, String payload) throws Exception {
    String id = "c" + calls.incrementAndGet(), mark = "window.iptvResult(\"" + id + "\",";
    call(activity, "request", id, action, payload);
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      shadowOf(Looper.getMainLooper()).idle();
      for (String script : PageShadow.scripts)
        if (script.startsWith(mark)) return script.substring(mark.length(), script.length() - 2);
    }
    throw new AssertionError("no answer to " + action);
  }
}
