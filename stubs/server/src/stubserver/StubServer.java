// Part of the stand-in backend (stubs/server): starts the HTTP server and push socket on 127.0.0.1, routes paths to endpoint groups, wraps answers as {code,msg,data}.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's backend, in memory: {@code StubServer.start(0, 0)} in a test or the start, then point
 * the app's "config" setting at {@link #baseUrl()} and {@link #socketPort()}.
 *
 * <p>Endpoint groups are classes implementing {@link Group}; each registers its paths with
 * {@link #route}. To add a group, write its file and add one instance to {@link #GROUPS}.
 */
public class StubServer {
    /** Answers one path: returns the "data" of a code-0 answer, or throws {@link ApiError}. */
    public interface Handler {
        Object handle(Req req);
    }

    /** Answers any path under a prefix with raw bytes (pages, uploaded files). */
    public interface RawHandler {
        Raw handle(Req req);
    }

    /** A raw answer: HTTP status, content type and bytes. */
    public static final class Raw {
        private final int status;
        private final String contentType;
        private final byte[] body;

        public Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public int status() { return status; }
        public String contentType() { return contentType; }
        public byte[] body() { return body; }
    }

    /** One endpoint group: registers its paths. */
    public interface Group {
        void register(StubServer server);
    }

    /** The endpoint groups, one file each. */
    private static final Group[] GROUPS = {
            new SettingsApi(),
            new SmsApi(),
            new AccountApi(),
            new RegisterApi(),
            new FaceApi(),
            new ExpressApi(),
            new InCityApi(),
            new RegisterInfoApi(),
            new WalletApi(),
            new ProfileApi(),
            new MessageApi(),
    };

    /** Gson for answers: nulls kept (the app reads missing and null alike), no HTML escaping. */
    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Store store = new Store();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, RawHandler> prefixes = new ConcurrentHashMap<>();
    private HttpServer http;
    private ExecutorService pool;
    private PushSocket socket;

    private StubServer() {
    }

    /** Starts both listeners on 127.0.0.1; a port of 0 takes a free one. */
    public static StubServer start(int httpPort, int socketPort) throws IOException {
        StubServer s = new StubServer();
        for (Group g : GROUPS) g.register(s);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpPort), 0);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server-http");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::serve);
        s.http.start();
        s.socket = new PushSocket(socketPort);
        log("listening on " + s.baseUrl() + ", push socket on 127.0.0.1:" + s.socketPort());
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        socket.stop();
        log("stopped");
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int socketPort() { return socket.port(); }

    public String baseUrl() { return "http://127.0.0.1:" + httpPort() + "/"; }

    public Store store() { return store; }

    public PushSocket socket() { return socket; }

    /** Registers a path without its leading slash, e.g. "driver/phoneAuth". */
    public void route(String path, Handler h) {
        if (routes.put(path, h) != null) throw new IllegalStateException("path registered twice: " + path);
    }

    /** Registers raw answers for every path starting with the prefix, e.g. "h5/". */
    public void routePrefix(String prefix, RawHandler h) { prefixes.put(prefix, h); }

    // ---------------------------------------------------------------- for tests and the start

    /** The latest SMS code issued to the phone (any code type), or null. */
    public String lastSmsCode(String phone) { return store.lastSmsCode(phone); }

    public void setAuthOpen(boolean on) { store.setAuthOpen(on); }

    /** Sends {"code":code,"data":"<data as JSON text>"} to the driver's socket; false when not connected. */
    public boolean push(String driverId, int code, Object data) { return socket.push(driverId, code, data); }

    public boolean isConnected(String driverId) { return socket.isConnected(driverId); }

    /** {lat, lon} of the driver's last heartbeat or position message, or null. */
    public double[] lastPosition(String driverId) { return socket.lastPosition(driverId); }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        while (path.startsWith("/")) path = path.substring(1);
        String line = ex.getRequestMethod() + " /" + path;
        try {
            RawHandler raw = rawFor(path);
            Handler h = routes.get(path);
            if (raw == null && h == null) {
                log(line + " -> 404, no such endpoint");
                send(ex, 404, "application/json; charset=utf-8", envelope(404, "接口不存在", null));
                return;
            }
            Req req;
            try {
                req = new Req(ex, path, store);
            } catch (ApiError e) {
                log(line + " -> " + e.code + " " + e.getMessage());
                send(ex, 200, "application/json; charset=utf-8", envelope(e.code, e.getMessage(), null));
                return;
            } catch (JsonParseException | IllegalStateException | IllegalArgumentException e) {
                log(line + " -> body not understood: " + e);
                send(ex, 200, "application/json; charset=utf-8", envelope(ApiError.FAIL, "参数格式错误", null));
                return;
            }
            if (raw != null) {
                Raw r = raw.handle(req);
                log(line + " -> " + r.status() + " " + r.contentType() + " (" + r.body().length + " bytes)");
                send(ex, r.status(), r.contentType(), r.body());
                return;
            }
            String answer;
            try {
                Object data = h.handle(req);
                answer = envelope(0, req.msg(), data);
                log(line + " " + req + " -> " + answer);
            } catch (ApiError e) {
                answer = envelope(e.code, e.getMessage(), null);
                log(line + " " + req + " -> " + answer);
            }
            send(ex, 200, "application/json; charset=utf-8", answer);
        } catch (RuntimeException e) {
            log(line + " -> 500: " + e);
            e.printStackTrace(System.out);
            send(ex, 500, "application/json; charset=utf-8", envelope(500, "服务器内部错误", null));
        } finally {
            ex.close();
        }
    }

    /** The handler of the longest registered prefix of the path, so "h5/notice.html" wins over "h5/". */
    private RawHandler rawFor(String path) {
        Map.Entry<String, RawHandler> best = null;
        for (Map.Entry<String, RawHandler> e : prefixes.entrySet()) {
            if (path.startsWith(e.getKey()) && (best == null || e.getKey().length() > best.getKey().length())) best = e;
        }
        return best == null ? null : best.getValue();
    }

    private static String envelope(int code, String msg, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        // No "data" when there is none: Gson cannot read a JSON null into a JsonObject (RespSubscriber<JsonObject>).
        if (data != null) o.add("data", GSON.toJsonTree(data));
        return GSON.toJson(o);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Prints one line of the server's log. */
    public static void log(String line) {
        System.out.println("[stub-server] " + line);
    }
}
