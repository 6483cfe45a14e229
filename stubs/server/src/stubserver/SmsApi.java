// Part of the stand-in backend (stubs/server): SMS codes (smsRecord/sendSms, smsRecord/checkSms); codes only go to the log.
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * smsRecord/sendSms {phone, areaNo, codeType} issues a random code per (phone, codeType) and writes
 * it to the log (no SMS goes out). smsRecord/checkSms {phone, areaNo, code, codeType} accepts only
 * the latest unexpired, unchecked code of that phone and type.
 *
 * <p>Code types the app sends: 13 register and 14 change of phone (to a phone not yet registered);
 * 11 forgotten password, 15 login password, 12 bank card, 4 and 0 trade password, 18 cancellation,
 * 1 and 2 (other verifications), all to a registered phone.
 */
class SmsApi implements StubServer.Group {
    /** Code types sent to a phone that must not be registered yet. */
    static final Set<String> NEW_PHONE_TYPES = Set.of("13", "14");

    @Override
    public void register(StubServer s) {
        Store store = s.store();
        s.route("smsRecord/sendSms", req -> {
            String phone = req.need("phone", "手机号不能为空");
            String codeType = req.need("codeType", "验证码类型不能为空");
            String areaNo = req.str("areaNo", "86");
            boolean registered = store.byPhone(phone) != null;
            if (NEW_PHONE_TYPES.contains(codeType) && registered) throw ApiError.fail("该手机号已注册");
            if (!NEW_PHONE_TYPES.contains(codeType) && !registered) throw ApiError.fail("该手机号未注册");
            store.issueSms(phone, areaNo, codeType);
            req.msg("发送成功");
            return answer(phone, areaNo, codeType);
        });
        s.route("smsRecord/checkSms", req -> {
            String phone = req.need("phone", "手机号不能为空");
            String codeType = req.need("codeType", "验证码类型不能为空");
            store.checkSms(phone, codeType, req.need("code", "验证码不能为空"));
            req.msg("验证成功");
            return answer(phone, req.str("areaNo", "86"), codeType);
        });
    }

    /** The app reads these answers as a JsonObject and uses none of its fields. */
    private static Map<String, Object> answer(String phone, String areaNo, String codeType) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("phone", phone);
        m.put("areaNo", areaNo);
        m.put("codeType", codeType);
        return m;
    }
}
