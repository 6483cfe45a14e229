// Part of the stand-in backend (stubs/server): driver registration details (car brands and models, vehicle and insurance info) and file uploads.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * common/modelList (GET): the car brands of {@code stubserver/car_brands.json}, each
 * {id, name, icon, modelList: [{modelId, modelName}]} (VehicleTypeActivity); model ids are
 * "brandId-n".
 * driver/driverCarInfoUpdate and driver/driverInsuranceInfoUpdate {driverId, ...}
 * (InfoVehicleActivity, InfoInsuranceActivity): every given field goes onto that driver's profile;
 * a vehicle's modelId must be one of the list.
 * common/upload (multipart part "file"): keeps the bytes and answers their URL
 * {@code <baseUrl>upload/<name>}, which GET upload/&lt;name&gt; serves back.
 */
class RegisterApi implements StubServer.Group {

    @Override
    public void register(StubServer s) {
        Store store = s.store();
        List<Map<String, Object>> brands = loadBrands();
        Map<String, StubServer.Raw> uploads = new ConcurrentHashMap<>();
        AtomicInteger uploadCount = new AtomicInteger();

        s.route("common/modelList", req -> brands);

        s.route("driver/driverCarInfoUpdate", req -> {
            Account a = driver(store, req);
            String modelId = req.need("modelId", "请选择汽车品牌");
            if (!knownModel(brands, modelId)) throw ApiError.fail("车型不存在");
            a.putAll(fields(req));
            req.msg("车辆信息已提交");
            return new LinkedHashMap<String, Object>();
        });

        s.route("driver/driverInsuranceInfoUpdate", req -> {
            Account a = driver(store, req);
            a.putAll(fields(req));
            req.msg("保险信息已提交");
            return new LinkedHashMap<String, Object>();
        });

        s.route("common/upload", req -> {
            Req.Upload f = req.file("file");
            if (f == null || f.bytes.length == 0) throw ApiError.fail("请选择上传文件");
            String ext = "";
            int dot = f.fileName == null ? -1 : f.fileName.lastIndexOf('.');
            if (dot >= 0) ext = f.fileName.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
            String name = uploadCount.incrementAndGet() + "_" + store.hex(6) + ext;
            String type = f.contentType == null || f.contentType.isEmpty() ? "application/octet-stream" : f.contentType;
            uploads.put(name, new StubServer.Raw(200, type, f.bytes));
            req.msg("上传成功");
            return s.baseUrl() + "upload/" + name;
        });

        s.routePrefix("upload/", req -> {
            String name = URLDecoder.decode(req.path.substring("upload/".length()), StandardCharsets.UTF_8);
            StubServer.Raw r = uploads.get(name);
            if (r == null) {
                return new StubServer.Raw(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
            return r;
        });
    }

    /** The driver named by driverId ("-1", empty or unknown is refused). */
    static Account driver(Store store, Req req) {
        String id = req.need("driverId", "未注册司机账号");
        Account a = null;
        try {
            a = store.byId(Integer.parseInt(id));
        } catch (NumberFormatException ignored) {
        }
        if (a == null) throw ApiError.fail("未注册司机账号");
        return a;
    }

    /** The request's fields except driverId. */
    private static Map<String, String> fields(Req req) {
        Map<String, String> m = req.params();
        m.remove("driverId");
        return m;
    }

    private static boolean knownModel(List<Map<String, Object>> brands, String modelId) {
        for (Map<String, Object> b : brands) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> models = (List<Map<String, Object>>) b.get("modelList");
            for (Map<String, Object> m : models) if (modelId.equals(m.get("modelId"))) return true;
        }
        return false;
    }

    private static List<Map<String, Object>> loadBrands() {
        List<Map<String, Object>> out = new ArrayList<>();
        JsonArray arr = JsonParser.parseString(Store.resourceText("car_brands.json")).getAsJsonArray();
        for (JsonElement e : arr) {
            JsonObject o = e.getAsJsonObject();
            String id = o.get("id").getAsString();
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("id", id);
            b.put("name", o.get("name").getAsString());
            b.put("icon", null);
            List<Map<String, Object>> models = new ArrayList<>();
            int n = 0;
            for (JsonElement me : o.getAsJsonArray("models")) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("modelId", id + "-" + (++n));
                m.put("modelName", me.getAsString());
                models.add(m);
            }
            b.put("modelList", models);
            out.add(b);
        }
        return out;
    }
}
