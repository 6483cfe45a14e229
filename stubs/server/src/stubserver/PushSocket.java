// Part of the stand-in backend (stubs/server): the push socket (4-byte length frames of {"code":..,"data":"<json text>"}), keeping each driver's connection and position.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The long connection of the app's push client (cn.velviren.netty): every frame is a 4-byte
 * big-endian length followed by that many bytes of UTF-8 JSON. The app's messages end with "\n",
 * which is trimmed. A code-20 heartbeat names the driver of the connection ("id" in its data);
 * code 20 and code 23 carry the position ("lat", "lon").
 */
public class PushSocket {
    /** Called for every message that arrives; driverId is null until the connection has sent a heartbeat. */
    public interface Listener {
        void onMessage(String driverId, int code, JsonObject data);
    }

    private final ServerSocket server;
    private final Map<String, Conn> byDriver = new ConcurrentHashMap<>();
    private final Map<String, double[]> positions = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> lastTrack = new ConcurrentHashMap<>();
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean open = true;

    private final class Conn {
        final Socket socket;
        final DataOutputStream out;
        volatile String driverId;

        Conn(Socket s) throws IOException {
            socket = s;
            out = new DataOutputStream(s.getOutputStream());
        }

        synchronized void send(String json) throws IOException {
            byte[] b = json.getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.write(b);
            out.flush();
        }

        void close() {
            conns.remove(this);
            if (driverId != null) byDriver.remove(driverId, this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    PushSocket(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "stub-server-socket");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return server.getLocalPort(); }

    public void addListener(Listener l) { listeners.add(l); }

    /** Whether the driver's connection (named by its heartbeat) is open. */
    public boolean isConnected(String driverId) {
        Conn c = byDriver.get(driverId);
        return c != null && !c.socket.isClosed();
    }

    /** The driver's last reported {lat, lon}, or null. */
    public double[] lastPosition(String driverId) {
        double[] p = positions.get(driverId);
        return p == null ? null : p.clone();
    }

    /** The data of the driver's last code-23 message (lat, lon, orderId, moduleId, state), or null. */
    public JsonObject lastTrack(String driverId) {
        JsonObject o = lastTrack.get(driverId);
        return o == null ? null : o.deepCopy();
    }

    /** Sends {"code":code,"data":"<data as JSON text>"} to the driver; false when not connected. */
    public boolean push(String driverId, int code, Object data) {
        Conn c = byDriver.get(driverId);
        if (c == null) {
            StubServer.log("push " + code + " to driver " + driverId + ": not connected");
            return false;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("code", code);
        msg.addProperty("data", data instanceof String ? (String) data : StubServer.GSON.toJson(data));
        String text = msg.toString();
        try {
            c.send(text);
            StubServer.log("push to driver " + driverId + ": " + text);
            return true;
        } catch (IOException e) {
            StubServer.log("push to driver " + driverId + " failed: " + e);
            c.close();
            return false;
        }
    }

    void stop() {
        open = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Conn c : new ArrayList<>(conns)) c.close();
    }

    private void acceptLoop() {
        while (open) {
            try {
                Socket s = server.accept();
                Conn c = new Conn(s);
                conns.add(c);
                StubServer.log("socket connection from " + s.getRemoteSocketAddress());
                Thread t = new Thread(() -> readLoop(c), "stub-server-socket-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (open) StubServer.log("socket accept failed: " + e);
            }
        }
    }

    private void readLoop(Conn c) {
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            while (open) {
                int len = in.readInt();
                if (len < 0 || len > (16 << 20)) throw new IOException("bad frame length " + len);
                byte[] b = new byte[len];
                in.readFully(b);
                handle(c, new String(b, StandardCharsets.UTF_8).trim());
            }
        } catch (EOFException e) {
            // closed by the app
        } catch (IOException e) {
            if (open && !c.socket.isClosed()) StubServer.log("socket read failed: " + e);
        } finally {
            StubServer.log("socket closed" + (c.driverId == null ? "" : " (driver " + c.driverId + ")"));
            c.close();
        }
    }

    private void handle(Conn c, String text) {
        int code;
        JsonObject data;
        try {
            JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
            code = msg.get("code").getAsInt(); // "20" or 20
            JsonElement d = msg.get("data");
            if (d == null || d.isJsonNull()) data = new JsonObject();
            else if (d.isJsonObject()) data = d.getAsJsonObject();
            else data = JsonParser.parseString(d.getAsString()).getAsJsonObject();
        } catch (RuntimeException e) {
            StubServer.log("socket message not understood: " + text);
            return;
        }
        if (code == 20 && data.has("id") && !data.get("id").isJsonNull()) {
            String id = data.get("id").getAsString();
            if (!id.equals(c.driverId)) {
                StubServer.log("socket heartbeat: connection is driver " + id + " " + data);
                Conn old = byDriver.put(id, c);
                if (old != null && old != c) old.close();
                c.driverId = id;
            }
            position(id, data);
        } else {
            StubServer.log("socket message" + (c.driverId == null ? "" : " from driver " + c.driverId) + ": " + text);
            if (code == 23 && c.driverId != null) {
                position(c.driverId, data);
                lastTrack.put(c.driverId, data);
            }
        }
        for (Listener l : listeners) {
            try {
                l.onMessage(c.driverId, code, data);
            } catch (RuntimeException e) {
                StubServer.log("socket listener failed: " + e);
            }
        }
    }

    private void position(String driverId, JsonObject data) {
        try {
            if (data.has("lat") && data.has("lon")) {
                positions.put(driverId, new double[]{data.get("lat").getAsDouble(), data.get("lon").getAsDouble()});
            }
        } catch (RuntimeException ignored) {
            // a position that is not a number is not kept
        }
    }
}
