// Part of the stand-in backend (stubs/server): the message centre (a driver's notices and system messages, read, clear, the notice page), the chat check of orders with a passenger, and deleting an order record; the control call that sends a driver a message.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Messages are kept per driver, newest first: a platform notice (isMessage 0, read flag
 * noticeIsRead, may carry a cover picture) or a system message (isMessage 1, read flag
 * messageIsRead). {@code control/message/send} (or {@link Messages#send}) adds one;
 * {@code h5/notice.html?id=} shows it as a page (Api.NOTICE_URL).
 */
public class MessageApi implements StubServer.Group {
    private static final Map<Store, Messages> MESSAGES = Collections.synchronizedMap(new WeakHashMap<>());

    /** The messages of a running server (for tests and the start). */
    public static Messages of(StubServer s) {
        return MESSAGES.computeIfAbsent(s.store(), k -> new Messages());
    }

    @Override
    public void register(StubServer s) {
        Messages m = of(s);
        ExpressApi.Orders orders = ExpressApi.of(s);

        s.route("driver/message/list", req -> m.list(driver(req)));
        s.route("driver/message/read", req -> {
            m.read(driver(req), req.need("id", "消息id不能为空"));
            return new LinkedHashMap<>();
        });
        s.route("driver/message/clear", req -> {
            m.clear(driver(req));
            return new LinkedHashMap<>();
        });
        // Chatting is open while the driver has an order in service with the passenger; moduleId 2 is express.
        s.route("easemob/userDriverOrderCount", req -> {
            String driverId = driver(req);
            String easemobId = req.need("easemobId", "easemobId不能为空");
            return "2".equals(req.str("moduleId", "2")) ? orders.inServiceWith(driverId, easemobId) : 0;
        });
        s.route("driver/home/deleteParentOrder", req -> {
            orders.delete(req.login(), req.need("parentOrderId", "订单id不能为空"));
            return new LinkedHashMap<>();
        });
        s.routePrefix("h5/notice.html", req -> {
            Map<String, Object> msg = m.find(req.str("id"));
            String html = msg == null ? "<html><body>公告不存在</body></html>"
                    : "<html><head><meta charset=\"utf-8\"><title>" + esc(msg.get("title")) + "</title></head><body>"
                    + "<h3>" + esc(msg.get("title")) + "</h3><p>" + esc(msg.get("createTime")) + "</p>"
                    + "<div>" + esc(msg.get("content")) + "</div></body></html>";
            return new StubServer.Raw(msg == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });

        // Control call standing for the platform's back office.
        s.route("control/message/send", req -> m.send(req.need("driverId", "driverId不能为空"),
                req.need("title", "标题不能为空"), req.str("content", ""), "1".equals(req.str("isMessage")), req.str("coverPlan", "")));
    }

    /** The signed-in driver, who must be the driverId sent. */
    private static String driver(Req req) {
        String me = String.valueOf(req.login().id);
        if (!me.equals(req.need("driverId", "driverId不能为空"))) throw ApiError.fail("不是您的消息");
        return me;
    }

    private static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Every driver's messages; every member is synchronized. */
    public static final class Messages {
        private final Map<String, List<Map<String, Object>>> byDriver = new LinkedHashMap<>();
        private int next = 1;

        /** Adds a notice (system false) or a system message for the driver, unread; answers it. */
        public synchronized Map<String, Object> send(String driverId, String title, String content, boolean system, String coverPlan) {
            Map<String, Object> msg = new LinkedHashMap<>();
            msg.put("id", "M" + next++);
            msg.put("title", title);
            msg.put("content", content);
            msg.put("coverPlan", system ? "" : coverPlan);
            msg.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(System.currentTimeMillis()));
            msg.put("isMessage", system ? 1 : 0);
            msg.put("messageIsRead", 0);
            msg.put("noticeIsRead", 0);
            byDriver.computeIfAbsent(driverId, k -> new ArrayList<>()).add(0, msg);
            StubServer.log((system ? "system message " : "notice ") + msg.get("id") + " sent to driver " + driverId);
            return new LinkedHashMap<>(msg);
        }

        synchronized List<Object> list(String driverId) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> msg : byDriver.getOrDefault(driverId, Collections.emptyList())) out.add(new LinkedHashMap<>(msg));
            return out;
        }

        synchronized void read(String driverId, String id) {
            Map<String, Object> msg = mine(driverId, id);
            msg.put((Integer) msg.get("isMessage") == 1 ? "messageIsRead" : "noticeIsRead", 1);
        }

        synchronized void clear(String driverId) {
            byDriver.remove(driverId);
        }

        /** Whether the driver has read the message (for tests). */
        public synchronized boolean isRead(String driverId, String id) {
            Map<String, Object> msg = mine(driverId, id);
            return (Integer) msg.get((Integer) msg.get("isMessage") == 1 ? "messageIsRead" : "noticeIsRead") == 1;
        }

        /** The driver's message count (for tests). */
        public synchronized int count(String driverId) {
            return byDriver.getOrDefault(driverId, Collections.emptyList()).size();
        }

        synchronized Map<String, Object> find(String id) {
            for (List<Map<String, Object>> list : byDriver.values()) {
                for (Map<String, Object> msg : list) if (msg.get("id").equals(id)) return msg;
            }
            return null;
        }

        private Map<String, Object> mine(String driverId, String id) {
            for (Map<String, Object> msg : byDriver.getOrDefault(driverId, Collections.emptyList())) {
                if (msg.get("id").equals(id)) return msg;
            }
            throw ApiError.fail("消息不存在");
        }
    }
}
