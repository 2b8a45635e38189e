package local.tvmorph.tv;

/** Decides what IptvActivity's forward to TvActivity asks for. */
final class LaunchPolicy {
  // Only a fresh launch through the PlayLauncher alias asks TvActivity to reopen IPTV; restored
  // state goes home like any other return.
  static boolean forwardRestoredIptv(boolean restored, boolean viaPlayLauncher) { return viaPlayLauncher && !restored; }
}
