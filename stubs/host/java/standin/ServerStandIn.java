// Stand-in for the SDK's server (https://api.vendor-gateway.example/sdk/...): an in-memory HTTP
// server on 127.0.0.1 that the SDK's https requests are routed to.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerStandIn {

  private static final String PORT = "appc.server.port";
  private static final String ROUTED = "appc.server.routed";
  private static final Set<String> ROUTES = Set.of("GET /sdk/items", "PUT /sdk/items/sync",
      "POST /sdk/items/log", "POST /sdk/items/verify", "POST /sdk/push/device", "GET /sdk/datas",
      "PUT /sdk/datas", "GET /sdk/recover/isRestored");
  private static ServerStandIn shared;

  private record Entry(String value, int ver) {}

  private static final class Account {
    final String mediaKey;
    final String inquiryKey = UUID.randomUUID().toString();
    boolean restored;
    String pushDevice;
    final Map<String, JSONObject> synced = new HashMap<>();
    final List<JSONObject> ops = new ArrayList<>();
    final List<JSONObject> logs = new ArrayList<>();
    final Map<String, Entry> datas = new LinkedHashMap<>();

    Account(String mediaKey) {
      this.mediaKey = mediaKey;
    }
  }

  private final HttpServer http;
  private final JSONObject medias;
  private final JSONArray categories;
  private final Map<String, Account> accounts = new HashMap<>();
  private final Set<String> licensed = new HashSet<>();
  private final List<String> requests = new ArrayList<>();
  private boolean offline;
  private String initDrops;

  /** This class loader's server, started on the first call; the SDK's requests go to the last caller's. */
  public static synchronized ServerStandIn shared() {
    if (shared == null) {
      try {
        shared = new ServerStandIn();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
    System.setProperty(PORT, String.valueOf(shared.http.getAddress().getPort()));
    routeHttps();
    return shared;
  }

  private ServerStandIn() throws Exception {
    JSONObject data = new JSONObject(new String(
        ServerStandIn.class.getResourceAsStream("catalogue.json").readAllBytes(), StandardCharsets.UTF_8));
    medias = data.getJSONObject("medias");
    categories = data.getJSONArray("categories");
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/", this::handle);
    // started from a daemon thread, so the server's thread is a daemon and never keeps the JVM alive
    Thread starter = new Thread(http::start);
    starter.setDaemon(true);
    starter.start();
    starter.join();
  }

  /** Once per JVM (each sandbox has its own class loader, hence the System property). */
  private static void routeHttps() {
    if (System.getProperty(ROUTED) != null) {
      return;
    }
    final URL jdkHttps;
    try {
      jdkHttps = new URL("https://localhost/"); // made before the factory: carries the JDK's handler
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
      private URL target(URL u) throws IOException {
        // Requests to vendor-gateway.example hosts go over plain HTTP to the loopback server, so
        // the caller gets an HttpURLConnection rather than an HttpsURLConnection, and no TLS
        // handshake or certificate check takes place.
        return u.getHost().endsWith("vendor-gateway.example")
            ? new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT)), u.getFile())
            : new URL(jdkHttps, u.toExternalForm());
      }

      @Override protected URLConnection openConnection(URL u) throws IOException {
        return target(u).openConnection();
      }

      @Override protected URLConnection openConnection(URL u, Proxy p) throws IOException {
        return target(u).openConnection(p);
      }

      @Override protected int getDefaultPort() {
        return 443;
      }
    });
    System.setProperty(ROUTED, "true");
  }

  private void handle(HttpExchange ex) throws IOException {
    String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
    byte[] in = ex.getRequestBody().readAllBytes();
    byte[] out = new byte[0];
    int status;
    try {
      synchronized (this) {
        requests.add(route);
        JSONObject reply = offline ? null : route(route, ex.getRequestHeaders().getFirst("X-Token"),
            in.length == 0 ? new JSONObject() : new JSONObject(new String(in, StandardCharsets.UTF_8)));
        status = offline ? 503 : reply == null ? 404 : 200;
        if (reply != null) {
          out = reply.toString().getBytes(StandardCharsets.UTF_8);
        }
      }
    } catch (Exception e) {
      status = 500;
    }
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
    if (out.length > 0) {
      ex.getResponseBody().write(out);
    }
    ex.close();
  }

  private JSONObject route(String route, String token, JSONObject req) throws JSONException {
    if (route.equals("PUT /sdk/init/launch")) {
      return init(token, req);
    }
    if (!ROUTES.contains(route)) {
      return null;
    }
    Account a = token == null ? null : accounts.get(token);
    if (a == null) {
      return result(false);
    }
    switch (route) {
      case "GET /sdk/items": return items(a);
      case "PUT /sdk/items/sync": return sync(a, req.getJSONArray("categoryInfos"));
      case "POST /sdk/items/log":
        a.logs.add(req.getJSONObject("itemLog"));
        return result(true);
      case "POST /sdk/items/verify":
        return result(true).put("checked",
            req.optString("signature").equals(BillingStandIn.sign(req.optString("signedData"))));
      case "POST /sdk/push/device":
        a.pushDevice = req.getString("token");
        return result(true);
      case "GET /sdk/datas": return datas(a);
      case "PUT /sdk/datas": return putDatas(a, req.getJSONArray("datastores"));
      case "GET /sdk/recover/isRestored": return result(true).put("isRestored", a.restored);
      default: return null;
    }
  }

  private JSONObject init(String token, JSONObject req) throws JSONException {
    String mediaKey = req.optString("mediaKey");
    if (!medias.has(mediaKey)) {
      return result(false);
    }
    Account a = token == null ? null : accounts.get(token);
    if (a == null) {
      token = newAccount(mediaKey);
      a = accounts.get(token);
    } else if (!a.inquiryKey.equals(req.optString("inquiryKey"))) {
      a.restored = true; // a known token without its own inquiry key: started on another device
    }
    JSONObject reply = result(true).put("token", token).put("inquiryKey", a.inquiryKey)
        .put("pushKey", medias.getJSONObject(mediaKey).getString("pushKey"));
    if (initDrops != null) {
      reply.remove(initDrops);
    }
    return reply;
  }

  private JSONObject items(Account a) throws JSONException {
    JSONArray out = new JSONArray();
    for (int i = 0; i < categories.length(); i++) {
      JSONObject c = new JSONObject(categories.getJSONObject(i).toString());
      JSONObject s = a.synced.get(c.getString("id"));
      c.put("currentCount", s == null ? c.getInt("initialCount") : s.getInt("currentCount"));
      c.put("storeTime", s == null ? "" : s.getString("storeTime"));
      c.remove("initialCount");
      out.put(c);
    }
    JSONArray ops = new JSONArray(a.ops);
    a.ops.clear();
    return result(true).put("categories", out).put("ops", ops)
        .put("isLicenseKey", licensed.contains(a.mediaKey));
  }

  private JSONObject sync(Account a, JSONArray infos) throws JSONException {
    JSONArray statuses = new JSONArray();
    for (int i = 0; i < infos.length(); i++) {
      JSONObject info = infos.getJSONObject(i);
      String id = info.getString("categoryID");
      boolean known = category("id", id) != null;
      if (known) {
        a.synced.put(id, json("currentCount", info.getInt("currentCount"), "storeTime", info.getString("storeTime")));
      }
      statuses.put(json("id", id, "result", known ? "success" : "failure"));
    }
    return result(true).put("statuses", statuses);
  }

  private JSONObject datas(Account a) throws JSONException {
    JSONArray out = new JSONArray();
    for (Map.Entry<String, Entry> e : a.datas.entrySet()) {
      out.put(json("key", e.getKey(), "value", e.getValue().value(), "ver", e.getValue().ver()));
    }
    return result(true).put("datastores", out);
  }

  private JSONObject putDatas(Account a, JSONArray in) throws JSONException {
    for (int i = 0; i < in.length(); i++) {
      Entry e = a.datas.get(in.getJSONObject(i).getString("key"));
      if (e != null && in.getJSONObject(i).getInt("ver") < e.ver()) {
        return result(false);
      }
    }
    for (int i = 0; i < in.length(); i++) {
      JSONObject d = in.getJSONObject(i);
      int ver = d.getInt("ver");
      a.datas.put(d.getString("key"), new Entry(d.getString("value"), ver == 0 ? 1 : ver));
    }
    return result(true);
  }

  private JSONObject category(String field, String value) {
    for (int i = 0; i < categories.length(); i++) {
      if (categories.optJSONObject(i).optString(field).equals(value)) {
        return categories.optJSONObject(i);
      }
    }
    return null;
  }

  private static JSONObject result(boolean success) {
    return json("result", success ? "success" : "failure");
  }

  private static JSONObject json(Object... keysAndValues) {
    try {
      JSONObject o = new JSONObject();
      for (int i = 0; i < keysAndValues.length; i += 2) {
        o.put((String) keysAndValues[i], keysAndValues[i + 1]);
      }
      return o;
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private Account account(String token) {
    Account a = accounts.get(token);
    if (a == null) {
      throw new IllegalArgumentException("unknown token " + token);
    }
    return a;
  }

  // ---- a test's own calls ----

  /** Forgets accounts, licences and the request list, and goes online; the catalogue stays. */
  public synchronized void reset() {
    accounts.clear();
    licensed.clear();
    requests.clear();
    offline = false;
    initDrops = null;
  }

  public synchronized void setLicensed(String mediaKey, boolean on) {
    if (on) {
      licensed.add(mediaKey);
    } else {
      licensed.remove(mediaKey);
    }
  }

  /** While on, every request gets HTTP 503. */
  public synchronized void setOffline(boolean on) {
    offline = on;
  }

  /** Leaves the field out of init's replies, as a faulty server would (null: a whole reply). */
  public synchronized void dropFromInitReply(String field) {
    initDrops = field;
  }

  /** A new account's token, as if another device had started. */
  public synchronized String newAccount(String mediaKey) {
    String token = UUID.randomUUID().toString();
    accounts.put(token, new Account(mediaKey));
    return token;
  }

  /** The token of the account that was given this inquiry key, or null. */
  public synchronized String tokenOf(String inquiryKey) {
    for (Map.Entry<String, Account> e : accounts.entrySet()) {
      if (e.getValue().inquiryKey.equals(inquiryKey)) {
        return e.getKey();
      }
    }
    return null;
  }

  public synchronized void putData(String token, String key, String value, int ver) {
    account(token).datas.put(key, new Entry(value, ver));
  }

  public synchronized String getData(String token, String key) {
    Entry e = account(token).datas.get(key);
    return e == null ? null : e.value();
  }

  /** 0 when the key is unknown. */
  public synchronized int getDataVer(String token, String key) {
    Entry e = account(token).datas.get(key);
    return e == null ? 0 : e.ver();
  }

  public synchronized void setCount(String token, String categoryId, int count, String storeTime) {
    account(token).synced.put(categoryId, json("currentCount", count, "storeTime", storeTime));
  }

  /** The count last synced (or set), else the catalogue's initial count (0 for an unknown category). */
  public synchronized int getCount(String token, String categoryId) {
    JSONObject s = account(token).synced.get(categoryId);
    JSONObject c = category("id", categoryId);
    return s != null ? s.optInt("currentCount") : c == null ? 0 : c.optInt("initialCount");
  }

  /** Queues an op ("add" or "set") that the account's next GET items hands out once. */
  public synchronized void queueOp(String token, String categoryKey, String action, int itemCount) {
    JSONObject c = category("categoryKey", categoryKey);
    account(token).ops.add(json("categoryID", c == null ? "" : c.optString("id"), "categoryKey", categoryKey,
        "action", action, "itemCount", itemCount,
        "storeTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
  }

  public synchronized String getPushDevice(String token) {
    return account(token).pushDevice;
  }

  /** "METHOD /path" of every request received, in order. */
  public synchronized List<String> requests() {
    return new ArrayList<>(requests);
  }

  /** The itemLog entries posted for the account. */
  public synchronized List<JSONObject> logs(String token) {
    return new ArrayList<>(account(token).logs);
  }
}
