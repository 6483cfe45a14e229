// Part of the stand-in backend (stubs/server): the driver's wallet (balance, bank card, trade password, withdrawals, income, deduction and withdrawal records) and its control calls.
package stubserver;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One wallet per driver. Income (finished express orders through {@link #credit}, or the control
 * call) raises the balance, deductions and withdrawal applications lower it. This week's income
 * (from Monday 00:00) can only be withdrawn from next week on; a withdrawal needs a bound card, the
 * trade password and at least {@link #MIN_WITHDRAW} yuan.
 *
 * <p>Endpoints (JSON bodies): driver/wallet/home {id}; driver/wallet/bindBank {driverId, bankName,
 * cardNo, idCard, ownerName (the three Base64), payPwd (md5; needed unless a password is set: then
 * the card is changed)}; driver/wallet/checkPayPwd {payPwd, driverId}; driver/wallet/balanceWithdraw
 * {moeny (the key the app sends), payPwd, driverId}; driver/wallet/walletDetail, penaltyList,
 * settlementRecord {driverId, current, size, beginTime?, endTime? (yyyy-MM-dd, inclusive)};
 * safeZone/updatePayPwd {driverId, payPwd (old), newPayPwd}; safeZone/resetPayPwd {driverId, phone,
 * areaNo, payPwd, code (SMS type 4 or 0)}. A wrong trade password answers code 2, "支付密码错误".
 *
 * <p>Control calls: control/wallet/income and control/wallet/penalty {driverId, money, remark?,
 * createTime? ("yyyy-MM-dd HH:mm:ss")}.
 */
public class WalletApi implements StubServer.Group {
    static final double MIN_WITHDRAW = 100.0;
    /** Code of a wrong trade password (WithdrawActivity offers retry or "忘记密码" for it). */
    static final int WRONG_PAY_PWD = 2;
    static final String SETTLEMENT_DAY = "二";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Map<Store, Wallets> WALLETS = Collections.synchronizedMap(new WeakHashMap<>());

    /** The wallets of a running server (for tests and the start). */
    public static Wallets of(StubServer s) {
        return of(s.store());
    }

    static Wallets of(Store store) {
        return WALLETS.computeIfAbsent(store, Wallets::new);
    }

    /** A finished order's fare goes to its driver's income (called by the order groups). */
    public static void credit(Store store, String driverId, double amount, String orderId) {
        if (amount > 0) of(store).income(driverId, amount, "快车订单", null, orderId);
    }

    @Override
    public void register(StubServer s) {
        Wallets w = of(s);
        s.route("driver/wallet/home", req -> w.home(me(req, "id")));
        s.route("driver/wallet/bindBank", req -> w.bind(me(req, "driverId"), req));
        s.route("driver/wallet/checkPayPwd", req -> {
            w.checkPwd(me(req, "driverId"), req.need("payPwd", "请输入交易密码"));
            return new LinkedHashMap<>();
        });
        s.route("driver/wallet/balanceWithdraw", req -> w.withdraw(me(req, "driverId"),
                req.need("moeny", "请输入提现金额"), req.need("payPwd", "请输入交易密码")));
        s.route("driver/wallet/walletDetail", req -> {
            Wallet my = w.wallet(me(req, "driverId"));
            List<Map<String, Object>> rows = w.filter(my.income, req);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("sumMoney", sum(rows, "money"));
            m.put("list", page(rows, req));
            return m;
        });
        s.route("driver/wallet/penaltyList", req -> page(w.filter(w.wallet(me(req, "driverId")).penalties, req), req));
        s.route("driver/wallet/settlementRecord", req -> {
            List<Map<String, Object>> rows = w.filter(w.wallet(me(req, "driverId")).settlements, req);
            double total = 0;
            for (Map<String, Object> r : rows) if (!Integer.valueOf(2).equals(r.get("auditState"))) total += (Double) r.get("applyMoney");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("totalMoney", round(total));
            m.put("list", page(rows, req));
            return m;
        });
        s.route("safeZone/updatePayPwd", req -> {
            Account a = me(req, "driverId");
            w.checkPwd(a, req.need("payPwd", "请输入原交易密码"));
            w.setPwd(a, req.need("newPayPwd", "请输入新交易密码"));
            req.msg("交易密码修改成功");
            return new LinkedHashMap<>();
        });
        s.route("safeZone/resetPayPwd", req -> {
            Account a = me(req, "driverId");
            String phone = req.need("phone", "手机号不能为空");
            if (!phone.equals(a.phone())) throw ApiError.fail("手机号与账户不符");
            String pwd = req.need("payPwd", "请输入交易密码");
            String code = req.need("code", "验证码不能为空");
            // ValidPhoneActivity (from withdrawing) asks for type 4, ValidCodeActivity for type 0.
            s.store().useSms(phone, code.equals(s.store().lastSmsCode(phone, "4")) ? "4" : "0", code);
            w.setPwd(a, pwd);
            req.msg("交易密码重置成功");
            return new LinkedHashMap<>();
        });

        s.route("control/wallet/income", req -> w.income(req.need("driverId", "driverId不能为空"),
                money(req.need("money", "金额不能为空")), req.str("remark", "快车订单"), req.str("createTime"), null));
        s.route("control/wallet/penalty", req -> w.penalty(req.need("driverId", "driverId不能为空"),
                money(req.need("money", "金额不能为空")), req.str("remark", "取消订单扣款"), req.str("createTime")));
    }

    /** The account of the token; the driver id the app sends must be its own. */
    private static Account me(Req req, String key) {
        Account a = req.login();
        String id = req.str(key);
        if (id != null && !id.isEmpty() && !id.equals(String.valueOf(a.id))) throw ApiError.fail("无权操作该钱包");
        return a;
    }

    /** One driver's wallet. */
    static final class Wallet {
        double balance;
        String bankName, cardNo, idCard, ownerName, payPwd;
        final List<Map<String, Object>> income = new ArrayList<>();
        final List<Map<String, Object>> penalties = new ArrayList<>();
        final List<Map<String, Object>> settlements = new ArrayList<>();
    }

    /** All wallets of one server. Every member is synchronized on it. */
    public static final class Wallets {
        private final Store store;
        private final Map<String, Wallet> byDriver = new LinkedHashMap<>();
        private int next = 1;

        Wallets(Store store) {
            this.store = store;
        }

        synchronized Wallet wallet(Account a) {
            return wallet(String.valueOf(a.id));
        }

        private Wallet wallet(String driverId) {
            return byDriver.computeIfAbsent(driverId, k -> new Wallet());
        }

        /** The balance of the driver's wallet (for tests). */
        public synchronized double balance(String driverId) {
            return wallet(driverId).balance;
        }

        /** The md5 trade password, or null when none is set (for tests). */
        public synchronized String payPwd(String driverId) {
            return wallet(driverId).payPwd;
        }

        /** The bank card as stored: {bankName, cardNo, idCard, ownerName} (Base64 as sent), or null. */
        public synchronized Map<String, String> card(String driverId) {
            Wallet w = wallet(driverId);
            if (w.cardNo == null) return null;
            Map<String, String> m = new LinkedHashMap<>();
            m.put("bankName", w.bankName);
            m.put("cardNo", w.cardNo);
            m.put("idCard", w.idCard);
            m.put("ownerName", w.ownerName);
            return m;
        }

        /** Adds income; createTime null means now. Answers the record. */
        public synchronized Map<String, Object> income(String driverId, double money, String remark, String createTime, String orderId) {
            if (money <= 0) throw ApiError.fail("金额必须大于0");
            Wallet w = wallet(driverId);
            Map<String, Object> r = record(money, 1, remark, createTime);
            if (orderId != null) r.put("orderId", orderId);
            w.income.add(r);
            w.balance = round(w.balance + money);
            StubServer.log("wallet " + driverId + ": income " + money + " (" + remark + "), balance " + w.balance);
            return r;
        }

        /** Adds a deduction (lowers the balance); createTime null means now. Answers the record. */
        public synchronized Map<String, Object> penalty(String driverId, double money, String remark, String createTime) {
            if (money <= 0) throw ApiError.fail("金额必须大于0");
            Wallet w = wallet(driverId);
            Map<String, Object> r = record(money, 2, remark, createTime);
            w.penalties.add(r);
            w.balance = round(w.balance - money);
            StubServer.log("wallet " + driverId + ": deduction " + money + " (" + remark + "), balance " + w.balance);
            return r;
        }

        private Map<String, Object> record(double money, int type, String remark, String createTime) {
            String time = createTime == null || createTime.isEmpty() ? LocalDateTime.now().format(TIME) : createTime;
            try {
                LocalDateTime.parse(time, TIME);
            } catch (DateTimeParseException e) {
                throw ApiError.fail("时间格式错误: " + time);
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", String.valueOf(next++));
            r.put("money", round(money));
            r.put("type", type);
            r.put("remark", remark);
            r.put("createTime", time);
            return r;
        }

        synchronized Map<String, Object> home(Account a) {
            Wallet w = wallet(a);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("balanceMoney", w.balance);
            m.put("weekOrderMoney", weekIncome(w));
            m.put("orderMoney", sum(w.income, "money"));
            m.put("cancelOrderMoney", sum(w.penalties, "money"));
            m.put("weekSettlementDay", SETTLEMENT_DAY);
            // The app counts the card as bound when "cardNo" is there at all.
            if (w.cardNo != null) {
                m.put("cardNo", w.cardNo);
                m.put("bankName", w.bankName);
                m.put("ownerName", w.ownerName);
            }
            return m;
        }

        synchronized Map<String, Object> bind(Account a, Req req) {
            Wallet w = wallet(a);
            String bankName = req.need("bankName", "银行名称不能为空");
            String cardNo = req.need("cardNo", "银行卡号不能为空");
            String idCard = req.need("idCard", "身份证号不能为空");
            String ownerName = req.need("ownerName", "持卡人姓名不能为空");
            String card = decode(cardNo), id = decode(idCard);
            if (decode(ownerName).trim().isEmpty()) throw ApiError.fail("持卡人姓名不能为空");
            if (!card.matches("\\d{16,19}")) throw ApiError.fail("请输入正确银行卡号");
            if (!id.matches("\\d{15}|\\d{17}[0-9Xx]")) throw ApiError.fail("身份证格式不正确");
            String pwd = req.str("payPwd");
            if ((pwd == null || pwd.isEmpty()) && w.payPwd == null) throw ApiError.fail("请设置交易密码");
            w.bankName = bankName;
            w.cardNo = cardNo;
            w.idCard = idCard;
            w.ownerName = ownerName;
            if (pwd != null && !pwd.isEmpty()) w.payPwd = pwd;
            req.msg("绑定成功");
            return new LinkedHashMap<>(card(String.valueOf(a.id)));
        }

        synchronized void setPwd(Account a, String md5) {
            wallet(a).payPwd = md5;
        }

        synchronized void checkPwd(Account a, String md5) {
            Wallet w = wallet(a);
            if (w.payPwd == null) throw ApiError.fail("请先设置交易密码");
            if (!w.payPwd.equalsIgnoreCase(md5)) throw new ApiError(WRONG_PAY_PWD, "支付密码错误");
        }

        synchronized Map<String, Object> withdraw(Account a, String amount, String md5) {
            Wallet w = wallet(a);
            if (w.cardNo == null) throw ApiError.fail("请先绑定银行卡");
            double money = money(amount);
            checkPwd(a, md5);
            if (money < MIN_WITHDRAW) throw ApiError.fail("提现金额需大于100元");
            if (money > round(w.balance - weekIncome(w))) throw ApiError.fail("提现金额大于可提现金额");
            w.balance = round(w.balance - money);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", String.valueOf(next++));
            r.put("applyMoney", money);
            r.put("auditState", 0);
            r.put("auditTime", "");
            r.put("auditMark", "");
            r.put("createTime", LocalDateTime.now().format(TIME));
            w.settlements.add(r);
            StubServer.log("wallet " + a.id + ": withdrawal of " + money + " applied, balance " + w.balance);
            Map<String, Object> m = new LinkedHashMap<>(r);
            m.put("balanceMoney", w.balance);
            return m;
        }

        /** Income since this Monday 00:00. */
        private double weekIncome(Wallet w) {
            String monday = LocalDate.now().with(DayOfWeek.MONDAY).atStartOfDay().format(TIME);
            double s = 0;
            for (Map<String, Object> r : w.income) if (((String) r.get("createTime")).compareTo(monday) >= 0) s += (Double) r.get("money");
            return round(s);
        }

        /** Rows within beginTime..endTime (days, inclusive), newest first. */
        synchronized List<Map<String, Object>> filter(List<Map<String, Object>> rows, Req req) {
            String begin = day(req.str("beginTime"));
            String end = day(req.str("endTime"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> r : rows) {
                String d = ((String) r.get("createTime")).substring(0, 10);
                if (begin != null && d.compareTo(begin) < 0) continue;
                if (end != null && d.compareTo(end) > 0) continue;
                out.add(new LinkedHashMap<>(r));
            }
            out.sort((x, y) -> ((String) y.get("createTime")).compareTo((String) x.get("createTime")));
            return out;
        }
    }

    private static String day(String v) {
        if (v == null || v.isEmpty()) return null;
        try {
            return LocalDate.parse(v.trim()).toString();
        } catch (DateTimeParseException e) {
            throw ApiError.fail("时间格式错误: " + v);
        }
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> rows, Req req) {
        int current = Math.max(1, req.intParam("current", 1));
        int size = Math.max(1, req.intParam("size", 20));
        int from = Math.min(rows.size(), (current - 1) * size);
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
    }

    private static double sum(List<Map<String, Object>> rows, String key) {
        double s = 0;
        for (Map<String, Object> r : rows) s += (Double) r.get(key);
        return round(s);
    }

    private static String decode(String b64) {
        try {
            return new String(Base64.getDecoder().decode(b64), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw ApiError.fail("参数格式错误");
        }
    }

    static double money(String v) {
        try {
            return round(Double.parseDouble(v.trim()));
        } catch (NumberFormatException e) {
            throw ApiError.fail("金额格式错误");
        }
    }

    static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }
}
