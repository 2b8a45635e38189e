/*
 * Serves HTTP/1.1 on a LAN port, one request per connection: a daemon accept thread hands each
 * socket to a pool of three workers, and serve() parses the request, asks the Handler for a
 * Response, writes it and closes the socket. The connections set and the closed flag are changed
 * under the set's own monitor by both the accept loop and close(), so close() can reach every open
 * socket. Each exchange is bounded twice: DeadlineInput caps reading, and a task on the deadlines
 * scheduler closes the socket outright.
 */
package local.cleartv.mobile;

public final class LanHttp implements AutoCloseable {
  private final java.net.ServerSocket server;
  /**
   * One daemon thread runs every per-connection cutoff task, so a pending cutoff never keeps the
   * process alive.
   */
  private final java.util.concurrent.ScheduledExecutorService deadlines =
      java.util.concurrent.Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tv-morph-lan-deadline");
        thread.setDaemon(true);
        return thread;
      });
  /**
   * Three threads plus a queue of twelve hold at most fifteen connections; the sixteenth makes
   * execute throw, and the accept loop then closes that socket.
   */
  private final java.util.concurrent.ExecutorService workers =
      new java.util.concurrent.ThreadPoolExecutor(
          3, 3, 0, java.util.concurrent.TimeUnit.MILLISECONDS,
          new java.util.concurrent.ArrayBlockingQueue<>(12));
  private final java.util.Set<java.net.Socket> connections =
      java.util.Collections.synchronizedSet(new java.util.HashSet<>());
  private volatile boolean closed;

  public LanHttp(int port, Handler handler) throws Exception {
    server = new java.net.ServerSocket();
    try {
      server.setReuseAddress(true);
      server.bind(new java.net.InetSocketAddress(port));
    } catch (Exception error) {
      try { server.close(); } catch (Exception ignore) {}
      workers.shutdownNow();
      deadlines.shutdownNow();
      throw error;
    }
    Thread thread = new Thread(() -> {
      while (!closed) {
        java.net.Socket socket;
        // Once close() has shut the server socket, accept throws and the loop ends; any other
        // accept error is retried.
        try { socket = server.accept(); } catch (Exception e) { if (closed) return; continue; }
        // Checking closed and adding the socket under the lock close() takes means a socket
        // accepted during shutdown is either closed here or closed by close().
        synchronized (connections) {
          if (closed) {
            try { socket.close(); } catch (Exception ignore) {}
            return;
          }
          connections.add(socket);
          try { workers.execute(() -> serve(socket, handler)); }
          catch (java.util.concurrent.RejectedExecutionException busy) {
            connections.remove(socket);
            try { socket.close(); } catch (Exception ignore) {}
          }
        }
      }
    }, "tv-morph-lan");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Reads up to LF, drops every CR, and stops early at end of stream, so a closed connection
   * yields an empty or partial line rather than an error.
   */
  private static String line(java.io.InputStream in) throws Exception {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    while (true) {
      int value = in.read();
      if (value == -1 || value == '\n') break;
      if (value != '\r') bytes.write(value);
      if (bytes.size() > 8192) throw new java.io.IOException("Header too large");
    }
    return bytes.toString("US-ASCII");
  }

  private void serve(java.net.Socket socket, Handler handler) {
    // Hard limit for the whole exchange: the socket is closed after 45 seconds.
    java.util.concurrent.ScheduledFuture<?> cutoff = deadlines.schedule(() -> {
      try { socket.close(); } catch (java.io.IOException ignore) {}
    }, 45, java.util.concurrent.TimeUnit.SECONDS);
    // The cutoff task may close this socket first; any blocked read or write then throws and lands
    // in the silent catch below.
    try (socket) {
      socket.setSoTimeout(5000);
      java.io.InputStream in = new DeadlineInput(socket);
      Response response; boolean head = false;
      try {
        // Exactly three space-separated parts are required: "GET /a HTTP/1.1" passes, "GET /a b
        // HTTP/1.1" gives four and is rejected.
        String[] request = line(in).split(" ");
        if (request.length != 3) throw new java.io.IOException("Invalid request");
        head = request[0].equals("HEAD");
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        int size = 0;
        while (true) {
          String row = line(in);
          if (row.isEmpty()) break;
          // Counts header characters without line endings, capping the block at 16384; line() caps
          // each single row at 8192.
          size += row.length();
          if (size > 16384) throw new java.io.IOException("Header too large");
          int index = row.indexOf(':');
          // Names are lowercased, a repeated name keeps its last value, and rows without a colon
          // or starting with one are dropped.
          if (index > 0) headers.put(row.substring(0, index).toLowerCase(java.util.Locale.US),
              row.substring(index + 1).trim());
        }
        // A non-numeric length makes parseInt throw, which ends in the 400 reply; chunked bodies
        // are refused.
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        if (length < 0 || length > 1048576 || headers.containsKey("transfer-encoding")) {
          throw new java.io.IOException("Invalid body");
        }
        byte[] body = new byte[length];
        for (int at = 0; at < length;) {
          int count = in.read(body, at, length - at);
          if (count < 0) throw new java.io.EOFException();
          at += count;
        }
        // Browser requests are only allowed for a same-origin subscription connect.
        boolean browser = headers.containsKey("origin");
        boolean sameOriginConnect = browser && request[0].equals("POST") && request[1].equals("/subscription-connect")
            && headers.get("origin").equals("http://" + headers.get("host"));
        response = browser && !sameOriginConnect ? new Response(403, "text/plain", new byte[0])
            : handler.handle(request[0], request[1], headers, body);
      } catch (Exception error) {
        // Malformed input and handler exceptions all get this same 400 body.
        response = new Response(400, "application/json",
            "{\"error\":\"Request rejected\"}".getBytes("UTF-8"));
      }
      java.io.OutputStream out = socket.getOutputStream();
      StringBuilder extra = new StringBuilder();
      for (java.util.Map.Entry<String, String> item : response.headers.entrySet())
        extra.append(item.getKey()).append(": ").append(item.getValue()).append("\r\n");
      // The reason phrase is always "Response", handler headers follow the fixed ones, and for
      // HEAD the Content-Length still states the full body size.
      out.write(("HTTP/1.1 " + response.code + " Response\r\n"
          + "Content-Type: " + response.type + "\r\n"
          + "Content-Length: " + response.data.length + "\r\n"
          + "Cache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\n"
          + extra + "Connection: close\r\n\r\n").getBytes("US-ASCII"));
      if (!head) out.write(response.data);
      out.flush();
    } catch (Exception ignore) {
    } finally {
      // Cancelling without interruption keeps the cutoff from closing a socket that is already
      // finished.
      cutoff.cancel(false);
      connections.remove(socket);
    }
  }

  @Override
  public void close() {
    synchronized (connections) {
      closed = true;
      try { server.close(); } catch (Exception ignore) {}
      // Queued tasks dropped by shutdownNow never run serve, but their sockets are already in
      // connections and are closed by the loop below.
      workers.shutdownNow();
      deadlines.shutdownNow();
      for (java.net.Socket socket : connections)
        try { socket.close(); } catch (Exception ignore) {}
      connections.clear();
    }
  }

  // Limits the total time spent reading a request to ten seconds.
  private static final class DeadlineInput extends java.io.FilterInputStream {
    final java.net.Socket socket;
    /**
     * The ten-second budget starts when serve wraps the socket, before the request line is read.
     */
    final long until = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(10);

    DeadlineInput(java.net.Socket socket) throws java.io.IOException {
      super(socket.getInputStream());
      this.socket = socket;
    }

    /**
     * Sets the socket timeout to the time left, clamped to 1..5000 ms: 2300 ms left gives 2300,
     * 9000 left gives 5000; the floor of 1 avoids 0, which would mean no timeout.
     */
    void budget() throws java.io.IOException {
      long left = java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(until - System.nanoTime());
      if (left <= 0) throw new java.net.SocketTimeoutException();
      socket.setSoTimeout((int) Math.min(5000, Math.max(1, left)));
    }

    @Override public int read() throws java.io.IOException {
      budget(); return in.read();
    }

    @Override public int read(byte[] destination, int offset, int length) throws java.io.IOException {
      budget(); return in.read(destination, offset, length);
    }
  }

  /**
   * All fields are public and mutable; headers is a LinkedHashMap so extra headers are written in
   * insertion order.
   */
  public static final class Response {
    public int code; public String type; public byte[] data;
    public java.util.Map<String, String> headers = new java.util.LinkedHashMap<>();
    public Response(int code, String type, byte[] data) { this.code=code; this.type=type; this.data=data; }
    public static Response json(String value) throws Exception {
      return new Response(200, "application/json; charset=utf-8", value.getBytes("UTF-8"));
    }
  }

  /**
   * Runs on a worker thread; anything it throws becomes the 400 reply.
   */
  public interface Handler { Response handle(String method, String path, java.util.Map<String,String> headers, byte[] body) throws Exception; }
}
