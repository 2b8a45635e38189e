package local.tvmorph.tv;

import android.content.Context;
import android.graphics.*;
import android.graphics.drawable.Drawable;

/** The fill behind the IPTV page until it draws: uiBg with a thin uiAccent bar along the top. */
final class LoadingBackground extends Drawable {
  private final Paint paint = new Paint();
  private final int bg, accent;
  private int alpha = 255;

  LoadingBackground(Context c) {
    bg = UiSettings.color(c, "uiBg", 0xff101418);
    accent = UiSettings.color(c, "uiAccent", 0xff3d7eff);
  }

  @Override public void draw(Canvas canvas) {
    Rect b = getBounds();
    paint.setColor(bg); paint.setAlpha(alpha); canvas.drawRect(b, paint);
    // The bar is 1/120 of the height, at least 2 px.
    paint.setColor(accent); paint.setAlpha(alpha); canvas.drawRect(b.left, b.top, b.right, b.top + Math.max(2, b.height() / 120), paint);
  }

  @Override public void setAlpha(int a) { alpha = a; invalidateSelf(); }
  @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
  @Override public int getOpacity() { return alpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT; }
}
