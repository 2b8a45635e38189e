package local.tvmorph.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

/**
 * The TV build's start: runs the phone link server for as long as it lives and opens the IPTV
 * screen, which needs that server, on every launch.
 */
public final class TvActivity extends Activity {
  static volatile boolean serverRunning;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    AppVisibility.install(getApplication());
    // Created here, before the IPTV screen resumes, so the adhan sees which screen is in front.
    AdhanPlayback.get(this);
    View empty = new View(this);
    empty.setBackgroundColor(UiSettings.color(this, "uiBg", 0xff0b0f17));
    setContentView(empty);
    open(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); open(intent); }

  // IPTV opens only with the server running; otherwise it would forward straight back here.
  private void open(Intent launch) {
    serverRunning = PhoneLinkServer.start(this);
    if (!serverRunning) { Toast.makeText(this, UiSettings.text(this, "تعذّر تشغيل خادم ربط الموبايل.", "Could not start the phone link server."), Toast.LENGTH_LONG).show(); return; }
    startActivity(new Intent(this, IptvActivity.class)
        .putExtra("showSettings", launch.getBooleanExtra("showSettings", false))
        .putExtra("openContinue", launch.getBooleanExtra("openContinue", false)));
  }

  @Override protected void onDestroy() { serverRunning = false; PhoneLinkServer.stop(); super.onDestroy(); }
}
