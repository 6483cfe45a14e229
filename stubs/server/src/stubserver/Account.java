// Part of the stand-in backend (stubs/server): one driver account (sign-in data plus a free map of profile fields).
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A driver account kept by {@link Store}. Sign-in data are fields; everything a profile screen
 * sends (driverName, avatar, gender, driverType, vehicle fields ...) goes into {@link #profile},
 * so later endpoint groups can store what they are given without changing this class.
 * All members are synchronized on the account.
 */
public class Account {
    public final int id;
    private String phone;
    private String areaNo;
    private String md5Pwd;
    private String token;
    private String randomKey;
    public final String easemobId;
    public final String easemobPwd;
    public final long createTime;
    private final Map<String, Object> profile = new LinkedHashMap<>();

    Account(int id, String phone, String areaNo, String md5Pwd, String easemobId, String easemobPwd) {
        this.id = id;
        this.phone = phone;
        this.areaNo = areaNo;
        this.md5Pwd = md5Pwd;
        this.easemobId = easemobId;
        this.easemobPwd = easemobPwd;
        this.createTime = System.currentTimeMillis();
        // Profile fields the driver has not filled in yet: the app reads them as strings.
        for (String k : new String[]{"driverName", "avatar", "gender", "driverType", "faceRecognitionUrl"}) {
            profile.put(k, "");
        }
    }

    public synchronized String phone() { return phone; }
    public synchronized String areaNo() { return areaNo; }
    public synchronized String md5Pwd() { return md5Pwd; }
    public synchronized String token() { return token; }
    public synchronized String randomKey() { return randomKey; }

    synchronized void setPhone(String phone, String areaNo) { this.phone = phone; this.areaNo = areaNo; }
    synchronized void setToken(String token, String randomKey) { this.token = token; this.randomKey = randomKey; }
    public synchronized void setMd5Pwd(String md5Pwd) { this.md5Pwd = md5Pwd; }

    /** The password check; md5 text is compared without regard to letter case. */
    public synchronized boolean passwordIs(String md5) {
        return md5 != null && md5Pwd != null && md5Pwd.equalsIgnoreCase(md5);
    }

    public synchronized Object get(String key) { return profile.get(key); }

    public synchronized String getString(String key) {
        Object v = profile.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    public synchronized void put(String key, Object value) { profile.put(key, value); }

    public synchronized void putAll(Map<String, ?> values) { profile.putAll(values); }

    /** A copy of the profile fields. */
    public synchronized Map<String, Object> profile() { return new LinkedHashMap<>(profile); }

    /**
     * The driver as {@code driver/detail} answers it (the app's models.User: "driverId" plus the
     * profile fields). The sign-in fields win over profile entries of the same name.
     */
    public synchronized Map<String, Object> detail() {
        Map<String, Object> m = new LinkedHashMap<>(profile);
        m.put("driverId", String.valueOf(id));
        m.put("id", id);
        m.put("phone", phone);
        m.put("areaNo", areaNo);
        m.put("easemobId", easemobId);
        m.put("easemobPwd", easemobPwd);
        m.put("createTime", createTime);
        return m;
    }
}
