package local.tvmorph.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Opens the device's TV input source selector, best-ranked first, and closes itself. */
public final class InputActivity extends Activity {
  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    List<ActivityInfo> found = new ArrayList<>();
    for (PackageInfo p : getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES))
      if (p.activities != null) for (ActivityInfo a : p.activities) if (SourceSelectorPolicy.matches(a.name)) found.add(a);
    found.sort((x, y) -> SourceSelectorPolicy.rank(y.name) - SourceSelectorPolicy.rank(x.name));
    boolean opened = false;
    // A candidate that cannot be launched (missing or not exported) gives way to the next one.
    for (int i = 0; i < found.size() && !opened; i++)
      try { ExternalLaunch.open(this, new Intent().setClassName(found.get(i).packageName, found.get(i).name)); opened = true; } catch (RuntimeException ignored) {}
    if (!opened) Toast.makeText(getApplicationContext(), UiSettings.text(this, "لم يتم العثور على قائمة مصادر الإدخال في هذا الجهاز.", "No TV input selector was found on this device."), Toast.LENGTH_LONG).show();
    finish();
  }
}
