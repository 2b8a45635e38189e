/*
 * Finds which app store the device has and opens it, either on a search or on its launch screen.
 * kind prefers Amazon on Amazon hardware, then an enabled Google Play Store, then any enabled
 * Amazon store package. open tries each enabled candidate package in turn until an intent starts,
 * and start reports a failed launch as false.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

final class StoreAccess {
    static final String[] AMAZON = {"com.amazon.venezia", "com.amazon.tv.appstore"};
    /**
     * Any lookup failure, such as a package that is not installed, counts as not installed; a
     * disabled app also returns false.
     */
    static boolean installed(Context context, String pkg) { try { return context.getPackageManager().getApplicationInfo(pkg,0).enabled; } catch(Exception e) { return false; } }
    static String kind(Context context) {
        PackageManager pm=context.getPackageManager();
        if("Amazon".equalsIgnoreCase(Build.MANUFACTURER)||pm.hasSystemFeature("amazon.hardware.fire_tv")) return "amazon";
        if(installed(context,"com.android.vending")) return "google";
        for(String pkg:AMAZON) if(installed(context,pkg)) return "amazon";
        return "none";
    }
    /**
     * When no store is found, this returns a local package id rather than null.
     */
    static String packageId(Context context) { if(kind(context).equals("google")) return "com.android.vending"; for(String pkg:AMAZON) if(installed(context,pkg)) return pkg; return kind(context).equals("amazon")?AMAZON[0]:"local.tvmorph.tv.store"; }
    static boolean start(Context context, Intent intent) {
        if(intent == null) return false;
        // Launches from an Activity go through ExternalLaunch; a RuntimeException such as
        // ActivityNotFoundException gives false.
        try { if(context instanceof Activity) ExternalLaunch.open((Activity)context,intent); else context.startActivity(intent); return true; }
        catch(RuntimeException e) { return false; }
    }
    static boolean open(Context context, String query) {
        String kind=kind(context); if(kind.equals("none")) return false;
        String[] candidates=kind.equals("amazon")?AMAZON:new String[]{"com.android.vending"};
        String target=query==null?"":query.trim();
        for(String pkg:candidates) {
            if(!installed(context,pkg)) continue;
            if(!target.isEmpty()) { Uri.Builder uri=Uri.parse(kind.equals("amazon")?"amzn://apps/android":"market://search").buildUpon().appendQueryParameter(kind.equals("amazon")?"s":"q",target); Intent search=new Intent(Intent.ACTION_VIEW,uri.build()).setPackage(pkg); if(start(context,search)) return true; }
            Intent leanback=context.getPackageManager().getLeanbackLaunchIntentForPackage(pkg), normal=context.getPackageManager().getLaunchIntentForPackage(pkg);
            if(start(context,leanback)||start(context,normal)) return true;
            // A bare amzn view intent is a last try, made only for Amazon with no query.
            if(target.isEmpty()&&kind.equals("amazon")&&start(context,new Intent(Intent.ACTION_VIEW,Uri.parse("amzn://apps/android")).setPackage(pkg))) return true;
        }
        return false;
    }
}
