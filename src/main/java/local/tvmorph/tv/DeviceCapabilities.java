package local.tvmorph.tv;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;

/** What the page learns about this device: system, maker, TV and touch support, and its store. */
final class DeviceCapabilities {
  static JSONObject info(Context c) throws Exception {
    PackageManager pm = c.getPackageManager();
    return new JSONObject().put("sdk", Build.VERSION.SDK_INT).put("maker", Build.MANUFACTURER).put("model", Build.MODEL)
      .put("tv", pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)).put("touch", pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
      .put("store", StoreAccess.kind(c)).put("storePackage", StoreAccess.packageId(c));
  }
}
