package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the QR relay server, on 127.0.0.1: POST /links makes a link {id, link}; GET /l/<id>
 * is the form the phone's browser opens, POST /l/<id> stores what it sends; GET /links/<id> gives
 * {account} once, after the submission, and {waiting:true} before it.
 * Run: java -cp ... stubs.QrRelay [port, 8790], then set the app's "qrRelay" to its address.
 */
public final class QrRelay {
  public static HttpServer start(int port) throws Exception {
    Map<String, JSONObject> links = new ConcurrentHashMap<>();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", x -> {
      String path = x.getRequestURI().getPath(), method = x.getRequestMethod(), type = "application/json", out;
      String id = path.replaceFirst("^/(l|links)/", "");
      int code = 200;
      try {
        if (method.equals("POST") && path.equals("/links")) {
          id = UUID.randomUUID().toString();
          links.put(id, new JSONObject());
          // The link names the relay as the app reached it.
          out = new JSONObject().put("id", id).put("link", "http://" + x.getRequestHeaders().getFirst("Host") + "/l/" + id).toString();
        } else if (path.startsWith("/l/") && links.containsKey(id) && method.equals("POST")) {
          JSONObject account = new JSONObject();
          for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) account.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
          }
          links.put(id, account);
          type = "text/plain; charset=utf-8"; out = "Sent to the TV app.";
        } else if (path.startsWith("/l/") && links.containsKey(id)) {
          type = "text/html; charset=utf-8";
          StringBuilder form = new StringBuilder("<!doctype html><meta charset=utf-8><form method=post>");
          for (String f : new String[] {"name", "server", "port", "username", "password"}) form.append("<p>").append(f).append(" <input name=").append(f).append(">");
          out = form.append("<p><button>Send</button></form>").toString();
        } else if (method.equals("GET") && path.startsWith("/links/") && links.containsKey(id)) {
          JSONObject account = links.get(id);
          if (account.length() > 0) links.remove(id);
          out = account.length() > 0 ? new JSONObject().put("account", account).toString() : "{\"waiting\":true}";
        } else { code = 404; out = "{\"error\":\"Unknown link\"}"; }
      } catch (Exception e) { code = 400; out = "{\"error\":\"Bad request\"}"; }
      byte[] body = out.getBytes(StandardCharsets.UTF_8);
      x.getResponseHeaders().set("Content-Type", type);
      x.sendResponseHeaders(code, body.length);
      try (OutputStream o = x.getResponseBody()) { o.write(body); }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 8790);
  }
}
