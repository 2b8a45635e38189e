package local.tvmorph.tv;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the app's screens: which activity was resumed last and whether every activity has
 * stopped, which is when the app went to the background.
 */
final class AppVisibility {
  // Fixed for the life of the process and never -1, the value IptvActivity reads for "no session".
  private static final long SESSION = (long) (Math.random() * Long.MAX_VALUE);
  static volatile Application app;
  private static WeakReference<Activity> last = new WeakReference<>(null);
  private static int started;

  static void install(Application application) {
    // Registered once per application object.
    if (app == application) return;
    app = application; started = 0;
    application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      public void onActivityCreated(Activity a, Bundle b) {} public void onActivityPaused(Activity a) {} public void onActivitySaveInstanceState(Activity a, Bundle b) {} public void onActivityDestroyed(Activity a) {}
      // Dispatched from super.onResume, so IptvActivity's earlier resumedSame call still sees the
      // screen resumed before it.
      public void onActivityResumed(Activity a) { last = new WeakReference<>(a); }
      // The first start after every activity stopped is a return from the background; only an
      // IptvActivity that was resumed before comes back, a new one is a fresh start.
      public void onActivityStarted(Activity a) { if (started++ == 0 && a instanceof IptvActivity && ((IptvActivity) a).hasResumed) ((IptvActivity) a).returnFromBackground = true; }
      // Going to the background forgets the last screen, so the next resume is never "the same".
      public void onActivityStopped(Activity a) { started = Math.max(0, started - 1); if (started == 0) last = new WeakReference<>(null); }
    });
  }

  static long session() { return SESSION; }

  static boolean resumedSame(Activity activity) { return last.get() == activity; }
}
