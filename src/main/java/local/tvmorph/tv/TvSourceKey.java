package local.tvmorph.tv;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

/** The remote's input/source key opens the TV's own input selector. */
final class TvSourceKey {
  static boolean handle(Activity activity, KeyEvent event) {
    if (event.getKeyCode() != KeyEvent.KEYCODE_TV_INPUT) return false;
    // Opens on the first press only; down, repeats and up are all consumed.
    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) ExternalLaunch.open(activity, new Intent(activity, InputActivity.class));
    return true;
  }
}
