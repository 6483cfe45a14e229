// Part of the stand-in backend (stubs/server): one HTTP request's parameters (query, form, JSON or signed JSON, multipart) and caller account.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a handler sees of a request: the parameters merged from the query string and the body, the
 * uploaded files, and the account of the {@code Authorization: Bearer <token>} header.
 */
public class Req {
    /** One file part of a multipart upload. */
    public static final class Upload {
        public final String name, fileName, contentType;
        public final byte[] bytes;

        Upload(String name, String fileName, String contentType, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public final String method;
    /** The path without its leading slash, e.g. "driver/phoneAuth". */
    public final String path;
    public final Store store;
    private final String token;
    private final Account account;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, Upload> files = new LinkedHashMap<>();
    private String msg = "操作成功";

    Req(HttpExchange ex, String path, Store store) throws java.io.IOException {
        this.method = ex.getRequestMethod();
        this.path = path;
        this.store = store;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String t = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        this.token = t.isEmpty() || t.equals("null") ? null : t;
        this.account = store.byToken(token);

        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parseForm(query);

        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        if (body.length == 0) return;
        if (type.startsWith("multipart/")) {
            parseMultipart(body, boundary(ex.getRequestHeaders().getFirst("Content-Type")));
        } else if (type.contains("json")) {
            parseJson(new String(body, StandardCharsets.UTF_8));
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- handler side

    /** The parameter, or null. */
    public String str(String key) { return params.get(key); }

    public String str(String key, String def) {
        String v = params.get(key);
        return v == null || v.isEmpty() ? def : v;
    }

    /** The parameter, refused with {@code msgIfMissing} when absent or blank. */
    public String need(String key, String msgIfMissing) {
        String v = params.get(key);
        if (v == null || v.trim().isEmpty()) throw ApiError.fail(msgIfMissing);
        return v.trim();
    }

    public int intParam(String key, int def) {
        String v = params.get(key);
        if (v == null || v.trim().isEmpty()) return def;
        try {
            return (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw ApiError.fail("参数格式错误: " + key);
        }
    }

    public Map<String, String> params() { return new LinkedHashMap<>(params); }

    public Upload file(String name) { return files.get(name); }

    public Map<String, Upload> files() { return new LinkedHashMap<>(files); }

    /** The account of the Bearer token, or null when there is no token or it is unknown. */
    public Account account() { return account; }

    /** The account of the Bearer token; without one the answer is code 700, which sends the app to its login. */
    public Account login() {
        if (account == null) throw new ApiError(ApiError.LOGIN_EXPIRED, "登录已过期，请重新登录");
        return account;
    }

    /** The "msg" of a successful answer. */
    public void msg(String msg) { this.msg = msg; }

    String msg() { return msg; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(params.toString());
        for (Upload u : files.values()) sb.append(" file ").append(u.name).append('=').append(u.fileName)
                .append(" (").append(u.bytes.length).append(" bytes)");
        if (account != null) sb.append(" as driver ").append(account.id);
        return sb.toString();
    }

    // ---------------------------------------------------------------- parsing

    private void parseForm(String s) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Plain JSON, or {"object": Base64(json), "sign": md5(object + random key)} (Map.toRequestBody()). */
    private void parseJson(String text) {
        JsonElement root = JsonParser.parseString(text);
        if (!root.isJsonObject()) throw ApiError.fail("参数格式错误");
        JsonObject o = root.getAsJsonObject();
        boolean signed = o.size() == 2 && o.has("object") && o.has("sign");
        if (signed) {
            String obj = o.get("object").getAsString();
            String sign = o.get("sign").getAsString();
            checkSign(obj, sign);
            o = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(obj), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } else if (store.authOpen()) {
            throw ApiError.fail("缺少签名参数");
        }
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            params.put(e.getKey(), v.isJsonNull() ? null
                    : v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
    }

    /**
     * The sign is md5(object + random key of the token's account). With no token the app signs
     * with the key it has not got ("null", or nothing); an unknown token means the session is gone.
     */
    private void checkSign(String obj, String sign) {
        if (account != null) {
            if (!sign.equalsIgnoreCase(md5(obj + account.randomKey()))) throw ApiError.fail("签名校验失败");
            return;
        }
        if (sign.equalsIgnoreCase(md5(obj + "null")) || sign.equalsIgnoreCase(md5(obj))) return;
        if (token != null) throw new ApiError(ApiError.LOGIN_EXPIRED, "登录已过期，请重新登录");
        throw ApiError.fail("签名校验失败");
    }

    private static String boundary(String contentType) {
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith("boundary=")) {
                String b = part.substring(9);
                return b.startsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        throw ApiError.fail("上传格式错误");
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the next delimiter
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(body, headEnd + 4, Math.max(0, dataEnd - headEnd - 4));
            String name = null, fileName = null, ctype = null;
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    fileName = attr(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    ctype = line.substring(13).trim();
                }
            }
            if (name != null) {
                if (fileName != null) files.put(name, new Upload(name, fileName, ctype, data.toByteArray()));
                else params.put(name, new String(data.toByteArray(), StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String line, String key) {
        for (String part : line.split(";")) {
            part = part.trim();
            if (part.startsWith(key + "=")) {
                String v = part.substring(key.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Lower-case hex md5 of the UTF-8 text. */
    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
