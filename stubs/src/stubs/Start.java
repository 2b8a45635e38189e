package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app as a user does, with Robolectric as the Android host. It starts the
 * provider and QR relay stand-ins on loopback, launches MainActivity (TvActivity with the argument
 * "tv", PhoneIptvActivity with "phone") through create, start and resume, and reads lines from
 * standard input:
 * <pre>
 *   METHOD ARGS...   a call of the page to IptvNative, e.g. request 7 connect {"type":"xtream",...}
 *   key NAME         a key pressed on the activity in front (KeyEvent name without KEYCODE_)
 *   back             the back button
 *   wait MS          time passing on the main looper
 *   tap TEXT         a tap on the view or dialog button showing TEXT
 *   type TEXT        text typed into the first text field of the dialog or screen in front
 *   pref KEY VALUE   a setting in "tvmorph-ui" (e.g. updateServer, qrRelay)
 *   pick [PATH]      the document picker's answer: that file, or cancelled without a path
 * </pre>
 * After each line it prints what reached the page (js:), toasts, dialogs and started activities,
 * and drives each started activity through its lifecycle as Android would. Robolectric's WebView
 * runs no page script and its MediaPlayer has no media engine: PageShadow and MediaShadow stand
 * in for those two.
 */
public final class Start {
  public static void main(String[] arguments) throws Exception {
    // A system property, since Robolectric loads the session in a class loader of its own.
    System.setProperty("start.args", String.join(" ", arguments));
    System.exit(JUnitCore.runClasses(Session.class).wasSuccessful() ? 0 : 1);
  }

  // The app's own classes follow Robolectric's clock, so "wait" moves their time too.
  @RunWith(RobolectricTestRunner.class) @Config(instrumentedPackages = "local.tvmorph.tv")
  public static final class Session {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int scripts, toasts, dialogs;
    private Activity pickerFrom;
    private Intent picker;

    @Test public void run() throws Exception {
      String[] args = System.getProperty("start.args", "").trim().isEmpty() ? new String[0] : System.getProperty("start.args").trim().split(" ");
      java.io.File catalog = new java.io.File(args.length > 1 ? args[1] : "stubs/catalog.json");
      System.out.println("provider: http://127.0.0.1:" + serve(8780, port -> ProviderServer.start(catalog, port)) + " (account demo / secret, portal MAC 00:1A:79:00:00:01)");
      Application app = RuntimeEnvironment.getApplication();
      // Robolectric's clock starts near 1970; the app's clock starts at today's time instead.
      android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
      String relay = "http://127.0.0.1:" + serve(8790, QrRelay::start);
      app.getSharedPreferences("tvmorph-ui", Context.MODE_PRIVATE).edit().putString("qrRelay", relay).commit();
      System.out.println("qr relay: " + relay);
      // The phone layout's launcher belongs to the phone build; the start opens it as that build would.
      String mode = args.length > 0 ? args[0] : "";
      String home = mode.equals("tv") ? "local.tvmorph.tv.TvActivity" : mode.equals("phone") ? "local.tvmorph.tv.PhoneIptvActivity" : "local.morph.iptv.MainActivity";
      open(new Intent().setClassName(app, home));
      settle();
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line; (line = in.readLine()) != null; ) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) continue;
        System.out.println("> " + line);
        try { act(line); } catch (Exception e) { System.out.println("error: " + (e.getCause() != null ? e.getCause() : e)); }
        settle();
      }
    }

    interface Server { com.sun.net.httpserver.HttpServer on(int port) throws Exception; }

    /** Starts a stand-in on its usual port, or on a free one when that is taken. */
    private static int serve(int usual, Server server) throws Exception {
      try { return server.on(usual).getAddress().getPort(); } catch (java.net.BindException taken) { return server.on(0).getAddress().getPort(); }
    }

    private Activity front() { return stack.isEmpty() ? null : stack.get(stack.size() - 1).get(); }

    private Dialog dialog() {
      Dialog d = ShadowDialog.getLatestDialog();
      return d != null && d.isShowing() ? d : null;
    }

    private void act(String line) throws Exception {
      String[] w = line.split(" ", 2);
      String rest = w.length > 1 ? w[1] : "";
      Activity front = front();
      switch (w[0]) {
        case "key": {
          int code = KeyEvent.keyCodeFromString("KEYCODE_" + rest.trim());
          for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent e = new KeyEvent(action, code);
            if (dialog() != null) dialog().dispatchKeyEvent(e); else front.dispatchKeyEvent(e);
          }
          return;
        }
        case "back": if (dialog() != null) dialog().onBackPressed(); else front.onBackPressed(); return;
        case "wait": shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Long.parseLong(rest.trim()))); return;
        case "pref": String[] kv = rest.split(" ", 2); front.getSharedPreferences("tvmorph-ui", Context.MODE_PRIVATE).edit().putString(kv[0], kv.length > 1 ? kv[1] : "").commit(); return;
        case "tap": {
          Dialog d = dialog();
          if (d instanceof AlertDialog) for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            TextView button = ((AlertDialog) d).getButton(b);
            if (button != null && button.getVisibility() == View.VISIBLE && rest.contentEquals(button.getText())) { button.performClick(); return; }
          }
          View v = find(d != null ? d.getWindow().getDecorView() : front.getWindow().getDecorView(), rest, false);
          if (v == null) throw new Exception("nothing shows " + rest);
          v.performClick();
          return;
        }
        case "pick": {
          if (picker == null) throw new Exception("no document picker is open");
          Intent data = null;
          if (!rest.trim().isEmpty()) {
            java.io.File file = new java.io.File(rest.trim());
            if (!file.isFile()) throw new Exception("no file " + file);
            android.net.Uri uri = android.net.Uri.parse("content://stubs.picker/document/" + android.net.Uri.encode(file.getName()));
            byte[] content = java.nio.file.Files.readAllBytes(file.toPath());
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(content));
            data = new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          }
          shadowOf(pickerFrom).receiveResult(picker, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
          picker = null;
          return;
        }
        case "type": {
          Dialog d = dialog();
          View v = find(d != null ? d.getWindow().getDecorView() : front.getWindow().getDecorView(), null, true);
          if (v == null) throw new Exception("no text field");
          ((EditText) v).setText(rest);
          return;
        }
      }
      // The page lives in the IPTV screen nearest the top, even while another screen covers it.
      Activity page = null;
      for (ActivityController<? extends Activity> c : stack) if (c.get() instanceof local.tvmorph.tv.IptvActivity) page = c.get();
      Object bridge = Host.bridge(page);
      for (Method m : bridge.getClass().getMethods()) {
        if (!m.getName().equals(w[0]) || m.getDeclaringClass() == Object.class) continue;
        // The last argument takes the rest of the line, so a JSON payload may hold spaces.
        String[] a = m.getParameterCount() == 0 ? new String[0] : rest.split(" ", m.getParameterCount());
        Object value = m.invoke(bridge, (Object[]) a);
        if (m.getReturnType() != void.class) System.out.println("returns: " + value);
        return;
      }
      throw new Exception("unknown command " + w[0]);
    }

    private static View find(View view, String text, boolean field) {
      if (view.getVisibility() != View.VISIBLE) return null;
      if (field ? view instanceof EditText : view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
      if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text, field);
        if (found != null) return found;
      }
      return null;
    }

    private void open(Intent intent) {
      Activity below = front();
      if (below != null) stack.get(stack.size() - 1).pause();
      ActivityController<? extends Activity> c;
      try { c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent); }
      catch (ClassNotFoundException e) {
        // The alias .PlayLauncher opens its target activity.
        c = Robolectric.buildActivity(local.tvmorph.tv.IptvActivity.class, intent);
      }
      stack.add(c);
      c.setup();
      if (below != null && !below.isFinishing()) stack.get(stack.size() - 2).stop();
      System.out.println("activity: " + c.get().getClass().getSimpleName() + " " + extras(intent));
    }

    private static String extras(Intent intent) {
      return intent.getExtras() == null ? "" : intent.getExtras().keySet().stream()
          .map(k -> k + "=" + intent.getExtras().get(k)).reduce((a, b) -> a + ", " + b).orElse("");
    }

    /** Lets work run until nothing new happens for 400 ms (15 s at most), then prints it. */
    private void settle() throws Exception {
      long quiet = System.currentTimeMillis(), end = quiet + 15_000;
      while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < 400) {
        shadowOf(Looper.getMainLooper()).idle();
        if (report()) quiet = System.currentTimeMillis();
        Thread.sleep(20);
      }
    }

    private boolean report() {
      boolean any = false;
      for (; scripts < PageShadow.scripts.size(); scripts++, any = true) System.out.println("js: " + PageShadow.scripts.get(scripts));
      if (toasts < ShadowToast.shownToastCount()) { toasts = ShadowToast.shownToastCount(); any = true; System.out.println("toast: " + ShadowToast.getTextOfLatestToast()); }
      List<Dialog> shown = ShadowDialog.getShownDialogs();
      for (; dialogs < shown.size(); dialogs++, any = true) System.out.println("dialog: " + text(shown.get(dialogs).getWindow().getDecorView()));
      List<Activity> starters = new ArrayList<>();
      for (ActivityController<? extends Activity> c : stack) starters.add(c.get());
      Intent next;
      for (Activity a : starters) while ((next = shadowOf(a).getNextStartedActivity()) != null) { any = true; started(a, next); }
      while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) { any = true; started(null, next); }
      for (int i = stack.size() - 1; i >= 0; i--) if (stack.get(i).get().isFinishing()) {
        ActivityController<? extends Activity> c = stack.remove(i);
        boolean top = i == stack.size();
        System.out.println("finished: " + c.get().getClass().getSimpleName());
        // As Android does: the top pauses, the screen below comes back, then the top stops.
        if (top) c.pause();
        if (top && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
        c.stop().destroy();
        any = true;
      }
      return any;
    }

    private void started(Activity from, Intent intent) {
      boolean ours = intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
      if (ours) open(intent); else System.out.println("outside app: " + intent + " " + extras(intent));
      // The document picker waits for a pick line.
      if (from != null && Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) { picker = intent; pickerFrom = from; }
    }

    private static String text(View view) {
      if (view instanceof TextView) return ((TextView) view).getText().toString();
      StringBuilder out = new StringBuilder();
      if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        String part = text(((ViewGroup) view).getChildAt(i));
        if (!part.isEmpty()) out.append(out.length() > 0 ? " | " : "").append(part);
      }
      return out.toString();
    }
  }
}
