/*
 * Builds the ordered list of stream URLs to try for one channel and classifies MediaPlayer errors
 * for the retry policy. sources gives the URL itself and, for Xtream live paths, a second URL with
 * the .ts and .m3u8 endings swapped.
 */
package local.tvmorph.tv;

import android.media.MediaPlayer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class StreamFallback {

    static List<String> sources(String playableUrl, boolean xtreamLive) {
        List<String> sources = new ArrayList<>();
        try {
            URI uri = new URI(playableUrl);
            // A non-http scheme, a missing host, embedded credentials or a URL that fails to parse
            // all give an empty list.
            if(!Arrays.asList("http", "https").contains(uri.getScheme()) ||
               uri.getHost() == null || uri.getUserInfo() != null) return sources;
            sources.add(playableUrl);
            String path = uri.getRawPath();
            if(xtreamLive && path != null && path.matches("(?i).*/live/[^/]+/[^/]+/[0-9]{1,14}\\.(ts|m3u8)")) {
                int queryStart = playableUrl.indexOf('?');
                int fragmentStart = playableUrl.indexOf('#');
                int splitAt = queryStart >= 0 ? queryStart : fragmentStart >= 0 ? fragmentStart : playableUrl.length();
                String prefix = playableUrl.substring(0, splitAt), suffix = playableUrl.substring(splitAt);
                int dot = prefix.lastIndexOf('.');
                String alternate = prefix.substring(0, dot) + (prefix.substring(dot).equalsIgnoreCase(".ts") ? ".m3u8" : ".ts") + suffix;
                sources.add(alternate);
            }
        } catch(Exception ignored) {}
        return sources;
    }

    static String category(int what, int extra) {
        // extra is checked before what, so a server-died error with a network extra is still
        // classed as network.
        if(extra == MediaPlayer.MEDIA_ERROR_MALFORMED) return "malformed";
        if(extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) return "unsupported";
        if(extra == -1001 || extra == -1002 || extra == -1003 ||
           extra == MediaPlayer.MEDIA_ERROR_IO || extra == -1005 || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) return "network";
        if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) return "engine";
        return "unknown";
    }
}
