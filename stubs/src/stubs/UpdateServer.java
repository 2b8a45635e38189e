package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app's update server, on 127.0.0.1: GET /latest.json describes the newest build
 * as {versionCode, versionName, apk} and GET /tv-morph.apk serves the APK file it was given. The
 * app finds it through the setting "updateServer" (e.g. http://127.0.0.1:8789).
 * Run: UpdateServer VERSION_CODE APK_FILE [PORT, default 8789].
 */
public final class UpdateServer {
  public static HttpServer start(int versionCode, File apk, int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = path.equals("/latest.json")
        ? ("{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionCode + "\",\"apk\":\"tv-morph.apk\"}").getBytes(StandardCharsets.UTF_8)
        : path.equals("/tv-morph.apk") ? Files.readAllBytes(apk.toPath()) : null;
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
      exchange.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 8789);
    System.out.println("Update server on http://127.0.0.1:" + server.getAddress().getPort());
  }
}
