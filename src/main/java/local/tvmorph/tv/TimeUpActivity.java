/*
 * Shows a full-screen notice that a section's daily time has run out. A Close button finishes the
 * activity. The section name is chosen from the suffix of the intent's "section" extra, and the
 * texts follow the UI language and colours from UiSettings.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Says that the section named by the "section" extra has used its time for today. */
public final class TimeUpActivity extends Activity {
  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    float scale = UiSettings.fontScale(this);
    int fg = UiSettings.color(this, "uiText", 0xFFFFFFFF);
    // String.valueOf turns a missing extra into "null", which matches neither suffix below, so the
    // notice then says Watching.
    String section = String.valueOf(getIntent().getStringExtra("section"));
    // Only the ".radio" and ".kids" suffixes are told apart; any other section counts as Watching.
    String name = section.endsWith(".radio") ? UiSettings.text(this, "الراديو", "Radio") : section.endsWith(".kids") ? UiSettings.text(this, "الأطفال", "Kids") : UiSettings.text(this, "المشاهدة", "Watching");
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(48, 48, 48, 48);
    root.setBackgroundColor(UiSettings.color(this, "uiBg", 0xFF101820));
    TextView title = new TextView(this); title.setText(UiSettings.text(this, "انتهى الوقت", "Time is up")); title.setTextSize(30 * scale); title.setTextColor(fg); title.setGravity(Gravity.CENTER);
    TextView body = new TextView(this); body.setText(UiSettings.text(this, "انتهى وقت " + name + " المسموح لهذا اليوم.", name + " has used its time for today.")); body.setTextSize(18 * scale); body.setTextColor(fg); body.setGravity(Gravity.CENTER); body.setPadding(0, 24, 0, 32);
    Button close = new Button(this); close.setText(UiSettings.text(this, "إغلاق", "Close")); close.setTextSize(18 * scale); close.setTextColor(fg);
    close.setBackgroundColor(UiSettings.color(this, "uiAccent", 0xFF2D7FF9)); close.setOnClickListener(v -> finish());
    root.addView(title); root.addView(body); root.addView(close);
    setContentView(root);
    // Focusing Close lets a remote's OK button dismiss the notice at once.
    close.requestFocus();
  }
}
