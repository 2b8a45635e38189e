package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

/** Opens a section only when it has time left and, when locked, after the parent PIN. */
final class AppLocks {
  static void guard(Activity activity, String section, Runnable action) {
    if (ParentalTimer.remaining(activity, section) == 0) { toast(activity, "انتهى الوقت المسموح لهذا القسم اليوم.", "No time is left for this section today."); return; }
    if (!IptvParentalStore.locked(activity, section)) { action.run(); return; }
    EditText pin = new EditText(activity);
    pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    pin.setTextSize(20 * UiSettings.fontScale(activity));
    new AlertDialog.Builder(activity).setTitle(UiSettings.text(activity, "أدخل رقم الأهل", "Enter the parent PIN")).setView(pin)
      .setPositiveButton(UiSettings.text(activity, "فتح", "Open"), (d, w) -> {
        // The PIN is read again so rules synced while the dialog was open apply.
        if (pin.getText().toString().equals(IptvParentalStore.pin(activity))) action.run();
        else toast(activity, "رقم الأهل غير صحيح.", "Wrong parent PIN.");
      })
      .setNegativeButton(UiSettings.text(activity, "إلغاء", "Cancel"), null).show();
  }
  private static void toast(Activity a, String ar, String en) { Toast.makeText(a, UiSettings.text(a, ar, en), Toast.LENGTH_LONG).show(); }
}
