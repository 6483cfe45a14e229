// Part of the stand-in backend (stubs/server): registration with the face photo (driver/register) and the face photo of an existing driver (driver/driverFaceInfoUpdate).
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * driver/register (form, FaceRegisterActivity with a RegisterBody): phone, areaNo, code (the SMS code
 * of type 13, as for driver/phoneAuth registering), driverPwd (md5), faceRecognitionUrl and the
 * profile fields (cityId, driverName, gender, idCard, licenseDate, licenseImg, certificateImg,
 * serviceModuleIds, operatorId, and for non-type-1 drivers the vehicle fields). Creates the account
 * with those fields and answers {id, phone, areaNo, faceRecognitionUrl}.
 *
 * <p>driver/driverFaceInfoUpdate {driverId, faceRecognitionUrl} (form, FaceRegisterActivity with
 * "data2"): stores the face photo's URL on that driver and answers {id, faceRecognitionUrl}.
 */
class FaceApi implements StubServer.Group {
    @Override
    public void register(StubServer s) {
        Store store = s.store();

        s.route("driver/register", req -> {
            String phone = req.need("phone", "手机号不能为空");
            String pwd = req.need("driverPwd", "密码不能为空");
            String face = req.need("faceRecognitionUrl", "请上传人脸照片");
            if (store.byPhone(phone) != null) throw ApiError.fail("该手机号已注册");
            store.useSms(phone, "13", req.need("code", "验证码不能为空"));
            Account a = store.register(phone, req.str("areaNo", "86"), pwd);
            Map<String, String> profile = req.params();
            for (String k : new String[]{"phone", "areaNo", "code", "driverPwd"}) profile.remove(k);
            a.putAll(profile);
            req.msg("注册成功");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", a.id);
            m.put("phone", a.phone());
            m.put("areaNo", a.areaNo());
            m.put("faceRecognitionUrl", face);
            return m;
        });

        s.route("driver/driverFaceInfoUpdate", req -> {
            int id = req.intParam("driverId", -1);
            String face = req.need("faceRecognitionUrl", "请上传人脸照片");
            Account a = store.byId(id);
            if (a == null) throw ApiError.fail("司机不存在");
            a.put("faceRecognitionUrl", face);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", a.id);
            m.put("faceRecognitionUrl", face);
            return m;
        });
    }
}
