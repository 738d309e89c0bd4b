/*
 * Stand-in for the ad network's servers (not the real service): a small HTTPS server on
 * 127.0.0.1:443 (and plain HTTP on 127.0.0.1:80) that answers the SDK parts' calls and records
 * every request it receives, so that tests and the example hosts can read them back. The parts
 * reach it by their own fixed host names through -Djdk.net.hosts.file (stubs/hosts) and trust its
 * certificate through -Djavax.net.ssl.trustStore (stubs/target/stub.p12, made by this module's
 * build). Each part's answers are registered by a class of its own (Api001, Api002, Api003).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

  /** Answers one request. */
  public interface Handler {
    Reply handle(Request request) throws Exception;
  }

  /** One request as received. */
  public static final class Request {
    public final String method;
    public final String host;
    public final String path;
    public final Map<String, String> query;
    public final Map<String, String> form;
    public final String body;

    Request(String method, String host, String path, Map<String, String> query, Map<String, String> form, String body) {
      this.method = method;
      this.host = host;
      this.path = path;
      this.query = query;
      this.form = form;
      this.body = body;
    }

    /** A form parameter, else a query parameter, else null. */
    public String param(String name) {
      return form.containsKey(name) ? form.get(name) : query.get(name);
    }

    @Override
    public String toString() {
      return method + " " + host + path + (query.isEmpty() ? "" : " query=" + query) + (form.isEmpty() ? "" : " form=" + form);
    }
  }

  /** One answer. */
  public static final class Reply {
    public final int status;
    public final String type;
    public final byte[] body;

    public Reply(int status, String type, byte[] body) {
      this.status = status;
      this.type = type;
      this.body = body;
    }

    public static Reply text(String body) {
      return new Reply(200, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply json(String body) {
      return new Reply(200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply html(String body) {
      return new Reply(200, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }
  }

  private static StubServer instance;

  private final Map<String, Handler> routes = new ConcurrentHashMap<String, Handler>();
  private final List<Request> received = new CopyOnWriteArrayList<Request>();

  /** Ids (offer, campaign or app ids) whose reports are to be refused with "e012-01-007". */
  public final Set<String> rejected = ConcurrentHashMap.newKeySet();

  private StubServer() {
  }

  /** Starts the stand-in once for this class loader and gives it; later calls give the same one. */
  public static synchronized StubServer start() throws Exception {
    if (instance == null) {
      StubServer server = new StubServer();
      server.listen();
      instance = server;
    }
    return instance;
  }

  private void listen() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      store.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);

    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(context));
    https.createContext("/", this::serve);
    https.setExecutor(Executors.newCachedThreadPool(daemon()));
    https.start();

    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
    http.createContext("/", this::serve);
    http.setExecutor(Executors.newCachedThreadPool(daemon()));
    http.start();
  }

  private static java.util.concurrent.ThreadFactory daemon() {
    return runnable -> {
      Thread thread = new Thread(runnable, "stub-server");
      thread.setDaemon(true);
      return thread;
    };
  }

  /** Answers GET and POST on host and path (host without port); a later route replaces one before. */
  public void route(String host, String path, Handler handler) {
    routes.put(host + path, handler);
  }

  /** Every request received so far, oldest first. */
  public List<Request> received() {
    return new ArrayList<Request>(received);
  }

  /** The requests received on that path, oldest first. */
  public List<Request> received(String path) {
    List<Request> list = new ArrayList<Request>();
    for (Request request : received) {
      if (request.path.equals(path)) {
        list.add(request);
      }
    }
    return list;
  }

  /** Forgets what was received and which ids are refused. */
  public void clear() {
    received.clear();
    rejected.clear();
  }

  private void serve(HttpExchange exchange) {
    try {
      String host = exchange.getRequestHeaders().getFirst("Host");
      host = host == null ? "" : host.replaceFirst(":\\d+$", "");
      String path = exchange.getRequestURI().getPath();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String type = exchange.getRequestHeaders().getFirst("Content-Type");
      Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded") ? decode(body) : new LinkedHashMap<String, String>();
      Request request = new Request(exchange.getRequestMethod(), host, path, decode(exchange.getRequestURI().getRawQuery()), form, body);
      received.add(request);

      Handler handler = routes.get(host + path);
      Reply reply = handler == null ? new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)) : handler.handle(request);
      exchange.getResponseHeaders().set("Content-Type", reply.type);
      exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(reply.body);
      }
    } catch (Exception e) {
      try {
        exchange.sendResponseHeaders(500, -1);
      } catch (Exception ignored) {
        // the exchange is closed below
      }
    } finally {
      exchange.close();
    }
  }

  /** Decodes "a=1&b=2" into an ordered map; null or empty gives an empty map. */
  public static Map<String, String> decode(String encoded) {
    Map<String, String> map = new LinkedHashMap<String, String>();
    if (encoded == null || encoded.isEmpty()) {
      return map;
    }
    for (String pair : encoded.split("&")) {
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return map;
  }
}
