// Part of the stand-in backend (stubs/server): sign-in endpoints (driver/phoneAuth register and login, driver/detail, driver/resetPwd).
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * driver/phoneAuth {areaNo, phone, driverPwd (md5), registerOrLogin, code}: "1" registers
 * (CreateAccountActivity, with the code of SMS type 13), "2" logs in (LoginActivity) and answers
 * {id, token, randomKey, faceRecognitionUrl}.
 * driver/detail {id} (JSON): the driver as models.User reads it.
 * driver/resetPwd {phone, areaNo, code, driverPwd (md5)} (ForgetPwdActivity, SMS type 11).
 */
class AccountApi implements StubServer.Group {
    @Override
    public void register(StubServer s) {
        Store store = s.store();

        s.route("driver/phoneAuth", req -> {
            String phone = req.need("phone", "手机号不能为空");
            String pwd = req.need("driverPwd", "密码不能为空");
            String mode = req.need("registerOrLogin", "参数错误: registerOrLogin");
            if (mode.equals("1")) {
                if (store.byPhone(phone) != null) throw ApiError.fail("该手机号已注册");
                store.useSms(phone, "13", req.need("code", "验证码不能为空"));
                Account a = store.register(phone, req.str("areaNo", "86"), pwd);
                req.msg("注册成功");
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", a.id);
                m.put("phone", a.phone());
                m.put("areaNo", a.areaNo());
                return m;
            }
            if (!mode.equals("2")) throw ApiError.fail("参数错误: registerOrLogin");
            Account a = store.byPhone(phone);
            if (a == null) throw ApiError.fail("该手机号未注册");
            if (!a.passwordIs(pwd)) throw ApiError.fail("密码错误");
            store.login(a);
            req.msg("登录成功");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", a.id);
            m.put("token", a.token());
            m.put("randomKey", a.randomKey());
            m.put("faceRecognitionUrl", a.getString("faceRecognitionUrl"));
            m.put("phone", a.phone());
            m.put("areaNo", a.areaNo());
            return m;
        });

        s.route("driver/detail", req -> {
            Account me = req.login();
            int id = req.intParam("id", me.id);
            Account a = store.byId(id);
            if (a == null) throw ApiError.fail("司机不存在");
            return a.detail();
        });

        s.route("driver/resetPwd", req -> {
            String phone = req.need("phone", "手机号不能为空");
            String pwd = req.need("driverPwd", "密码不能为空");
            Account a = store.byPhone(phone);
            if (a == null) throw ApiError.fail("该手机号未注册");
            store.useSms(phone, "11", req.need("code", "验证码不能为空"));
            a.setMd5Pwd(pwd);
            store.logout(a);
            req.msg("密码重置成功");
            return null;
        });
    }
}
