// Part of the stand-in backend (stubs/server): the driver's profile page (overview, info state), account safety (phone, password, cancellation), evaluations, feedback, and the control calls by which a passenger rates the driver and the platform audits the profile.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * ec/driver/overview {id} (JSON, UserInfoActivity): the driver as models.User (gender as 男/女) with the vehicle
 * (vehicleNo, brand and model from the car list by modelId), orderCount (express orders taken) and
 * cancelRate (the share of them the driver cancelled).
 * driver/getDriverInfoState {id} (form): {status, index, reason}. The profile steps are 1 driver
 * (driverName and idCard), 2 vehicle (vehicleNo), 3 insurance (insuranceImg), 4 face
 * (faceRecognitionUrl), each done when its fields are on the account's profile (driver/register,
 * driver/driverInfoUpdate, driverCarInfoUpdate, driverInsuranceInfoUpdate, driverFaceInfoUpdate).
 * index lists the steps still to do; status 0 while any is missing, 1 when all are submitted, then
 * what the platform's audit says: 2 passed, or 3 refused with the steps to redo (a step is redone
 * when its fields change; all redone gives 1 again).
 * driver/safeZone/updatePhone {driverId, newPhone, newAreaNo, code} (SMS type 14 to the new phone).
 * driver/safeZone/updatePwd {driverId, code, driverPwd (md5)} (SMS type 15 to the driver's phone,
 * checked by smsRecord/checkSms first); the session ends.
 * driver/safeZone/evaluationList {driverId, current, size}: {avgScore, list} newest first.
 * more/feedback {userId, content, userType}: kept per user.
 * driver/driverCancellation {phone, areaNo, code, driverPwd (md5)} (SMS type 18): the account is
 * deleted.
 *
 * <p>Control calls: control/evaluation/add {driverId, score 1-5, tags ("|"-separated), content}
 * (a passenger rates the driver); control/driver/audit {driverId, pass "1"/"0", steps ("1,3"; all
 * when empty), reason} (the platform's review of the profile).
 */
public class ProfileApi implements StubServer.Group {
    private static final Map<Store, Profiles> PROFILES = Collections.synchronizedMap(new WeakHashMap<>());

    /** The evaluations, feedback and audits of a running server (for tests and the start). */
    public static Profiles of(StubServer s) {
        return PROFILES.computeIfAbsent(s.store(), k -> new Profiles(s));
    }

    /** The profile fields that mark each step done: 1 driver, 2 vehicle, 3 insurance, 4 face. */
    static final String[][] STEP_FIELDS = {
            {"driverName", "idCard"},
            {"vehicleNo"},
            {"insuranceImg"},
            {"faceRecognitionUrl"},
    };

    @Override
    public void register(StubServer s) {
        Store store = s.store();
        Profiles p = of(s);
        Map<String, String[]> models = loadModels();

        s.route("ec/driver/overview", req -> {
            Account me = req.login();
            Account a = driver(store, req.str("id", String.valueOf(me.id)));
            Map<String, Object> m = a.detail();
            String[] bm = models.get(a.getString("modelId"));
            m.put("brand", bm != null ? bm[0] : a.getString("brand"));
            m.put("model", bm != null ? bm[1] : "");
            // InfoDriverActivity sends the sex picker's index (0 男, 1 女); the page reads the word.
            String g = a.getString("gender");
            m.put("gender", g.equals("0") ? "男" : g.equals("1") ? "女" : g);
            m.put("vehicleNo", a.getString("vehicleNo"));
            m.put("operatorName", a.getString("operatorName"));
            int[] n = ExpressApi.of(s).counts(String.valueOf(a.id));
            m.put("orderCount", String.valueOf(n[0]));
            m.put("cancelRate", n[0] == 0 ? 0.0 : (double) n[1] / n[0]);
            m.put("balance", 0.0);
            return m;
        });

        s.route("driver/getDriverInfoState", req -> {
            Account me = req.login();
            return p.state(driver(store, req.str("id", String.valueOf(me.id))));
        });

        s.route("driver/safeZone/updatePhone", req -> {
            Account a = mine(store, req);
            String phone = req.need("newPhone", "手机号不能为空");
            if (phone.equals(a.phone())) throw ApiError.fail("新手机号与当前手机号相同");
            if (store.byPhone(phone) != null) throw ApiError.fail("该手机号已注册");
            store.useSms(phone, "14", req.need("code", "验证码不能为空"));
            store.changePhone(a, phone, req.str("newAreaNo", a.areaNo()));
            req.msg("手机号更新成功");
            return null;
        });

        s.route("driver/safeZone/updatePwd", req -> {
            Account a = mine(store, req);
            String pwd = req.need("driverPwd", "密码不能为空");
            store.useSms(a.phone(), "15", req.need("code", "验证码不能为空"));
            a.setMd5Pwd(pwd);
            store.logout(a);
            req.msg("密码修改成功");
            return null;
        });

        s.route("driver/safeZone/evaluationList", req -> {
            Account a = mine(store, req);
            return p.evaluations(String.valueOf(a.id), req.intParam("current", 1), req.intParam("size", 20));
        });

        s.route("more/feedback", req -> {
            Account me = req.login();
            String content = req.need("content", "反馈内容不能为空");
            p.feedback(req.str("userId", String.valueOf(me.id)), req.str("userType", ""), content);
            req.msg("反馈成功");
            return null;
        });

        s.route("driver/driverCancellation", req -> {
            String phone = req.need("phone", "手机号不能为空");
            String code = req.need("code", "验证码不能为空");
            String pwd = req.need("driverPwd", "密码不能为空");
            Account a = store.byPhone(phone);
            if (a == null) throw ApiError.fail("该手机号未注册");
            if (req.account() != null && req.account() != a) throw ApiError.fail("手机号与当前账户不符");
            if (!a.passwordIs(pwd)) throw ApiError.fail("密码错误");
            store.useSms(phone, "18", code);
            store.remove(a);
            StubServer.log("account " + a.id + " cancelled");
            req.msg("帐户已注销");
            return null;
        });

        s.route("control/evaluation/add", req -> p.evaluate(req.need("driverId", "driverId不能为空"),
                req.need("score", "请评分"), req.str("tags", ""), req.str("content", "")));

        s.route("control/driver/audit", req -> {
            Account a = driver(store, req.need("driverId", "driverId不能为空"));
            p.audit(a, "1".equals(req.need("pass", "请给出审核结果")), req.str("steps", ""), req.str("reason", ""));
            return p.state(a);
        });
    }

    /** The account named by id; unknown ones are refused. */
    static Account driver(Store store, String id) {
        Account a = null;
        try {
            a = store.byId(Integer.parseInt(id.trim()));
        } catch (NumberFormatException | NullPointerException ignored) {
        }
        if (a == null) throw ApiError.fail("司机不存在");
        return a;
    }

    /** The signed-in driver, who must be the driverId sent. */
    private static Account mine(Store store, Req req) {
        Account me = req.login();
        Account a = driver(store, req.str("driverId", String.valueOf(me.id)));
        if (a != me) throw ApiError.fail("不是您的账户");
        return a;
    }

    /** modelId ("brandId-n", as RegisterApi numbers them) to {brand name, model name}. */
    private static Map<String, String[]> loadModels() {
        Map<String, String[]> out = new LinkedHashMap<>();
        for (JsonElement e : JsonParser.parseString(Store.resourceText("car_brands.json")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            int n = 0;
            for (JsonElement me : o.getAsJsonArray("models")) {
                out.put(o.get("id").getAsString() + "-" + (++n), new String[]{o.get("name").getAsString(), me.getAsString()});
            }
        }
        return out;
    }

    /** Evaluations, feedback and audit results of one server; every member is synchronized. */
    public static final class Profiles {
        private final StubServer server;
        private final Map<String, List<Map<String, Object>>> evaluations = new LinkedHashMap<>();
        private final Map<String, List<String>> feedback = new LinkedHashMap<>();
        /** Per driver id: the audit's status (2 or 3), and for 3 the redo steps with their fields then. */
        private final Map<Integer, Audit> audits = new LinkedHashMap<>();
        private int next = 1;

        static final class Audit {
            final int status;
            final Map<Integer, String> redo = new LinkedHashMap<>();
            final List<String> reason = new ArrayList<>();

            Audit(int status) {
                this.status = status;
            }
        }

        Profiles(StubServer server) {
            this.server = server;
        }

        /** A passenger rates the driver: score 1-5, tags "|"-separated. Answers the evaluation. */
        public synchronized Map<String, Object> evaluate(String driverId, String score, String tags, String content) {
            Account a = driver(server.store(), driverId);
            double sc;
            try {
                sc = Double.parseDouble(score.trim());
            } catch (NumberFormatException e) {
                throw ApiError.fail("评分格式错误");
            }
            if (sc < 1 || sc > 5) throw ApiError.fail("评分应为1-5分");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", "V" + next++);
            m.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(System.currentTimeMillis()));
            m.put("detail", content == null ? "" : content);
            m.put("templateContent", tags == null ? "" : tags);
            m.put("serviceScore", sc);
            evaluations.computeIfAbsent(String.valueOf(a.id), k -> new ArrayList<>()).add(0, m);
            return new LinkedHashMap<>(m);
        }

        synchronized Map<String, Object> evaluations(String driverId, int page, int size) {
            List<Map<String, Object>> all = evaluations.getOrDefault(driverId, new ArrayList<>());
            double sum = 0;
            for (Map<String, Object> e : all) sum += (Double) e.get("serviceScore");
            int from = Math.max(0, (page - 1) * Math.max(1, size));
            List<Object> list = new ArrayList<>();
            for (int i = from; i < Math.min(all.size(), from + size); i++) list.add(new LinkedHashMap<>(all.get(i)));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("avgScore", all.isEmpty() ? 0.0 : Math.round(sum / all.size() * 100) / 100.0);
            m.put("list", list);
            return m;
        }

        synchronized void feedback(String userId, String userType, String content) {
            feedback.computeIfAbsent(userId, k -> new ArrayList<>()).add(content);
            StubServer.log("feedback from user " + userId + " (type " + userType + "): " + content);
        }

        /** The feedback texts a user sent (for tests). */
        public synchronized List<String> feedbackOf(String userId) {
            return new ArrayList<>(feedback.getOrDefault(userId, new ArrayList<>()));
        }

        /** The platform's review: passed, or refused with the steps to redo (all when empty). */
        public synchronized void audit(Account a, boolean pass, String steps, String reason) {
            if (!missing(a).isEmpty()) throw ApiError.fail("资料未提交完整，无法审核");
            Audit au = new Audit(pass ? 2 : 3);
            if (!pass) {
                for (String st : (steps == null || steps.trim().isEmpty() ? "1,2,3,4" : steps).split(",")) {
                    int k;
                    try {
                        k = Integer.parseInt(st.trim());
                    } catch (NumberFormatException e) {
                        throw ApiError.fail("步骤格式错误");
                    }
                    if (k < 1 || k > 4) throw ApiError.fail("步骤应为1-4");
                    au.redo.put(k, fields(a, k));
                }
                if (reason != null && !reason.isEmpty()) au.reason.add(reason);
            }
            audits.put(a.id, au);
        }

        /** {status, index, reason} as driver/getDriverInfoState answers it. */
        synchronized Map<String, Object> state(Account a) {
            List<Integer> index = missing(a);
            List<String> reason = new ArrayList<>();
            int status;
            Audit au = audits.get(a.id);
            if (!index.isEmpty()) {
                status = 0;
            } else if (au == null) {
                status = 1;
            } else if (au.status == 2) {
                status = 2;
            } else {
                for (Map.Entry<Integer, String> e : au.redo.entrySet()) {
                    if (fields(a, e.getKey()).equals(e.getValue())) index.add(e.getKey());
                }
                status = index.isEmpty() ? 1 : 3;
                if (status == 3) reason.addAll(au.reason);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("status", status);
            m.put("index", index);
            m.put("reason", reason);
            return m;
        }

        /** The steps (1-4) whose fields are not all on the profile. */
        private static List<Integer> missing(Account a) {
            List<Integer> out = new ArrayList<>();
            for (int k = 1; k <= STEP_FIELDS.length; k++) {
                for (String f : STEP_FIELDS[k - 1]) {
                    if (a.getString(f).trim().isEmpty()) {
                        out.add(k);
                        break;
                    }
                }
            }
            return out;
        }

        private static String fields(Account a, int step) {
            StringBuilder sb = new StringBuilder();
            for (String f : STEP_FIELDS[step - 1]) sb.append(a.getString(f)).append('\u0001');
            return sb.toString();
        }
    }
}
