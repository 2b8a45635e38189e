/*
 * Builds and shows a modal dialog without a title that announces the named prayer, using colors,
 * font scale and Arabic or English text from UiSettings. Its button cancels the dialog, and the
 * cancel listener turns that into the single onClose call. The caller gets the dialog back.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The dialog shown while the adhan plays. */
final class AdhanScreen {
  /** The button and back both cancel the dialog, which runs onClose once. */
  static Dialog show(Activity activity, String name, Runnable onClose) {
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Text sizes are multiplied by this scale, so a scale of 1.5 turns the 26 sp title into 39 sp.
    float scale = UiSettings.fontScale(activity);
    int fg = UiSettings.color(activity, "uiText", 0xFFFFFFFF);
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(56, 40, 56, 40);
    root.setBackgroundColor(UiSettings.color(activity, "uiSurface", 0xFF1B2838));
    TextView title = new TextView(activity); title.setText(UiSettings.text(activity, "حان موعد أذان " + name, "Time for " + name + " prayer"));
    title.setTextSize(26 * scale); title.setTextColor(fg); title.setGravity(Gravity.CENTER); title.setPadding(0, 0, 0, 32);
    Button close = new Button(activity); close.setText(UiSettings.text(activity, "إيقاف الأذان", "Stop adhan")); close.setTextSize(18 * scale); close.setTextColor(fg);
    // It calls cancel rather than dismiss so that the cancel listener set below, and with it
    // onClose, runs for the button too.
    close.setBackgroundColor(UiSettings.color(activity, "uiAccent", 0xFF2D7FF9)); close.setOnClickListener(v -> dialog.cancel());
    root.addView(title); root.addView(close);
    dialog.setContentView(root);
    // A touch outside the dialog does not close it, so only the button or back stops the adhan.
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnCancelListener(d -> onClose.run());
    dialog.show();
    // Focus is requested after show so that the remote's Enter press lands on the button at once.
    close.requestFocus();
    return dialog;
  }
}
