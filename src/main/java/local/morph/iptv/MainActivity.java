/*
 * Runs IptvActivity as a standalone TV app without returning to a host, always starting without
 * saved state.
 */
package local.morph.iptv;

import android.os.Bundle;

import local.tvmorph.tv.IptvActivity;

public final class MainActivity extends IptvActivity {
  @Override protected boolean standalone() { return true; }
  @Override protected boolean returnToHost() { return false; }
  @Override protected boolean phoneLayout() { return false; }
  @Override public void onCreate(Bundle state) { super.onCreate(null); }
}
