// Part of the stand-in backend (stubs/server): express (pooled) orders: taking, the trip's five steps, batch delivery, refusing pooled orders, cancelling, the empty-seat subsidy, the track binding, and the control calls that create or cancel a passenger's order.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Express orders in memory. A passenger's order (a sub-order) is created by the control call
 * {@code control/express/create} (or {@link Orders#create}) and pushed to the driver as code 122;
 * the driver takes it with ec/driverOrder/responseOrder, which puts it into the driver's running
 * trip (the parent order) or opens a new one. Sub-order states: 2 waiting, 3 taken, 4 going to the
 * pick-up, 5 arrived, 6 on board, 7 travelling, 8 delivered, 20 cancelled by the passenger, 21 by
 * the driver. Each step only moves on from the state before it.
 *
 * <p>Order answers carry the sub-order's fields (models.Order) and its trip's (models.TripOrder:
 * parentOrderId, orderList ...), so the app reads the same answer as either.
 */
public class ExpressApi implements StubServer.Group {
    static final int SEATS = 4;
    static final double START_FEE = 10.0;
    static final double KM_FEE = 2.5;
    static final double SEAT_SUBSIDY = 5.0;

    private static final Map<Store, Orders> ORDERS = Collections.synchronizedMap(new WeakHashMap<>());

    /** The express orders of a running server (for tests and the start). */
    public static Orders of(StubServer s) {
        return ORDERS.computeIfAbsent(s.store(), k -> new Orders(s));
    }

    @Override
    public void register(StubServer s) {
        Orders o = of(s);

        s.route("ec/driverOrder/responseOrder", req -> o.take(req.login(), req.need("orderId", "订单id不能为空")));
        s.route("ec/driver/getOrderInfo", req -> {
            String line = req.str("serviceLineId");
            if (line != null && !line.isEmpty()) return InCityApi.trips(s).orderInfo(req);
            req.login();
            return o.info(req.need("orderId", "订单id不能为空"));
        });
        s.route("ec/driver/getOrderList", req -> o.list(req.login(), req.intParam("current", 1), req.intParam("size", 20),
                InCityApi.trips(s).orderList(req)));

        s.route("ec/driverOrder/toDepAddress", req -> o.step(req.login(), req.need("orderId", "订单id不能为空"), 3, 4));
        s.route("ec/driverOrder/arriveDepAddress", req -> o.step(req.login(), req.need("orderId", "订单id不能为空"), 4, 5));
        s.route("ec/driverOrder/confirmOnCar", req -> o.step(req.login(), req.need("orderId", "订单id不能为空"), 5, 6));
        s.route("ec/driverOrder/beganToTravel", req -> o.begin(req.login(), req.need("orderId", "订单id不能为空")));
        s.route("ec/driverOrder/completeTheTravel", req -> o.step(req.login(), req.need("orderId", "订单id不能为空"), 7, 8));
        s.route("completeTheTravelBatch", req -> o.completeBatch(req.login(), req.need("ids", "请选择要送达的乘客")));
        s.route("stopOrder", req -> o.stop(req.login(), req.need("parentOrderId", "行程id不能为空")));
        s.route("ec/userOrder/cancelOrder", req -> o.cancelByDriver(req.login(), req.need("orderId", "订单id不能为空"),
                req.need("reason", "请选择取消原因"), req.str("reasonMark", ""), "1".equals(req.str("isCancelDriver"))));
        s.route("getSeatSubsidies", req -> o.subsidies(req.login(), req.need("parentOrderId", "行程id不能为空")));
        s.route("applySeatSubsidies", req -> o.applySubsidy(req.login(), req.need("parentOrderId", "行程id不能为空")));
        s.route("ec/driverOrder/bindAmapTrack", req -> o.bindTrack(req.login(), req.need("orderId", "订单id不能为空")));

        // Control calls standing for the passenger's app.
        s.route("control/express/create", req -> o.create(req.need("driverId", "driverId不能为空"), req.params()));
        s.route("control/express/cancel", req -> {
            o.cancelByPassenger(req.need("orderId", "订单id不能为空"));
            return null;
        });
    }

    /** One passenger's order. */
    static final class Sub {
        final String id, no;
        final Map<String, Object> p = new LinkedHashMap<>();
        String driverId;
        Trip trip;
        int state = 2;
        final List<double[]> track = new ArrayList<>();

        Sub(String id, String no) {
            this.id = id;
            this.no = no;
        }

        int seats() {
            return (int) Double.parseDouble(String.valueOf(p.get("ridingNum")));
        }
    }

    /** A driver's trip (the parent order) and its passengers. */
    static final class Trip {
        final String id, no, driverId;
        final List<Sub> subs = new ArrayList<>();
        boolean refused;
        int auditState;
        String trid;

        Trip(String id, String no, String driverId) {
            this.id = id;
            this.no = no;
            this.driverId = driverId;
        }

        boolean running() {
            for (Sub s : subs) if (s.state >= 3 && s.state <= 7) return true;
            return false;
        }

        boolean started() {
            for (Sub s : subs) if (s.state >= 7 && s.state <= 9) return true;
            return false;
        }

        int seated() {
            int n = 0;
            for (Sub s : subs) if (s.state < 20) n += s.seats();
            return n;
        }
    }

    /** The store of express orders of one server; every member is synchronized. */
    public static final class Orders {
        private final StubServer server;
        private final Map<String, Sub> subs = new LinkedHashMap<>();
        private final Map<String, Trip> trips = new LinkedHashMap<>();
        private int next = 1;
        private boolean listening;

        Orders(StubServer server) {
            this.server = server;
        }

        /** Positions (code 23) are kept per order once the push socket exists. */
        private void listen() {
            if (listening || server.socket() == null) return;
            listening = true;
            server.socket().addListener((driverId, code, data) -> {
                if (code != 23 || !data.has("orderId") || data.get("orderId").isJsonNull()) return;
                synchronized (Orders.this) {
                    Sub s = subs.get(data.get("orderId").getAsString());
                    if (s != null && driverId != null && driverId.equals(s.driverId) && data.has("lat") && data.has("lon")) {
                        s.track.add(new double[]{data.get("lat").getAsDouble(), data.get("lon").getAsDouble()});
                    }
                }
            });
        }

        // ------------------------------------------------------------ control (the passenger side)

        /**
         * A passenger's order, pushed to the driver as code 122. Keys (all optional): nickName,
         * phone, avatar, depAddress, depLat, depLon, destAddress, destLat, destLon, ridingNum, mark,
         * ridingTime ("yyyy-MM-dd HH:mm"), money, isAppointmentOrder (1 for a booked ride). Answers
         * the pushed order (orderId ...).
         */
        public synchronized Map<String, Object> create(String driverId, Map<String, String> in) {
            listen();
            int n = next++;
            Sub s = new Sub("E" + n, "KC" + (100000 + n));
            Map<String, String> m = new LinkedHashMap<>(in);
            double depLat = num(m.get("depLat"), 30.2741), depLon = num(m.get("depLon"), 120.1551);
            double destLat = num(m.get("destLat"), 30.2460), destLon = num(m.get("destLon"), 120.2100);
            double km = km(depLat, depLon, destLat, destLon);
            s.p.put("nickName", m.getOrDefault("nickName", "乘客" + n));
            s.p.put("phone", m.getOrDefault("phone", "1380000" + String.format("%04d", n)));
            s.p.put("avatar", m.getOrDefault("avatar", ""));
            s.p.put("userId", "U" + n);
            s.p.put("easemobId", "user_" + n);
            s.p.put("depAddress", m.getOrDefault("depAddress", "出发地" + n));
            s.p.put("depLat", depLat);
            s.p.put("depLon", depLon);
            s.p.put("destAddress", m.getOrDefault("destAddress", "目的地" + n));
            s.p.put("destLat", destLat);
            s.p.put("destLon", destLon);
            s.p.put("ridingNum", String.valueOf((int) num(m.get("ridingNum"), 1)));
            s.p.put("mark", m.getOrDefault("mark", ""));
            s.p.put("createTime", now("yyyy-MM-dd HH:mm:ss"));
            s.p.put("ridingTime", m.getOrDefault("ridingTime", now("yyyy-MM-dd HH:mm")));
            s.p.put("orderKm", round(km));
            s.p.put("money", m.containsKey("money") ? num(m.get("money"), 0) : round(START_FEE + KM_FEE * km));
            s.p.put("isAppointmentOrder", (int) num(m.get("isAppointmentOrder"), 0));
            subs.put(s.id, s);

            Map<String, Object> push = new LinkedHashMap<>();
            push.put("orderId", s.id);
            push.put("orderType", "快车");
            push.put("orderTime", s.p.get("ridingTime"));
            push.put("depAddress", s.p.get("depAddress"));
            push.put("destAddress", s.p.get("destAddress"));
            Trip t = runningTrip(driverId);
            push.put("parentOrderId", t == null ? "" : t.id);
            double[] at = server.lastPosition(driverId);
            push.put("distance", at == null ? 0.0 : round(km(at[0], at[1], depLat, depLon)));
            push.put("depLat", depLat);
            push.put("depLon", depLon);
            push.put("destLat", destLat);
            push.put("destLon", destLon);
            push.put("peopleNum", s.seats());
            push.put("money", s.p.get("money"));
            push.put("serviceLineId", "");
            push.put("mark", s.p.get("mark"));
            server.push(driverId, 122, push);
            StubServer.log("express order " + s.id + " created for driver " + driverId);
            return push;
        }

        /** The passenger cancels: state 20, push 29 with the order id to its driver. */
        public synchronized void cancelByPassenger(String orderId) {
            Sub s = sub(orderId);
            if (s.state >= 7 && s.state < 20) throw ApiError.fail("行程已开始，无法取消");
            if (s.state >= 20) throw ApiError.fail("订单已取消");
            s.state = 20;
            s.p.put("reason", "乘客取消");
            if (s.driverId != null) server.push(s.driverId, 29, s.id);
        }

        /** The sub-order's state (for tests). */
        public synchronized int state(String orderId) {
            return sub(orderId).state;
        }

        /** The trip id of the sub-order, or null before it is taken (for tests). */
        public synchronized String tripOf(String orderId) {
            Trip t = sub(orderId).trip;
            return t == null ? null : t.id;
        }

        /** The positions (lat, lon) uploaded for the sub-order (for tests). */
        public synchronized List<double[]> track(String orderId) {
            return new ArrayList<>(sub(orderId).track);
        }

        /** {orders the driver took, of them cancelled by the driver}, read-only (the profile's overview). */
        public synchronized int[] counts(String driverId) {
            int taken = 0, cancelled = 0;
            for (Sub s : subs.values()) {
                if (!driverId.equals(s.driverId)) continue;
                taken++;
                if (s.state == 21) cancelled++;
            }
            return new int[]{taken, cancelled};
        }

        // ------------------------------------------------------------ driver side

        /** The driver takes the order (ec/driverOrder/responseOrder); answers the order id. */
        public synchronized Object take(Account me, String orderId) {
            listen();
            Sub s = sub(orderId);
            String driverId = String.valueOf(me.id);
            if (s.state >= 20) throw ApiError.fail("该订单已取消");
            if (s.driverId != null) throw ApiError.fail("该订单已接单");
            Trip t = runningTrip(driverId);
            boolean joined = t != null;
            if (joined) {
                if (t.refused) throw ApiError.fail("您已拒绝拼单，无法接单");
                if (t.seated() + s.seats() > SEATS) throw ApiError.fail("座位不足，无法接单");
            } else {
                int n = next++;
                t = new Trip("P" + n, "PK" + (100000 + n), driverId);
                trips.put(t.id, t);
            }
            s.driverId = driverId;
            s.trip = t;
            s.state = 3;
            t.subs.add(s);
            if (joined) {
                Map<String, Object> push = new LinkedHashMap<>();
                push.put("orderId", s.id);
                push.put("parentOrderId", t.id);
                push.put("orderType", "快车");
                push.put("depAddress", s.p.get("depAddress"));
                push.put("destAddress", s.p.get("destAddress"));
                push.put("serviceLineId", "");
                server.push(driverId, 21, push);
            }
            return s.id;
        }

        synchronized Object info(String id) {
            Sub s = subs.get(id);
            if (s == null && trips.containsKey(id) && !trips.get(id).subs.isEmpty()) s = trips.get(id).subs.get(0);
            if (s == null) throw ApiError.fail("订单不存在");
            Map<String, Object> m = json(s);
            Trip t = s.trip;
            if (t != null) {
                m.put("parentOrderNo", t.no);
                m.put("parentOrderState", t.running() ? 1 : 2);
                m.put("totalSeatNum", SEATS);
                m.put("seatNum", SEATS - t.seated());
                m.put("orderType", "快车");
                m.put("orderTime", s.p.get("ridingTime"));
                List<Object> list = new ArrayList<>();
                for (Sub x : t.subs) if (x.state < 20) list.add(json(x));
                m.put("orderList", list);
            }
            return m;
        }

        synchronized Object list(Account me, int page, int size, List<Object> inCity) {
            List<Object> mine = new ArrayList<>(inCity);
            for (Sub s : subs.values()) if (String.valueOf(me.id).equals(s.driverId)) mine.add(0, json(s));
            int from = Math.max(0, (page - 1) * size);
            return new ArrayList<>(mine.subList(Math.min(from, mine.size()), Math.min(mine.size(), from + size)));
        }

        /** Deletes the driver's record of an ended order (driver/home/deleteParentOrder); it leaves the history. */
        public synchronized void delete(Account me, String orderId) {
            Sub s = mine(me, orderId);
            if (s.state < 8) throw ApiError.fail("订单进行中，无法删除");
            subs.remove(s.id);
        }

        /** How many of the driver's orders with this passenger (by chat id) are in service, states 3 to 7. */
        public synchronized int inServiceWith(String driverId, String easemobId) {
            int n = 0;
            for (Sub s : subs.values()) {
                if (driverId.equals(s.driverId) && easemobId.equals(s.p.get("easemobId")) && s.state >= 3 && s.state <= 7) n++;
            }
            return n;
        }

        /** One passenger's step: only from the state before it. */
        synchronized Object step(Account me, String orderId, int from, int to) {
            Sub s = mine(me, orderId);
            if (s.state != from) throw ApiError.fail("订单当前状态为" + s.state + "，不能执行该操作");
            s.state = to;
            if (to == 5) s.p.put("waitTimeDriver", now("yyyy-MM-dd HH:mm:ss"));
            if (to == 8) finish(s);
            return new LinkedHashMap<>();
        }

        /** beganToTravel: the trip's passengers on board (6) start travelling (7); none may still be waiting. */
        synchronized Object begin(Account me, String tripId) {
            Trip t = myTrip(me, tripId);
            List<Sub> onBoard = new ArrayList<>();
            for (Sub s : t.subs) {
                if (s.state >= 3 && s.state <= 5) throw ApiError.fail("还有乘客未上车，不能开始行程");
                if (s.state == 6) onBoard.add(s);
            }
            if (onBoard.isEmpty()) throw ApiError.fail("没有已上车的乘客");
            for (Sub s : onBoard) s.state = 7;
            return new LinkedHashMap<>();
        }

        /** Several deliveries at once; all of them must be travelling. */
        synchronized Object completeBatch(Account me, String ids) {
            List<Sub> list = new ArrayList<>();
            for (String id : ids.split(",")) {
                if (id.trim().isEmpty()) throw ApiError.fail("订单id不能为空");
                Sub s = mine(me, id.trim());
                if (s.state != 7) throw ApiError.fail("订单" + s.id + "不在行程中，不能送达");
                list.add(s);
            }
            for (Sub s : list) {
                s.state = 8;
                finish(s);
            }
            return new LinkedHashMap<>();
        }

        /** No more pooled passengers for this trip. */
        synchronized Object stop(Account me, String tripId) {
            Trip t = myTrip(me, tripId);
            if (!t.running()) throw ApiError.fail("行程已结束");
            if (t.refused) throw ApiError.fail("您已拒单");
            t.refused = true;
            return new LinkedHashMap<>();
        }

        synchronized Object cancelByDriver(Account me, String orderId, String reason, String mark, boolean byDriver) {
            Sub s = mine(me, orderId);
            if (s.state >= 20) throw ApiError.fail("订单已取消");
            if (s.state >= 7) throw ApiError.fail("行程已开始，无法取消");
            s.state = byDriver ? 21 : 20;
            s.p.put("reason", reason);
            s.p.put("reasonMark", mark);
            s.p.put("cancelMoney", 0.0);
            return s.id;
        }

        synchronized Object subsidies(Account me, String tripId) {
            Trip t = myTrip(me, tripId);
            int empty = Math.max(0, SEATS - t.seated());
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("applyCost", String.format(Locale.US, "%.2f", SEAT_SUBSIDY));
            m.put("applyMoney", String.format(Locale.US, "%.2f", SEAT_SUBSIDY * empty));
            m.put("applyNum", empty);
            m.put("totalSeatNum", SEATS);
            m.put("auditState", t.auditState);
            return m;
        }

        /** Once per trip, after it started, with at least one empty seat; then pending (2). */
        synchronized Object applySubsidy(Account me, String tripId) {
            Trip t = myTrip(me, tripId);
            if (t.auditState != 0) throw ApiError.fail("已申请过空补");
            if (!t.started()) throw ApiError.fail("行程开始后才能申请空补");
            if (SEATS - t.seated() <= 0) throw ApiError.fail("没有空位，无需申请");
            t.auditState = 2;
            return new LinkedHashMap<>();
        }

        /** The track service ids of the order's trip (sid, tid per driver, trid per trip). */
        synchronized Object bindTrack(Account me, String orderId) {
            Sub s = mine(me, orderId);
            if (s.trip.trid == null) s.trip.trid = String.valueOf(next++);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("sid", "1001");
            m.put("tid", String.valueOf(100 + me.id));
            m.put("trid", s.trip.trid);
            return m;
        }

        // ------------------------------------------------------------ helpers

        private void finish(Sub s) {
            double km = (Double) s.p.get("orderKm");
            s.p.put("endTravelTime", now("yyyy-MM-dd HH:mm:ss"));
            s.p.put("startFee", START_FEE);
            s.p.put("orderFee", round(KM_FEE * km));
            s.p.put("payMoney", s.p.get("money"));
            WalletApi.credit(server.store(), s.driverId, ((Number) s.p.get("money")).doubleValue(), s.id);
        }

        private Trip runningTrip(String driverId) {
            for (Trip t : trips.values()) if (t.driverId.equals(driverId) && t.running()) return t;
            return null;
        }

        private Sub sub(String id) {
            Sub s = subs.get(id);
            if (s == null) throw ApiError.fail("订单不存在");
            return s;
        }

        private Sub mine(Account me, String id) {
            Sub s = sub(id);
            if (!String.valueOf(me.id).equals(s.driverId)) throw ApiError.fail("不是您的订单");
            return s;
        }

        private Trip myTrip(Account me, String id) {
            Trip t = trips.get(id);
            if (t == null) throw ApiError.fail("行程不存在");
            if (!t.driverId.equals(String.valueOf(me.id))) throw ApiError.fail("不是您的行程");
            return t;
        }

        private static Map<String, Object> json(Sub s) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", s.id);
            m.put("orderId", s.id);
            m.put("parentOrderId", s.trip == null ? "" : s.trip.id);
            m.put("orderNo", s.no);
            m.put("state", s.state);
            m.put("driverId", s.driverId == null ? "" : s.driverId);
            m.put("serviceLineId", "");
            m.put("serviceName", "快车");
            m.put("isAppointmentOrder", 0);
            m.put("secretPhone", "");
            m.put("linkman", "");
            m.put("linkphone", "");
            m.put("isDepPoint", 1);
            m.put("isDestPoint", 1);
            for (String k : new String[]{"waitTimeDriver", "endTravelTime", "reason", "reasonMark"}) m.put(k, "");
            for (String k : new String[]{"cancelMoney", "startFee", "orderFee", "orderTimeFee", "orderWaitFee",
                    "orderLongKm", "orderLongFee", "orderNightKmFee", "orderNightTimeFee", "couponMoney", "payMoney"}) m.put(k, 0.0);
            m.put("orderTimeMin", "0");
            m.put("orderWaitMin", "0");
            m.putAll(s.p);
            return m;
        }

        private static double num(String v, double def) {
            if (v == null || v.trim().isEmpty()) return def;
            try {
                return Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                throw ApiError.fail("参数格式错误");
            }
        }

        private static double round(double d) {
            return Math.round(d * 100) / 100.0;
        }

        /** Great-circle distance in km. */
        static double km(double lat1, double lon1, double lat2, double lon2) {
            double r = 6371.0;
            double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            return 2 * r * Math.asin(Math.sqrt(a));
        }

        private static String now(String pattern) {
            return new SimpleDateFormat(pattern, Locale.CHINA).format(System.currentTimeMillis());
        }
    }
}
