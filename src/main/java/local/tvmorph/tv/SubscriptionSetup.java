/*
 * Finds the device's first site-local IPv4 address and shows it in a dialog as a link to the phone
 * link server, plus a QR code of that link when one can be drawn. show() calls address() and then
 * qr() with a 480-pixel size. It falls back to a text-only message when there is no LAN address,
 * or when the QR code fails.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** Shows the phone link server's LAN address as a QR code, for the phone's browser. */
final class SubscriptionSetup {
  // The first site-local IPv4 address (10/8, 172.16/12, 192.168/16), or null with no LAN.
  static String address() {
    // Interfaces and addresses are scanned in the order the system lists them, and the first match
    // wins; any error ends the scan with null.
    try {
      for (NetworkInterface card : Collections.list(NetworkInterface.getNetworkInterfaces()))
        for (InetAddress ip : Collections.list(card.getInetAddresses()))
          if (ip instanceof Inet4Address && ip.isSiteLocalAddress()) return "http://" + ip.getHostAddress() + ":" + PhoneLinkServer.PORT + "/";
    } catch (Exception ignored) { }
    return null;
  }

  static Bitmap qr(String text, int size) throws Exception {
    BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    int[] pixels = new int[size * size];
    // The matrix is read as column x, row y, so pixels are stored row by row; set modules are
    // black and all others white.
    for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
  }

  static void show(Activity activity) {
    String address = address();
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(32, 32, 32, 32);
    box.setBackgroundColor(UiSettings.color(activity, "uiSurface", 0xff1b2230));
    TextView text = new TextView(activity);
    text.setTextColor(UiSettings.color(activity, "uiText", 0xffffffff));
    text.setTextSize(18 * UiSettings.fontScale(activity));
    // Without an address the dialog carries only this message and no image.
    text.setText(address == null
        ? UiSettings.text(activity, "التلفزيون غير متصل بشبكة محلية. وصّله بالواي فاي أو الإيثرنت وجرّب تاني.", "The TV has no local network address. Connect it to Wi-Fi or Ethernet and try again.")
        : UiSettings.text(activity, "امسح الرمز بالموبايل على نفس الشبكة أو افتح ", "Scan the code with a phone on the same network, or open ") + address);
    // If QR encoding throws, the image is left out and the text still shows the address.
    if (address != null) try {
      ImageView image = new ImageView(activity);
      image.setImageBitmap(qr(address, 480));
      box.addView(image);
    } catch (Exception ignored) { }
    box.addView(text);
    // The Close button has no handler, so it only dismisses the dialog.
    new AlertDialog.Builder(activity).setTitle(UiSettings.text(activity, "ربط الاشتراك من الموبايل", "Add a subscription from your phone"))
        .setView(box).setPositiveButton(UiSettings.text(activity, "إغلاق", "Close"), null).show();
  }
}
