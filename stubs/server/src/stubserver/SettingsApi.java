// Part of the stand-in backend (stubs/server): the settings endpoints (api/querySet, more/queryAppSet) and the H5 pages under h5/.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * api/querySet (LauncherActivity, LoginActivity): {authOpen}.
 * more/queryAppSet (LoginActivity, UserMoreActivity, UserInfoActivity, the legal dialog): a list of
 * {keyStr, valueStr}; the H5 values are paths relative to the base URL, served from
 * resources/stubserver/h5/ as text/html.
 */
class SettingsApi implements StubServer.Group {
    @Override
    public void register(StubServer s) {
        Store store = s.store();
        s.route("api/querySet", req -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("authOpen", store.authOpen());
            return m;
        });
        s.route("more/queryAppSet", req -> store.appSettings());
        s.routePrefix("h5/", req -> {
            String name = req.path;
            byte[] page = name.contains("..") ? null : Store.resourceBytes(name);
            if (page == null) {
                return new StubServer.Raw(404, "text/html; charset=utf-8",
                        "<html><body>页面不存在</body></html>".getBytes(StandardCharsets.UTF_8));
            }
            return new StubServer.Raw(200, "text/html; charset=utf-8", page);
        });
    }
}
