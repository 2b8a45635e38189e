package stubs;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the media engine behind MediaPlayer, which Robolectric does not have. A source
 * that a test gave media info keeps it. Otherwise an http(s) source is opened for real: a 2xx
 * answer plays (one hour long), while an error status or a refused connection fails preparation
 * with MEDIA_ERROR_IO, as a device does. Hosts that cannot be resolved here (this machine has no
 * outside network) and local files or assets play.
 */
@Implements(MediaPlayer.class)
public class MediaShadow extends ShadowMediaPlayer {
  private static final Set<DataSource> checked = ConcurrentHashMap.newKeySet();

  @Resetter public static void forget() { checked.clear(); resetStaticState(); }

  @Override public void doSetDataSource(DataSource source) {
    boolean plays = true;
    // A source checked here before is checked again, so a reconnect sees the server as it is now.
    if (getMediaInfo(source) == null || checked.contains(source)) {
      plays = plays(text(source));
      addMediaInfo(source, new MediaInfo(3_600_000, plays ? 0 : -1));
      checked.add(source);
    }
    super.doSetDataSource(source);
    if (!plays) fail(source, true);
  }

  private void fail(DataSource source, boolean again) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (getDataSource() != source) return;
      if (getState() == State.INITIALIZED && again) fail(source, false);
      else if (getState() == State.PREPARING) invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
    });
  }

  static String text(DataSource source) {
    try { Field f = DataSource.class.getDeclaredField("dataSource"); f.setAccessible(true); return String.valueOf(f.get(source)); }
    catch (Exception e) { return ""; }
  }

  static boolean plays(String source) {
    if (!source.startsWith("http:") && !source.startsWith("https:")) return true;
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(source).openConnection();
      c.setConnectTimeout(2000); c.setReadTimeout(3000);
      return c.getResponseCode() / 100 == 2;
    } catch (UnknownHostException outside) { return true; }
    catch (Exception e) { return false; }
    finally { if (c != null) c.disconnect(); }
  }
}
