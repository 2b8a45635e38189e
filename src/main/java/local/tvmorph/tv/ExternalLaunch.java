package local.tvmorph.tv;

import android.app.Activity;
import android.content.Intent;

/** Opens another app's screen; throws like startActivity so callers can try the next intent. */
final class ExternalLaunch {
  static void open(Activity activity, Intent intent) {
    // Launched for a result, so IptvActivity's return counts as coming back from this screen
    // (externalResultPending), not from the background.
    if (activity instanceof IptvActivity) activity.startActivityForResult(intent, 9679);
    else activity.startActivity(intent);
  }
}
