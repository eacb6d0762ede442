/*
 * Stands in for the door-service API (the server behind LockingActivity.apiUrl), which can't be had
 * here: a small in-memory HTTP server (JDK com.sun.net.httpserver) answering the endpoints the app
 * calls, in the shapes its code reads. Host side only (tests and the start program).
 *
 * Usage:
 *   ApiServer api = ApiServer.start(seedJsonOrNull);          // free port on 127.0.0.1
 *   System.setProperty("gatemate.apiUrl", api.url());        // "http://127.0.0.1:PORT/api"
 *   ... prefs "setting_of_man": "access_token" = a seeded token, "phone", "login or sign up" ...
 *   api.code("+15550001")  // last verification code "sent by SMS" to that phone (also printed)
 *   api.state()            // the whole data, as JSON text in the seed shape (read only)
 *   api.stop();
 *
 * Seed JSON (every part optional; phones name users):
 * {"users": [{"name":"Ann", "phone":"+15550001", "password":"secret1",
 *             "tokens":["tok-ann"],          // bearer tokens already issued (sign-in skipped)
 *             "devices":["unknown"],         // verified device serials (Build.SERIAL), optional
 *             "verified":true}],             // phone verified (default true for seeded users)
 *  "gates": [{"serial":"GM200012", "owner":"+15550001", "code":"<hex>", "server_key":"<hex>",
 *             "model":"Gate Mate", "manufacture_name":"Evvovel", "firmware_version":"1.0",
 *             "battery_level":100, "gatemate_name":"Front",
 *             "gatemate_setting": {...} or "<json text>"}],
 *  "roles": [{"serial":"GM200012", "phone":"+15550002", "role":"shared_guest|shared_admin|shared_member",
 *             "count":3, "remain_count":3, "from_date":-1, "to_date":-1,   // seconds; -1 = none
 *             "shared_by":"+15550001",       // sharer's phone, default the gate's owner
 *             "gatemate_setting": {...} or "<json text>", "gatemate_name":"Front"}],
 *  "logs":  [{"gatemate_serial":"GM200012", "user_phone":"+15550001", "user_role":"admin",
 *             "datetime":1700000000, ...}]}
 * gatemate_setting is what BaseGateActivity.parseGateMate reads: macAddress, major, minor, Color, Icon
 * ("Door Icon N"), Name, setting {doubleTapMode, autoClose, needTouchID, autoModeRange, needPinCode,
 * autoOpen, pulseTime, doorType, closeAfter, pushNotification}, optional guestKey/adminGuestKey (hex).
 *
 * GET /user/gatemates lists the caller's roles (role, shared_by = sharer's name) and the caller's own
 * gates (role "owner", shared_by "self"; the app leaves "self" entries out of its merge).
 * POST /roles/check_access (guest open): for a caller holding a live shared_guest role on the gate
 * (count left, or now within from_date..to_date; each answer uses one count) it answers
 * {"result": hex(accessAnswer(server_key, nonce) XOR timestamp mask)}; the mask is the form's
 * timestamp as 4 bytes little-endian repeated over the 16 bytes, which the app XORs away again.
 * A gate checks a guest's write as GateMateConnection.sendEncrypted(accessAnswer(...)) does.
 * Errors: JSON {"error": ..., "user_message": ...} with an HTTP error code; a bad bearer token
 * gives 401 with "Unauthenticated." in "error".
 */
package com.evvovel.gatemate.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {

    static class User {
        int id; String name, phone, password; boolean verified;
        List<String> devices = new ArrayList<>();
        String pendingCode; // last verification code sent, until used
    }

    static class GateRec {
        String serial, owner, code = "", serverKey = "", model = "", manufacturer = "", firmware = "",
                name = "", setting = "{}";
        int battery = 100;
    }

    static class Role {
        String serial, phone, role, by, setting, name;
        int count = -1, remain = -1;
        long from = -1, to = -1;
    }

    /** Raised by a handler to answer with an error body. */
    static class ApiError extends RuntimeException {
        final int status; final String error;
        final JSONObject extra = new JSONObject(); // further fields of the error body
        ApiError(int status, String error, String userMessage) {
            super(userMessage); this.status = status; this.error = error;
        }
    }

    private final HttpServer http;
    private final Map<String, User> users = new LinkedHashMap<>();     // by phone
    private final Map<String, String> tokens = new HashMap<>();        // token -> phone
    private final Map<String, GateRec> gates = new LinkedHashMap<>();  // by serial
    private final List<Role> roles = new ArrayList<>();
    private final List<JSONObject> logs = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();         // phone -> last code sent
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    private ApiServer(String seed) throws IOException, JSONException {
        if (seed != null) load(new JSONObject(seed));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api", this::handle);
        http.start();
    }

    public static ApiServer start(String seedJsonOrNull) throws IOException {
        try {
            return new ApiServer(seedJsonOrNull);
        } catch (JSONException e) {
            throw new IOException("bad seed JSON: " + e.getMessage(), e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    public void stop() {
        http.stop(0);
    }

    /** The last verification code the server "sent by SMS" to this phone, or null. */
    public synchronized String code(String phone) {
        return codes.get(phone);
    }

    /**
     * The answer a guest's gate expects for its challenge: the first 16 bytes of
     * SHA-256(server_key bytes followed by the nonce bytes). The stand-in gate may call this.
     */
    public static byte[] accessAnswer(byte[] serverKey, byte[] nonce) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(serverKey);
            md.update(nonce);
            byte[] out = new byte[16];
            System.arraycopy(md.digest(), 0, out, 0, 16);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ seed and state

    private void load(JSONObject seed) throws JSONException {
        JSONArray a = seed.optJSONArray("users");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.id = o.optInt("id", nextId);
            nextId = Math.max(nextId, u.id + 1);
            u.name = o.optString("name", "");
            u.phone = o.getString("phone");
            u.password = o.optString("password", "");
            u.verified = o.optBoolean("verified", true);
            JSONArray d = o.optJSONArray("devices");
            for (int j = 0; d != null && j < d.length(); j++) u.devices.add(d.getString(j));
            JSONArray t = o.optJSONArray("tokens");
            for (int j = 0; t != null && j < t.length(); j++) tokens.put(t.getString(j), u.phone);
            users.put(u.phone, u);
        }
        a = seed.optJSONArray("gates");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            GateRec g = new GateRec();
            g.serial = o.getString("serial");
            g.owner = o.optString("owner", null);
            g.code = o.optString("code", "");
            g.serverKey = o.optString("server_key", "");
            g.model = o.optString("model", "Gate Mate");
            g.manufacturer = o.optString("manufacture_name", "");
            g.firmware = o.optString("firmware_version", "");
            g.battery = o.optInt("battery_level", 100);
            g.name = o.optString("gatemate_name", "");
            g.setting = text(o.opt("gatemate_setting"), "{}");
            gates.put(g.serial, g);
        }
        a = seed.optJSONArray("roles");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Role r = new Role();
            r.serial = o.getString("serial");
            r.phone = o.getString("phone");
            r.role = o.getString("role");
            GateRec g = gates.get(r.serial);
            r.by = o.optString("shared_by", g == null ? null : g.owner);
            r.count = o.optInt("count", -1);
            r.remain = o.optInt("remain_count", r.count);
            r.from = o.optLong("from_date", -1);
            r.to = o.optLong("to_date", -1);
            r.setting = text(o.opt("gatemate_setting"), g == null ? "{}" : g.setting);
            r.name = o.optString("gatemate_name", g == null ? "" : g.name);
            roles.add(r);
        }
        a = seed.optJSONArray("logs");
        for (int i = 0; a != null && i < a.length(); i++) logs.add(a.getJSONObject(i));
    }

    private static String text(Object v, String dflt) {
        return v == null || v == JSONObject.NULL ? dflt : v.toString();
    }

    /** The whole data as JSON text, in the seed's shape. */
    public synchronized String state() throws JSONException {
        JSONObject s = new JSONObject();
        JSONArray a = new JSONArray();
        for (User u : users.values()) {
            JSONArray t = new JSONArray();
            for (Map.Entry<String, String> e : tokens.entrySet()) if (e.getValue().equals(u.phone)) t.put(e.getKey());
            a.put(new JSONObject().put("id", u.id).put("name", u.name).put("phone", u.phone)
                    .put("password", u.password).put("verified", u.verified)
                    .put("devices", new JSONArray(u.devices)).put("tokens", t));
        }
        s.put("users", a);
        a = new JSONArray();
        for (GateRec g : gates.values()) {
            a.put(new JSONObject().put("serial", g.serial).put("owner", g.owner).put("code", g.code)
                    .put("server_key", g.serverKey).put("model", g.model).put("manufacture_name", g.manufacturer)
                    .put("firmware_version", g.firmware).put("battery_level", g.battery)
                    .put("gatemate_name", g.name).put("gatemate_setting", g.setting));
        }
        s.put("gates", a);
        a = new JSONArray();
        for (Role r : roles) a.put(roleJson(r).put("serial", r.serial).put("phone", r.phone).put("shared_by", r.by));
        s.put("roles", a);
        s.put("logs", new JSONArray(logs));
        return s.toString();
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            try {
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null && method.equals("POST")) method = override.toUpperCase();
            String path = ex.getRequestURI().getPath().substring("/api".length());
            Map<String, String> p = params(ex);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            synchronized (this) {
                body = route(method, path, p, token).toString();
            }
            } catch (ApiError e) {
                status = e.status;
                body = e.extra.put("error", e.error).put("user_message", e.getMessage()).toString();
            }
        } catch (JSONException | RuntimeException e) {
            status = e instanceof JSONException ? 422 : 500;
            body = "{\"error\":\"Server Error\",\"user_message\":\"Server Error: " + e.toString().replace('"', '\'') + "\"}";
        }
        System.out.println("[ApiServer] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Query and body parameters: a form, or a JSON object whose values are taken as text. */
    private static Map<String, String> params(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> p = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) form(q, p);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(buf);
        }
        String b = buf.toString(StandardCharsets.UTF_8).trim();
        if (b.startsWith("{")) {
            JSONObject o = new JSONObject(b);
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                p.put(k, o.get(k).toString());
            }
        } else if (!b.isEmpty()) {
            form(b, p);
        }
        return p;
    }

    private static void form(String s, Map<String, String> p) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty())
            throw new ApiError(422, "Unprocessable Entity", "The " + key + " field is required.");
        return v;
    }

    private User auth(String token) {
        String phone = tokens.get(token);
        if (phone == null || users.get(phone) == null)
            throw new ApiError(401, "Unauthenticated.", "Unauthenticated: please sign in again");
        return users.get(phone);
    }

    private GateRec gate(String serial) {
        GateRec g = gates.get(serial);
        if (g == null) throw new ApiError(404, "Not Found", "Not Found: no gatemate " + serial);
        return g;
    }

    private Role role(String serial, String phone) {
        for (Role r : roles) if (r.serial.equals(serial) && r.phone.equals(phone)) return r;
        return null;
    }

    /** Owner, or a shared admin of the gate. */
    private boolean manages(User u, GateRec g) {
        if (u.phone.equals(g.owner)) return true;
        Role r = role(g.serial, u.phone);
        return r != null && r.role.contains("admin");
    }

    private Object route(String method, String path, Map<String, String> p, String token) throws JSONException {
        String key = method + " " + path;
        switch (key) {
            case "POST /user": return createUser(p);
            case "POST /user/new_verification": return newVerification(p);
            case "POST /access_token": return accessToken(p);
            case "GET /user": return userJson(auth(token));
            case "POST /logout": auth(token); tokens.remove(token); return new JSONObject().put("message", "Logged out");
            case "GET /user/gatemates": return userGates(auth(token));
            case "POST /gatemates": return registerGate(auth(token), p);
            case "POST /roles": return putRole(auth(token), p, false);
            case "PUT /roles": return putRole(auth(token), p, true);
            case "DELETE /roles": return deleteRole(auth(token), p);
            case "GET /user/sharing_roles": return sharingRoles(auth(token));
            case "POST /roles/check_access": return checkAccess(auth(token), p);
            case "POST /logs": return storeLogs(auth(token), p);
            case "POST /get_logs": return getLogs(auth(token), p);
        }
        if (method.equals("POST") && path.matches("/user/\\d+/verify"))
            return verifyUser(Integer.parseInt(path.split("/")[2]), p);
        throw new ApiError(404, "Not Found", "Not Found: " + method + " " + path);
    }

    // ------------------------------------------------------------------ accounts

    private String sendCode(User u) {
        // Unlike the door service, whose verification codes go out by SMS, this stub sends none:
        // it draws a five-digit code from 10000 to 99999, prints it to standard output and keeps
        // it in two places. The user's pendingCode is what verifyUser and accessToken compare a
        // submitted code against. The codes map is what code(phone) reads back for tests.
        String c = String.valueOf(10000 + random.nextInt(90000));
        u.pendingCode = c;
        codes.put(u.phone, c);
        System.out.println("[ApiServer] SMS to " + u.phone + ": your verification code is " + c);
        return c;
    }

    private static JSONObject userJson(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("name", u.name).put("phone", u.phone);
    }

    private Object createUser(Map<String, String> p) throws JSONException {
        String name = need(p, "name"), phone = need(p, "phone"), password = need(p, "password");
        if (!password.equals(p.get("password_confirmation")))
            throw new ApiError(422, "Unprocessable Entity", "The password confirmation does not match.");
        User old = users.get(phone);
        if (old != null && old.verified)
            throw new ApiError(422, "Unprocessable Entity", "The phone has already been taken.");
        User u = old != null ? old : new User();
        if (old == null) u.id = nextId++;
        u.name = name; u.phone = phone; u.password = password;
        users.put(phone, u);
        sendCode(u);
        return userJson(u);
    }

    private Object verifyUser(int id, Map<String, String> p) throws JSONException {
        String code = need(p, "verification_code");
        for (User u : users.values()) {
            if (u.id != id) continue;
            if (u.pendingCode == null || !u.pendingCode.equals(code))
                throw new ApiError(422, "Unprocessable Entity", "The verification code is wrong.");
            u.verified = true;
            u.pendingCode = null;
            return new JSONObject().put("message", "The user is verified");
        }
        throw new ApiError(404, "Not Found", "Not Found: no such user");
    }

    private User checkPassword(Map<String, String> p) {
        User u = users.get(need(p, "username"));
        if (u == null || !u.password.equals(p.get("password")))
            throw new ApiError(401, "invalid_credentials", "The phone number or password is wrong.");
        return u;
    }

    private Object newVerification(Map<String, String> p) throws JSONException {
        User u = checkPassword(p);
        sendCode(u);
        return new JSONObject().put("id", u.id).put("verification_type", "sms");
    }

    private Object accessToken(Map<String, String> p) throws JSONException {
        User u = checkPassword(p);
        if (!u.verified)
            throw new ApiError(403, "Forbidden", "The user is not verified.");
        String device = p.getOrDefault("device_serial", "");
        if (!u.devices.isEmpty() && !u.devices.contains(device)) {
            String code = p.get("device_verification_code");
            ApiError e = new ApiError(403, "Forbidden", "Device is not verified");
            if (code == null) {
                e.extra.put("verification_type", "sms");
                throw e;
            }
            if (u.pendingCode == null || !u.pendingCode.equals(code)) {
                e.extra.put("verification_validity", 0); // the app asks for the code again
                throw e;
            }
            u.pendingCode = null;
        }
        if (!u.devices.contains(device)) u.devices.add(device);
        String token = hex(bytes(20));
        tokens.put(token, u.phone);
        return new JSONObject().put("access_token", token).put("expires_in", 31536000)
                .put("refresh_token", hex(bytes(20))).put("token_type", "Bearer");
    }

    // ------------------------------------------------------------------ gates and roles

    private JSONObject gateEntry(GateRec g, String role, String setting, String sharedBy, String sharedByPhone) throws JSONException {
        return new JSONObject().put("serial", g.serial).put("battery_level", g.battery)
                .put("firmware_version", g.firmware).put("model", g.model).put("manufacture_name", g.manufacturer)
                .put("role", role).put("gatemate_setting", setting).put("shared_by", sharedBy)
                .put("shared_by_user_phone", sharedByPhone);
    }

    private Object userGates(User u) throws JSONException {
        JSONArray a = new JSONArray();
        for (GateRec g : gates.values())
            if (u.phone.equals(g.owner)) a.put(gateEntry(g, "owner", g.setting, "self", u.phone));
        for (Role r : roles) {
            GateRec g = gates.get(r.serial);
            if (g == null || !r.phone.equals(u.phone)) continue;
            User by = r.by == null ? null : users.get(r.by);
            a.put(gateEntry(g, r.role, r.setting, by == null ? "" : by.name, r.by == null ? "" : r.by));
        }
        return a;
    }

    private Object registerGate(User u, Map<String, String> p) throws JSONException {
        String serial = need(p, "serial");
        GateRec g = gates.get(serial);
        if (g != null && !manages(u, g))
            throw new ApiError(403, "Forbidden", "This gatemate belongs to another user.");
        if (g == null) {
            g = new GateRec();
            g.serial = serial;
            g.owner = u.phone;
            gates.put(serial, g);
        }
        if (u.phone.equals(g.owner)) {
            g.code = p.getOrDefault("code", g.code);
            g.serverKey = p.getOrDefault("server_key", g.serverKey);
            g.battery = Integer.parseInt(p.getOrDefault("battery_level", "" + g.battery));
            g.firmware = p.getOrDefault("firmware_version", g.firmware);
            g.model = p.getOrDefault("model", g.model);
            g.manufacturer = p.getOrDefault("manufacture_name", g.manufacturer);
            g.name = p.getOrDefault("gatemate_name", g.name);
            g.setting = p.getOrDefault("gatemate_setting", g.setting);
        }
        return new JSONObject().put("serial", g.serial).put("gatemate_name", g.name).put("owner_phone", g.owner);
    }

    private JSONObject roleJson(Role r) throws JSONException {
        User target = users.get(r.phone);
        return new JSONObject().put("role", r.role).put("count", "" + r.count).put("remain_count", "" + r.remain)
                .put("from_date", r.from == -1 ? JSONObject.NULL : r.from)
                .put("to_date", r.to == -1 ? JSONObject.NULL : r.to)
                .put("gatemate_setting", r.setting).put("gatemate_name", r.name).put("gatemate_serial", r.serial)
                .put("user_phone", r.phone).put("user_name", target == null ? "" : target.name);
    }

    private static long num(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null || v.isEmpty() || v.equals("null") ? -1 : Long.parseLong(v);
    }

    private Object putRole(User u, Map<String, String> p, boolean update) throws JSONException {
        GateRec g = gate(need(p, "gatemate_serial"));
        if (!manages(u, g))
            throw new ApiError(403, "Forbidden", "You can not share this gatemate.");
        String phone = need(p, "username");
        if (users.get(phone) == null)
            throw new ApiError(404, "Not Found", "Not Found: no user with the phone " + phone);
        if (phone.equals(g.owner))
            throw new ApiError(422, "Unprocessable Entity", "The owner of a gatemate can not get a role on it.");
        Role r = role(g.serial, phone);
        if (r != null && !update)
            throw new ApiError(409, "Conflict", "The role is exist for this user.");
        if (r == null && update)
            throw new ApiError(404, "Not Found", "Not Found: no role for this user");
        if (r == null) {
            r = new Role();
            r.serial = g.serial;
            r.phone = phone;
            roles.add(r);
        }
        r.role = need(p, "role");
        r.by = u.phone;
        r.count = (int) num(p, "count");
        r.remain = r.count;
        r.from = num(p, "from_date");
        r.to = num(p, "to_date");
        r.setting = p.getOrDefault("gatemate_setting", g.setting);
        r.name = p.getOrDefault("gatemate_name", g.name);
        return roleJson(r);
    }

    private Object deleteRole(User u, Map<String, String> p) throws JSONException {
        GateRec g = gate(need(p, "gatemate_serial"));
        String phone = need(p, "username");
        if (phone.equals(g.owner)) {
            if (!u.phone.equals(g.owner))
                throw new ApiError(403, "Forbidden", "You can not remove this gatemate.");
            gates.remove(g.serial);
            roles.removeIf(r -> r.serial.equals(g.serial));
            return new JSONObject().put("message", "The gatemate is deleted");
        }
        Role r = role(g.serial, phone);
        if (r == null) throw new ApiError(404, "Not Found", "Not Found: no role for this user");
        if (!u.phone.equals(phone) && !u.phone.equals(r.by) && !manages(u, g))
            throw new ApiError(403, "Forbidden", "You can not remove this role.");
        roles.remove(r);
        return new JSONObject().put("message", "The role is deleted");
    }

    private Object sharingRoles(User u) throws JSONException {
        JSONArray a = new JSONArray();
        for (Role r : roles) {
            GateRec g = gates.get(r.serial);
            if (u.phone.equals(r.by) || (g != null && u.phone.equals(g.owner))) a.put(roleJson(r));
        }
        return a;
    }

    private Object checkAccess(User u, Map<String, String> p) throws JSONException {
        GateRec g = gate(need(p, "gatemate_serial"));
        Role r = role(g.serial, u.phone);
        if (r == null || !r.role.contains("guest"))
            throw new ApiError(403, "Forbidden", "You have no guest access to this gatemate.");
        long now = System.currentTimeMillis() / 1000;
        if (r.count != -1 && r.remain <= 0)
            throw new ApiError(403, "Forbidden", "Your access to this gatemate is used up.");
        if ((r.from != -1 && now < r.from) || (r.to != -1 && now > r.to))
            throw new ApiError(403, "Forbidden", "Your access time to this gatemate is over or not started.");
        byte[] nonce = unhex(need(p, "nonce"));
        int ts = Integer.parseInt(need(p, "timestamp"));
        byte[] result = accessAnswer(unhex(g.serverKey), nonce);
        for (int i = 0; i < result.length; i++) result[i] ^= (byte) (ts >>> (8 * (i % 4)));
        if (r.count != -1) r.remain--;
        return new JSONObject().put("result", hex(result)).put("remain_count", r.remain);
    }

    // ------------------------------------------------------------------ logs

    private Object storeLogs(User u, Map<String, String> p) throws JSONException {
        JSONArray a = new JSONArray(need(p, "logs"));
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            o.put("datetime", o.optLong("datetime", System.currentTimeMillis() / 1000));
            o.put("user_name", u.name).put("user_phone", u.phone);
            logs.add(o);
        }
        return new JSONObject().put("message", "The logs are stored").put("count", a.length());
    }

    private Object getLogs(User u, Map<String, String> p) throws JSONException {
        String serial = need(p, "gatemate_serial");
        GateRec g = gates.get(serial);
        boolean all = g != null && (manages(u, g) || role(serial, u.phone) != null);
        long start = num(p, "start_datetime"), end = num(p, "end_datetime");
        int skip = (int) Math.max(0, num(p, "skip")), count = (int) num(p, "count");
        JSONArray a = new JSONArray();
        for (int i = logs.size() - 1; i >= 0; i--) {
            JSONObject o = logs.get(i);
            if (!serial.equals(o.optString("gatemate_serial"))) continue;
            if (!all && !u.phone.equals(o.optString("user_phone"))) continue;
            long t = o.optLong("datetime");
            if ((start != -1 && t < start) || (end != -1 && t > end)) continue;
            if (skip-- > 0) continue;
            if (count != -1 && a.length() >= count) break;
            a.put(o);
        }
        return a;
    }

    // ------------------------------------------------------------------ bytes

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
