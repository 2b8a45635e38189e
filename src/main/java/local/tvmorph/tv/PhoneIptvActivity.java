package local.tvmorph.tv;

/** The phone layout of the IPTV screen: no TV home behind it, so it never hands off to one. */
public final class PhoneIptvActivity extends IptvActivity {
  @Override protected boolean standalone() { return true; }
  @Override protected boolean phoneLayout() { return true; }
  @Override protected boolean returnToHost() { return false; }
}
