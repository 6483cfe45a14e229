// Part of the stand-in backend (stubs/server): in-city (城际) trips: dispatch, the five driving steps, track binding, fare payment and cancellation, with their pushes.
package stubserver;

import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-city trips. A trip (the parent order, id "T…") runs on one line and carries passengers (child
 * orders, id "P…"); the driver takes each passenger through the states 3 go to pick-up, 4 heading
 * to pick-up, 5 at pick-up, 6 on board, 7 in service, 9 delivered (20 cancelled). payState 0 is
 * unpaid, 2 paid.
 *
 * <p>Endpoints (all need the driver's token; JSON bodies unless said):
 * <ul>
 * <li>ec/driver/getOrderInfo with serviceLineId (the express group owns the path and asks
 *     {@link Trips#orderInfo}): {orderId: trip, serviceLineId} → the trip's passengers that are not cancelled.</li>
 * <li>cj/driver/sbOrder/toDepAddress 3→4, arriveDepAddress 4→5 (waitTimeDriver set),
 *     confirmOnCar 5→6, beganToTravel 6→7 (every passenger of the trip must be on board; all go
 *     to 7), completeTheTravel 7→9 (the fare must be paid): {orderId, serviceLineId} → the passenger.
 *     A step out of order is refused.</li>
 * <li>cj/driver/sbOrder/bindAmapTrack (GET {driverId, orderId}, passenger in service) → {sid, tid, trid}.</li>
 * <li>cj/driver/sbOrder/driverConfrimOrderPaid {orderId, driverSaveMoney}: the driver took the fare → [].</li>
 * <li>pay/driverWechatPay (form {orderNo, body, price}) → WeChat pay parameters;
 *     pay/driverAliPay (form {orderNo, subject, body, price}) → {orderInfo}. Only for an unpaid
 *     passenger in service, at the passenger's fare. The payment itself never completes here.</li>
 * </ul>
 * Control (passengers are outside the app): {@link Trips#dispatch}, {@link Trips#join},
 * {@link Trips#pay}, {@link Trips#cancelPassenger}, {@link Trips#cancelTrip}, also as HTTP
 * {@code control/intercity/dispatch|join|pay|cancelPassenger|cancelTrip} for the start; each pushes
 * to the driver (123 new order, 125 paid, 30/127 passenger cancelled, 126 trip cancelled).
 * Dispatch takes the trip's line from the caller: serviceLineId, depCityName, destCityName,
 * depAddress/depLat/depLon (start station) and destAddress/destLat/destLon (end station); HTTP dispatch
 * sends them as its parameters. Dispatch and join take each passenger from the caller: nickName, phone,
 * ridingNum (seats), depAddress/depLat/depLon (pick-up), destAddress/destLat/destLon (drop-off),
 * payMoney (fare) and an optional mark; HTTP dispatch sends them as the JSON array {@code passengers},
 * join as its parameters.
 */
public class InCityApi implements StubServer.Group {

    private static final Map<StubServer, Trips> BY_SERVER = new ConcurrentHashMap<>();

    /** The in-city store of a started server (for tests and the start). */
    public static Trips trips(StubServer s) {
        return BY_SERVER.get(s);
    }

    /** A field of a control call's passenger or line ({@code what}); refused when it is missing. */
    private static String given(Map<String, String> in, String what, String key) {
        String v = in.get(key);
        if (v == null || v.trim().isEmpty()) throw ApiError.fail(what + "信息不全: " + key);
        return v.trim();
    }

    /** A number field of a control call's passenger or line; refused when it is missing or not a number. */
    private static double number(Map<String, String> in, String what, String key) {
        try {
            return Double.parseDouble(given(in, what, key));
        } catch (NumberFormatException e) {
            throw ApiError.fail("参数格式错误: " + key);
        }
    }

    /** One passenger of a trip (a child order). */
    static final class Passenger {
        final String orderId, orderNo, nickName, phone, easemobId;
        final int ridingNum;
        final double payMoney;
        final String depAddress, destAddress;
        final double depLat, depLon, destLat, destLon;
        final String mark;
        int state = 3;
        int payState = 0;
        String waitTimeDriver = "";
        final Trip trip;

        /** The passenger as the control call gives it; refused when a field is missing or not a number. */
        Passenger(Trip trip, int n, Map<String, String> in) {
            this.trip = trip;
            this.orderId = "P" + n;
            this.orderNo = "CJ" + (20240000 + n);
            this.nickName = given(in, "乘客", "nickName");
            this.phone = given(in, "乘客", "phone");
            this.easemobId = "passenger" + n;
            this.ridingNum = (int) number(in, "乘客", "ridingNum");
            this.payMoney = number(in, "乘客", "payMoney");
            this.depAddress = given(in, "乘客", "depAddress");
            this.destAddress = given(in, "乘客", "destAddress");
            this.depLat = number(in, "乘客", "depLat");
            this.depLon = number(in, "乘客", "depLon");
            this.destLat = number(in, "乘客", "destLat");
            this.destLon = number(in, "乘客", "destLon");
            this.mark = in.get("mark");
        }

        boolean active() { return state < 20; }

        Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", orderId);
            m.put("orderId", orderId);
            m.put("orderNo", orderNo);
            m.put("state", state);
            m.put("payState", payState);
            m.put("payMoney", payMoney);
            m.put("money", payMoney);
            m.put("nickName", nickName);
            m.put("avatar", "");
            m.put("easemobId", easemobId);
            m.put("phone", phone);
            m.put("linkphone", phone);
            m.put("secretPhone", "");
            m.put("ridingNum", String.valueOf(ridingNum));
            m.put("ridingTime", trip.orderTime);
            m.put("depAddress", depAddress);
            m.put("depLat", depLat);
            m.put("depLon", depLon);
            m.put("destAddress", destAddress);
            m.put("destLat", destLat);
            m.put("destLon", destLon);
            m.put("mark", mark);
            m.put("serviceLineId", trip.lineId);
            m.put("waitTimeDriver", waitTimeDriver);
            m.put("driverId", trip.driverId);
            m.put("userId", "u" + orderId);
            return m;
        }
    }

    /** A trip: the parent order on the caller's line, dispatched to one driver. */
    static final class Trip {
        final String id, driverId, lineId, orderTime;
        final String orderType = "城际拼车";
        final String depCityName, destCityName;
        final String depAddress, destAddress;
        final double depLat, depLon, destLat, destLon;
        final List<Passenger> passengers = new CopyOnWriteArrayList<>();
        boolean cancelled;

        /** The trip on the line as the control call gives it; refused when a field is missing or not a number. */
        Trip(String id, String driverId, Map<String, String> line, String orderTime) {
            this.id = id;
            this.driverId = driverId;
            this.lineId = given(line, "线路", "serviceLineId");
            this.orderTime = orderTime;
            this.depCityName = given(line, "线路", "depCityName");
            this.destCityName = given(line, "线路", "destCityName");
            this.depAddress = given(line, "线路", "depAddress");
            this.destAddress = given(line, "线路", "destAddress");
            this.depLat = number(line, "线路", "depLat");
            this.depLon = number(line, "线路", "depLon");
            this.destLat = number(line, "线路", "destLat");
            this.destLon = number(line, "线路", "destLon");
        }

        List<Passenger> activePassengers() {
            List<Passenger> out = new ArrayList<>();
            for (Passenger p : passengers) if (p.active()) out.add(p);
            return out;
        }

        /** The push-123 body (models.PushOrder). */
        Map<String, Object> pushOrder() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("orderId", id);
            m.put("parentOrderId", id);
            m.put("serviceLineId", lineId);
            m.put("orderType", orderType);
            m.put("orderTime", orderTime);
            m.put("depAddress", depAddress);
            m.put("destAddress", destAddress);
            m.put("depLat", depLat);
            m.put("depLon", depLon);
            m.put("destLat", destLat);
            m.put("destLon", destLon);
            int seats = 0;
            double money = 0;
            for (Passenger p : activePassengers()) {
                seats += p.ridingNum;
                money += p.payMoney;
            }
            m.put("peopleNum", seats);
            m.put("money", money);
            m.put("distance", 0.0);
            m.put("mark", "");
            return m;
        }

        /**
         * A row of the order history (models.Order of the trip). Its state is the trip's (Order.tripStateStr):
         * 1 dispatched, 2 the driver set out (a passenger at 4-6), 3 travelling (a passenger at 7),
         * 4 finished (every passenger left delivered); 20 cancelled.
         */
        Map<String, Object> listRow() {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Passenger> active = activePassengers();
            boolean done = !active.isEmpty();
            int state = 1;
            double total = 0;
            for (Passenger p : active) {
                if (p.state != 9) {
                    done = false;
                    state = Math.max(state, p.state == 7 ? 3 : p.state > 3 ? 2 : 1);
                }
                total += p.payMoney;
            }
            m.put("id", id);
            m.put("orderId", id);
            m.put("serviceLineId", lineId);
            m.put("serviceName", "城际");
            m.put("orderType", orderType);
            m.put("ridingTime", orderTime);
            m.put("createTime", orderTime);
            m.put("depAddress", depAddress);
            m.put("destAddress", destAddress);
            m.put("depCityName", depCityName);
            m.put("destCityName", destCityName);
            m.put("payMoney", total);
            m.put("money", total);
            m.put("state", cancelled ? 20 : done ? 4 : state);
            return m;
        }
    }

    /** The in-city store of one server, and the control calls. Every member is synchronized on it. */
    public static final class Trips {
        private final StubServer server;
        private final Map<String, Trip> trips = new LinkedHashMap<>();
        private final Map<String, Passenger> passengers = new LinkedHashMap<>();
        private final Map<String, String[]> tracks = new LinkedHashMap<>();
        private final List<String> pushes = new ArrayList<>();
        private int next = 1001;

        Trips(StubServer server) {
            this.server = server;
        }

        /**
         * Dispatches a new trip on the caller's line with the caller's passengers (all at state 3, unpaid)
         * to the driver and pushes 123; answers the trip id.
         */
        public synchronized String dispatch(String driverId, Map<String, String> line, List<Map<String, String>> given) {
            if (given.isEmpty()) throw ApiError.fail("至少一位乘客");
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                    .format(System.currentTimeMillis() + 3600_000L);
            Trip t = new Trip("T" + next++, driverId, line, time);
            List<Passenger> list = new ArrayList<>();
            for (Map<String, String> in : given) list.add(new Passenger(t, next++, in));
            trips.put(t.id, t);
            for (Passenger p : list) addPassenger(p);
            push(driverId, 123, t.pushOrder());
            return t.id;
        }

        /** The caller's passenger joins an open trip; pushes 123 for the trip again. Answers the passenger's order id. */
        public synchronized String join(String tripId, Map<String, String> given) {
            Trip t = trip(tripId);
            if (t.cancelled) throw ApiError.fail("行程已取消");
            Passenger p = addPassenger(new Passenger(t, next++, given));
            push(t.driverId, 123, t.pushOrder());
            return p.orderId;
        }

        /** The passenger pays the fare in the passenger app: paid, push 125. */
        public synchronized void pay(String orderId) {
            Passenger p = passenger(orderId);
            if (!p.active()) throw ApiError.fail("订单已取消");
            if (p.payState == 2) throw ApiError.fail("订单已支付");
            p.payState = 2;
            Map<String, Object> bean = new LinkedHashMap<>();
            bean.put("orderId", p.orderId);
            bean.put("state", String.valueOf(p.state));
            bean.put("message", p.nickName + "已支付");
            push(p.trip.driverId, 125, bean);
        }

        /** The passenger cancels (code 30) or the service cancels the passenger (code 127); pushes the order id. */
        public synchronized void cancelPassenger(String orderId, int code) {
            if (code != 30 && code != 127) throw ApiError.fail("参数错误: code");
            Passenger p = passenger(orderId);
            if (!p.active()) throw ApiError.fail("订单已取消");
            if (p.state >= 7) throw ApiError.fail("行程已开始，不能取消");
            p.state = 20;
            push(p.trip.driverId, code, p.orderId);
        }

        /** The whole trip is cancelled: every passenger not yet delivered is cancelled, push 126. */
        public synchronized void cancelTrip(String tripId) {
            Trip t = trip(tripId);
            if (t.cancelled) throw ApiError.fail("行程已取消");
            t.cancelled = true;
            for (Passenger p : t.passengers) if (p.active() && p.state != 9) p.state = 20;
            Map<String, Object> bean = new LinkedHashMap<>();
            bean.put("orderId", t.id);
            bean.put("state", "20");
            bean.put("message", "行程已取消");
            push(t.driverId, 126, bean);
        }

        /** The trip's passengers as getOrderInfo answers them. */
        public synchronized List<Map<String, Object>> passengersOf(String tripId) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Passenger p : trip(tripId).activePassengers()) out.add(p.toMap());
            return out;
        }

        /** One passenger (models.Order map). */
        public synchronized Map<String, Object> passengerMap(String orderId) {
            return passenger(orderId).toMap();
        }

        public synchronized int state(String orderId) { return passenger(orderId).state; }

        public synchronized int payState(String orderId) { return passenger(orderId).payState; }

        /** Every push sent so far, as the app receives it: {"code":..,"data":"<json text>"}. */
        public synchronized List<String> pushes() { return new ArrayList<>(pushes); }

        public synchronized String lastPush() { return pushes.isEmpty() ? null : pushes.get(pushes.size() - 1); }

        // ------------------------------------------------------------ inside

        private Passenger addPassenger(Passenger p) {
            p.trip.passengers.add(p);
            passengers.put(p.orderId, p);
            return p;
        }

        private Trip trip(String id) {
            Trip t = id == null ? null : trips.get(id);
            if (t == null) throw ApiError.fail("订单不存在");
            return t;
        }

        private Passenger passenger(String id) {
            Passenger p = id == null ? null : passengers.get(id);
            if (p == null) throw ApiError.fail("订单不存在");
            return p;
        }

        private void push(String driverId, int code, Object data) {
            com.google.gson.JsonObject msg = new com.google.gson.JsonObject();
            msg.addProperty("code", code);
            msg.addProperty("data", data instanceof String ? (String) data : StubServer.GSON.toJson(data));
            pushes.add(msg.toString());
            server.push(driverId, code, data);
        }

        /** The driver's own passenger, for the driving steps. */
        private Passenger mine(Req req) {
            Account me = req.login();
            Passenger p = passenger(req.need("orderId", "订单id不能为空"));
            if (!p.trip.driverId.equals(String.valueOf(me.id))) throw ApiError.fail("订单不存在");
            if (!p.active()) throw ApiError.fail("订单已取消");
            return p;
        }

        private Passenger step(Req req, int from, int to) {
            Passenger p = mine(req);
            if (p.state != from) throw ApiError.fail("订单状态已变更，请刷新后重试");
            p.state = to;
            return p;
        }

        synchronized Object orderInfo(Req req) {
            Account me = req.login();
            Trip t = trip(req.need("orderId", "订单id不能为空"));
            if (!t.driverId.equals(String.valueOf(me.id)) || !t.lineId.equals(req.str("serviceLineId")))
                throw ApiError.fail("订单不存在");
            List<Object> out = new ArrayList<>();
            for (Passenger p : t.activePassengers()) out.add(p.toMap());
            return out;
        }

        synchronized List<Object> orderList(Req req) {
            Account me = req.login();
            List<Object> out = new ArrayList<>();
            for (Trip t : trips.values()) if (t.driverId.equals(String.valueOf(me.id))) out.add(t.listRow());
            return out;
        }

        synchronized Object toDepAddress(Req req) { return step(req, 3, 4).toMap(); }

        synchronized Object arriveDepAddress(Req req) {
            Passenger p = step(req, 4, 5);
            p.waitTimeDriver = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(System.currentTimeMillis());
            return p.toMap();
        }

        synchronized Object confirmOnCar(Req req) { return step(req, 5, 6).toMap(); }

        synchronized Object beganToTravel(Req req) {
            Passenger p = mine(req);
            if (p.state != 6) throw ApiError.fail("订单状态已变更，请刷新后重试");
            for (Passenger o : p.trip.activePassengers()) {
                if (o.state < 6) throw ApiError.fail("还有乘客未上车，请接到全部乘客后再开始行程");
            }
            for (Passenger o : p.trip.activePassengers()) if (o.state == 6) o.state = 7;
            return p.toMap();
        }

        synchronized Object completeTheTravel(Req req) {
            Passenger p = mine(req);
            if (p.state != 7) throw ApiError.fail("订单状态已变更，请刷新后重试");
            if (p.payState != 2) throw ApiError.fail("乘客尚未支付车费");
            p.state = 9;
            return p.toMap();
        }

        synchronized Object bindAmapTrack(Req req) {
            Passenger p = mine(req);
            if (!String.valueOf(req.login().id).equals(req.str("driverId"))) throw ApiError.fail("司机不存在");
            if (p.state != 7) throw ApiError.fail("行程未开始");
            String[] ids = tracks.get(p.orderId);
            if (ids == null) {
                ids = new String[]{"100001", String.valueOf(200000 + req.login().id), String.valueOf(300000 + tracks.size() + 1)};
                tracks.put(p.orderId, ids);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("sid", ids[0]);
            m.put("tid", ids[1]);
            m.put("trid", ids[2]);
            return m;
        }

        synchronized Object driverConfirmOrderPaid(Req req) {
            Passenger p = mine(req);
            if (p.state != 7) throw ApiError.fail("订单状态已变更，请刷新后重试");
            if (p.payState == 2) throw ApiError.fail("订单已支付");
            req.need("driverSaveMoney", "金额不能为空");
            p.payState = 2;
            return new ArrayList<>();
        }

        /** The unpaid passenger in service whose fare the driver pays, checked against orderNo and price. */
        private Passenger payable(Req req) {
            Account me = req.login();
            String orderNo = req.need("orderNo", "订单编号不能为空");
            Passenger p = null;
            for (Passenger o : passengers.values()) if (o.orderNo.equals(orderNo)) p = o;
            if (p == null || !p.trip.driverId.equals(String.valueOf(me.id))) throw ApiError.fail("订单不存在");
            if (!p.active()) throw ApiError.fail("订单已取消");
            if (p.payState == 2) throw ApiError.fail("订单已支付");
            if (p.state != 7) throw ApiError.fail("行程未开始，不能支付");
            double price;
            try {
                price = Double.parseDouble(req.need("price", "金额不能为空"));
            } catch (NumberFormatException e) {
                throw ApiError.fail("金额格式错误");
            }
            if (Math.abs(price - p.payMoney) > 0.001) throw ApiError.fail("支付金额与订单金额不符");
            return p;
        }

        synchronized Object wechatPay(Req req) {
            Passenger p = payable(req);
            long ts = System.currentTimeMillis() / 1000;
            String prepayId = "wx" + ts + p.orderNo;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("appid", "wx0000000000000000");
            m.put("partnerid", "1900000109");
            m.put("prepayid", prepayId);
            m.put("package", "Sign=WXPay");
            m.put("noncestr", Req.md5(prepayId).substring(0, 16));
            m.put("timestamp", String.valueOf(ts));
            m.put("sign", Req.md5(prepayId + ts).toUpperCase(Locale.ROOT));
            return m;
        }

        synchronized Object aliPay(Req req) {
            Passenger p = payable(req);
            String biz = "{\"out_trade_no\":\"" + p.orderNo + "\",\"total_amount\":\"" + p.payMoney
                    + "\",\"subject\":\"" + req.str("subject", "") + "\"}";
            String info = "app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&biz_content=" + biz;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("orderInfo", info + "&sign=" + Req.md5(info));
            return m;
        }
    }

    @Override
    public void register(StubServer s) {
        Trips t = new Trips(s);
        BY_SERVER.put(s, t);

        s.route("cj/driver/sbOrder/toDepAddress", t::toDepAddress);
        s.route("cj/driver/sbOrder/arriveDepAddress", t::arriveDepAddress);
        s.route("cj/driver/sbOrder/confirmOnCar", t::confirmOnCar);
        s.route("cj/driver/sbOrder/beganToTravel", t::beganToTravel);
        s.route("cj/driver/sbOrder/completeTheTravel", t::completeTheTravel);
        s.route("cj/driver/sbOrder/bindAmapTrack", t::bindAmapTrack);
        s.route("cj/driver/sbOrder/driverConfrimOrderPaid", t::driverConfirmOrderPaid);
        s.route("pay/driverWechatPay", t::wechatPay);
        s.route("pay/driverAliPay", t::aliPay);

        // control: what passengers and dispatchers do outside the app
        s.route("control/intercity/dispatch", req -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("tripId", t.dispatch(req.need("driverId", "driverId不能为空"), req.params(),
                    StubServer.GSON.fromJson(req.need("passengers", "乘客不能为空"),
                            new TypeToken<List<Map<String, String>>>() {}.getType())));
            return m;
        });
        s.route("control/intercity/join", req -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("orderId", t.join(req.need("tripId", "tripId不能为空"), req.params()));
            return m;
        });
        s.route("control/intercity/pay", req -> {
            t.pay(req.need("orderId", "orderId不能为空"));
            return null;
        });
        s.route("control/intercity/cancelPassenger", req -> {
            t.cancelPassenger(req.need("orderId", "orderId不能为空"), req.intParam("code", 30));
            return null;
        });
        s.route("control/intercity/cancelTrip", req -> {
            t.cancelTrip(req.need("tripId", "tripId不能为空"));
            return null;
        });
    }
}
