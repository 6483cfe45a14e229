// Part of the stand-in backend (stubs/server): driver basic info (driver/driverInfoUpdate) and the lists its pickers read (operators, open cities).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * dept/tree (GET): the operators of {@code stubserver/operators.json} as a flat list
 * {id, name, pId, isOpen, open} (models.Operator).
 * common/cityList (GET): the open cities of {@code stubserver/cities.json}, each {id, city}
 * (models.City; id is the city's administrative code).
 * driver/driverInfoUpdate {driverId, driverName, gender, ..., companyId, cityId} (form,
 * InfoDriverActivity): every given field goes onto that driver's profile; companyId must be an
 * operator of the list and cityId a city of the list.
 */
class RegisterInfoApi implements StubServer.Group {

    @Override
    public void register(StubServer s) {
        Store store = s.store();
        List<Map<String, Object>> operators = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(Store.resourceText("operators.json")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", o.get("id").getAsString());
            m.put("name", o.get("name").getAsString());
            m.put("pId", o.get("pId").getAsString());
            m.put("isOpen", o.get("open").getAsBoolean());
            m.put("open", o.get("open").getAsBoolean());
            operators.add(m);
        }
        List<Map<String, Object>> cities = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(Store.resourceText("cities.json")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", o.get("id").getAsString());
            m.put("city", o.get("city").getAsString());
            cities.add(m);
        }

        s.route("dept/tree", req -> operators);

        s.route("common/cityList", req -> cities);

        s.route("driver/driverInfoUpdate", req -> {
            Account a = RegisterApi.driver(store, req);
            if (!listed(operators, "id", req.need("companyId", "请选择公司"))) throw ApiError.fail("公司不存在");
            if (!listed(cities, "id", req.need("cityId", "请选择城市"))) throw ApiError.fail("城市未开通");
            Map<String, String> fields = req.params();
            fields.remove("driverId");
            a.putAll(fields);
            req.msg("司机信息已提交");
            return new LinkedHashMap<String, Object>();
        });
    }

    private static boolean listed(List<Map<String, Object>> list, String key, String value) {
        for (Map<String, Object> m : list) if (value.equals(m.get(key))) return true;
        return false;
    }
}
