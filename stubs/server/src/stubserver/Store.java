// Part of the stand-in backend (stubs/server): the in-memory state (accounts, tokens, SMS codes, settings), thread-safe.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Everything the server knows, in memory. Starts with no account; settings come from
 * {@code stubserver/settings.json} on the class path. Every member is synchronized on the store.
 */
public class Store {
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Account> byId = new TreeMap<>();
    private final Map<String, Account> byPhone = new HashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private int nextId = 1;

    /** SMS codes by phone + "#" + codeType; only the latest one of each pair counts. */
    private final Map<String, Sms> sms = new HashMap<>();
    /** Latest code issued per phone, whatever its type (for tests). */
    private final Map<String, Sms> lastSmsByPhone = new HashMap<>();

    private final JsonObject settings;
    private final List<Map<String, String>> appSettings = new ArrayList<>();

    /** A code's life: issued, checked by smsRecord/checkSms, then consumed by the action it allows. */
    enum SmsState { ISSUED, CHECKED, CONSUMED }

    static final class Sms {
        final String phone, areaNo, codeType, code;
        final long expiresAt;
        SmsState state = SmsState.ISSUED;

        Sms(String phone, String areaNo, String codeType, String code, long expiresAt) {
            this.phone = phone;
            this.areaNo = areaNo;
            this.codeType = codeType;
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    public Store() {
        settings = JsonParser.parseString(resourceText("settings.json")).getAsJsonObject();
        if (settings.has("appSet")) {
            for (JsonElement e : settings.getAsJsonArray("appSet")) {
                JsonObject o = e.getAsJsonObject();
                Map<String, String> m = new LinkedHashMap<>();
                m.put("keyStr", o.get("keyStr").getAsString());
                m.put("valueStr", o.get("valueStr").isJsonNull() ? null : o.get("valueStr").getAsString());
                appSettings.add(m);
            }
        }
    }

    /** Text of a file under stubserver/ on the class path, or null when absent. */
    static String resourceText(String name) {
        byte[] b = resourceBytes(name);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    static byte[] resourceBytes(String name) {
        try (InputStream in = Store.class.getResourceAsStream("/stubserver/" + name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- settings

    public synchronized boolean authOpen() {
        return settings.has("authOpen") && settings.get("authOpen").getAsBoolean();
    }

    /** Turns the signed JSON bodies on or off (api/querySet then tells the app). */
    public synchronized void setAuthOpen(boolean on) {
        settings.addProperty("authOpen", on);
    }

    public synchronized int settingInt(String key, int def) {
        return settings.has(key) ? settings.get(key).getAsInt() : def;
    }

    /** The more/queryAppSet list: copies of {keyStr, valueStr}. */
    public synchronized List<Map<String, String>> appSettings() {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : appSettings) out.add(new LinkedHashMap<>(m));
        return out;
    }

    public synchronized String appSetting(String key) {
        for (Map<String, String> m : appSettings) if (key.equals(m.get("keyStr"))) return m.get("valueStr");
        return null;
    }

    /** Sets (or adds) one entry of the more/queryAppSet list. */
    public synchronized void putAppSetting(String key, String value) {
        for (Map<String, String> m : appSettings) {
            if (key.equals(m.get("keyStr"))) {
                m.put("valueStr", value);
                return;
            }
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("keyStr", key);
        m.put("valueStr", value);
        appSettings.add(m);
    }

    // ---------------------------------------------------------------- accounts

    /** Registers a phone with the default area number 86; the password is stored as given (md5 text). */
    public Account register(String phone, String md5Pwd) {
        return register(phone, "86", md5Pwd);
    }

    public synchronized Account register(String phone, String areaNo, String md5Pwd) {
        if (phone == null || phone.isEmpty()) throw ApiError.fail("手机号不能为空");
        if (md5Pwd == null || md5Pwd.isEmpty()) throw ApiError.fail("密码不能为空");
        if (byPhone.containsKey(phone)) throw ApiError.fail("该手机号已注册");
        int id = nextId++;
        Account a = new Account(id, phone, areaNo == null || areaNo.isEmpty() ? "86" : areaNo, md5Pwd,
                "driver_" + id, hex(8));
        byId.put(id, a);
        byPhone.put(phone, a);
        StubServer.log("account " + id + " registered: +" + a.areaNo() + " " + phone);
        return a;
    }

    public synchronized Account byId(int id) { return byId.get(id); }

    public synchronized Account byPhone(String phone) { return phone == null ? null : byPhone.get(phone); }

    /** The account the token was last issued to, or null. */
    public synchronized Account byToken(String token) { return token == null ? null : byToken.get(token); }

    public synchronized List<Account> accounts() { return new ArrayList<>(byId.values()); }

    /** A fresh token and random key for the account; any earlier token stops working. */
    public synchronized Account login(Account a) {
        if (a.token() != null) byToken.remove(a.token());
        String token = hex(16);
        a.setToken(token, hex(8));
        byToken.put(token, a);
        return a;
    }

    /** Ends the account's session: its token stops working. */
    public synchronized void logout(Account a) {
        if (a.token() != null) byToken.remove(a.token());
        a.setToken(null, null);
    }

    public synchronized void changePhone(Account a, String phone, String areaNo) {
        Account other = byPhone.get(phone);
        if (other != null && other != a) throw ApiError.fail("该手机号已注册");
        byPhone.remove(a.phone());
        a.setPhone(phone, areaNo == null || areaNo.isEmpty() ? a.areaNo() : areaNo);
        byPhone.put(phone, a);
    }

    /** Deletes the account (cancellation); its phone may register again. */
    public synchronized void remove(Account a) {
        logout(a);
        byId.remove(a.id);
        byPhone.remove(a.phone());
    }

    // ---------------------------------------------------------------- SMS codes

    /** Issues a new random code for (phone, codeType), replacing the previous one, and logs it. */
    public synchronized String issueSms(String phone, String areaNo, String codeType) {
        int len = settingInt("smsCodeLength", 4);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < len; i++) code.append(random.nextInt(10));
        long ttl = settingInt("smsCodeMinutes", 5) * 60_000L;
        Sms s = new Sms(phone, areaNo, codeType, code.toString(), System.currentTimeMillis() + ttl);
        sms.put(phone + "#" + codeType, s);
        lastSmsByPhone.put(phone, s);
        StubServer.log("SMS to +" + (areaNo == null ? "" : areaNo) + " " + phone
                + " (codeType " + codeType + "): " + s.code);
        return s.code;
    }

    /**
     * smsRecord/checkSms: accepts only the latest unexpired code of that phone and type that has not
     * been checked or used yet, and marks it checked.
     */
    public synchronized void checkSms(String phone, String codeType, String code) {
        Sms s = latest(phone, codeType, code);
        if (s.state != SmsState.ISSUED) throw ApiError.fail("验证码已使用，请重新获取");
        s.state = SmsState.CHECKED;
    }

    /**
     * The action an SMS code allows (register, reset password ...): takes the latest unexpired code of
     * that phone and type, fresh or already passed through checkSms, and uses it up.
     */
    public synchronized void useSms(String phone, String codeType, String code) {
        Sms s = latest(phone, codeType, code);
        if (s.state == SmsState.CONSUMED) throw ApiError.fail("验证码已使用，请重新获取");
        s.state = SmsState.CONSUMED;
    }

    private Sms latest(String phone, String codeType, String code) {
        if (code == null || code.isEmpty()) throw ApiError.fail("验证码不能为空");
        Sms s = sms.get(phone + "#" + codeType);
        if (s == null) throw ApiError.fail("请先获取验证码");
        if (!s.code.equals(code.trim())) throw ApiError.fail("验证码错误");
        if (System.currentTimeMillis() > s.expiresAt) throw ApiError.fail("验证码已过期，请重新获取");
        return s;
    }

    /** The latest code issued to the phone, any type, or null. */
    public synchronized String lastSmsCode(String phone) {
        Sms s = lastSmsByPhone.get(phone);
        return s == null ? null : s.code;
    }

    /** The latest code issued to the phone for that type, or null. */
    public synchronized String lastSmsCode(String phone, String codeType) {
        Sms s = sms.get(phone + "#" + codeType);
        return s == null ? null : s.code;
    }

    // ---------------------------------------------------------------- helpers

    /** Random lower-case hex of the given number of bytes. */
    public String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
