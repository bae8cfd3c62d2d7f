/*
 * An in-memory HTTP server on the loopback address that answers auth, table and function requests
 * in this stub. handle routes each request by path. Sign-up and token requests need no caller.
 * Every other path first resolves the caller's user id from the bearer token, then goes to rpc for
 * /rest/v1/rpc/ names or to table for table names. Any Fail thrown on the way becomes its own
 * status with a JSON message, and any other exception becomes 400. All state lives in the
 * instance's maps and lists, which every request reads and changes on the single worker thread.
 */
package sk.bradetix.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the BRADETIX cloud, which these machines can't reach: the PostgREST server with its
 * database functions (/rest/v1/<table>, /rest/v1/rpc/<name>) and its auth service (/auth/v1 sign-up,
 * password sign-in, refresh). In memory, on 127.0.0.1, serving only what AccountClient and its
 * callers use: auth, the bradetix_* tables and functions. A bearer token's user decides what a caller
 * sees and changes. bradetix_profiles stands for what a client's own app writes (their sport profile,
 * read by the owner through bradetix_profiles_current).
 * Seasons are computed by the app's own SeasonProgress.local from the submitted workouts.
 * On its own: java -cp <app and test classes>:<android-all jar> sk.bradetix.app.CloudServer [port]
 * (default 54321); from a host or test: new CloudServer().start(0).port(), stop().
 */
public final class CloudServer {
    /** Lifetime of an access token in seconds. */
    public int tokenSeconds = 3600;
    HttpServer server; ExecutorService worker;

    public static void main(String[] args) throws IOException {
        CloudServer cloud = new CloudServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 54321);
        System.out.println("BRADETIX cloud stand-in on " + cloud.url());
    }

    /** Port 0 takes any free port; port() then tells which. */
    public CloudServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One worker: every request runs alone, so the state needs no locks.
        worker = Executors.newSingleThreadExecutor();
        server.setExecutor(worker); server.createContext("/", this::handle); server.start();
        return this;
    }
    public int port() { return server.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port(); }
    public void stop() { server.stop(0); worker.shutdownNow(); }

    static final class Fail extends RuntimeException {
        final int status; Fail(int status, String message) { super(message); this.status = status; }
    }
    static final class Token { final String user; final long until; Token(String user, long until) { this.user = user; this.until = until; } }
    static final class Lease { final String device; final long until; Lease(String device, long until) { this.device = device; this.until = until; } }
    static final class BikeSession { final String id = UUID.randomUUID().toString(); final Map<String, Long> devices = new HashMap<>(); }

    final Map<String, JSONObject> users = new HashMap<>();          // by e-mail
    final Map<String, Token> access = new HashMap<>();
    final Map<String, String> refresh = new HashMap<>();
    final Map<String, List<JSONObject>> tables = new HashMap<>();
    final List<JSONObject> rooms = new ArrayList<>();                // id, gym_id, name, riders
    final Map<String, Integer> bikeCounts = new HashMap<>();
    final Map<String, Map<Integer, String>> bikeSensors = new HashMap<>();
    final Map<String, BikeSession> bikeSessions = new HashMap<>();  // by gym
    final Map<String, JSONObject> claims = new LinkedHashMap<>();   // id, session, gym, number, user_id, guest_key, nickname
    final Map<String, Lease> leases = new HashMap<>();              // by gym|ADDRESS
    final Map<String, JSONObject> workouts = new LinkedHashMap<>(); // by session|participant
    final Map<String, JSONObject> reports = new HashMap<>();
    final List<JSONObject> pauses = new ArrayList<>();              // gym, participant, from, days
    final SecureRandom random = new SecureRandom();
    /** Columns a caller may send, per table (bradetix_profiles is what the client's own app writes). */
    static final Map<String, Set<String>> COLUMNS = new HashMap<>();
    static {
        COLUMNS.put("bradetix_gyms", Set.of("name"));
        COLUMNS.put("bradetix_memberships", Set.of("status"));
        COLUMNS.put("bradetix_profiles", Set.of("user_id", "display_name", "birth_date", "weight_kg", "sex", "max_hr", "hrmax_mode"));
        COLUMNS.put("bradetix_gym_settings", Set.of("gym_id", "thresholds", "duration_minutes", "target_points", "workout_bonus", "season_reward"));
        COLUMNS.put("bradetix_goals", Set.of("gym_id", "title", "reward", "target", "starts_at", "ends_at"));
        for (String name : new String[] {"bradetix_profiles_current", "bradetix_gym_scores", "bradetix_reward_claims"}) COLUMNS.put(name, Set.of());
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200; String answer;
        try {
            String method = exchange.getRequestMethod(), override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method.equals("POST") && override != null) method = override.toUpperCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath(), text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            Object result;
            if (path.equals("/auth/v1/signup")) result = signUp(body);
            else if (path.equals("/auth/v1/token")) result = token(query.getOrDefault("grant_type", ""), body);
            else {
                String me = caller(exchange.getRequestHeaders().getFirst("Authorization"));
                if (path.startsWith("/rest/v1/rpc/")) result = rpc(path.substring(13), body, me);
                else if (path.startsWith("/rest/v1/")) result = table(path.substring(9), method, query, body, me,
                        String.valueOf(exchange.getRequestHeaders().getFirst("Prefer")));
                else throw new Fail(404, "Not found: " + path);
            }
            // A POST whose Prefer header lacks return=representation gets 204 with no body in this
            // stub. PostgREST answers a successful insert with 201 even when it returns no body.
            if (method.equals("POST") && result instanceof JSONArray) status = 201;
            answer = result == null ? "" : result.toString();
            if (result == null) status = 204;
        } catch (Fail fail) {
            status = fail.status; answer = "{\"message\":" + JSONObject.quote(fail.getMessage()) + "}";
        } catch (Exception broken) {
            status = 400; answer = "{\"message\":" + JSONObject.quote("Bad request: " + broken) + "}";
        }
        byte[] data = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) { if (status != 204) out.write(data); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue; int at = pair.indexOf('=');
            String key = URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), StandardCharsets.UTF_8);
            values.put(key, at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    // ---- Auth ----

    JSONObject signUp(JSONObject body) throws Exception {
        String email = body.optString("email").trim().toLowerCase(Locale.ROOT), password = body.optString("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Unable to validate email address: invalid format");
        if (password.length() < 6) throw new Fail(422, "Password should be at least 6 characters.");
        if (users.containsKey(email)) throw new Fail(422, "User already registered");
        JSONObject data = body.optJSONObject("data");
        String role = data != null && data.optString("account_role").equals("owner") ? "owner" : "client";
        JSONObject user = new JSONObject().put("id", UUID.randomUUID().toString()).put("email", email).put("password", password).put("role", role);
        users.put(email, user);
        return session(user);
    }

    JSONObject token(String grant, JSONObject body) throws Exception {
        if (grant.equals("password")) {
            JSONObject user = users.get(body.optString("email").trim().toLowerCase(Locale.ROOT));
            if (user == null || !user.optString("password").equals(body.optString("password"))) throw new Fail(400, "Invalid login credentials");
            return session(user);
        }
        if (grant.equals("refresh_token")) {
            String id = refresh.remove(body.optString("refresh_token"));
            if (id == null) throw new Fail(400, "Invalid Refresh Token: Refresh Token Not Found");
            for (JSONObject user : users.values()) if (user.optString("id").equals(id)) return session(user);
        }
        throw new Fail(400, "unsupported_grant_type");
    }

    JSONObject session(JSONObject user) throws Exception {
        // The access token is a random UUID looked up in the in-memory access map, not a signed
        // JWT as the real auth service issues. Its expiry is known only to this server.
        String token = UUID.randomUUID().toString(), renewal = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        access.put(token, new Token(user.optString("id"), now + tokenSeconds * 1000L)); refresh.put(renewal, user.optString("id"));
        return new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", tokenSeconds)
                .put("expires_at", now / 1000 + tokenSeconds).put("refresh_token", renewal)
                .put("user", new JSONObject().put("id", user.optString("id")).put("email", user.optString("email"))
                        .put("user_metadata", new JSONObject().put("account_role", user.optString("role"))));
    }

    String caller(String header) {
        if (header == null || !header.startsWith("Bearer ")) throw new Fail(401, "not_authenticated");
        Token token = access.get(header.substring(7).trim());
        if (token == null) throw new Fail(401, "invalid_token");
        if (token.until < System.currentTimeMillis()) throw new Fail(401, "JWT expired");
        return token.user;
    }

    // ---- Tables ----

    List<JSONObject> rows(String table) { return tables.computeIfAbsent(table, name -> new ArrayList<>()); }
    static String text(JSONObject row, String key) { return row == null || row.isNull(key) ? "" : row.optString(key); }

    JSONObject gym(String id) {
        for (JSONObject gym : rows("bradetix_gyms")) if (gym.optString("id").equals(id)) return gym;
        return null;
    }
    boolean owns(String gym, String me) { JSONObject row = gym(gym); return row != null && row.optString("owner_id").equals(me); }
    void owner(String gym, String me) { if (!owns(gym, me)) throw new Fail(403, "gym_owner_required"); }
    JSONObject membership(String gym, String user) {
        for (JSONObject row : rows("bradetix_memberships")) if (row.optString("gym_id").equals(gym) && row.optString("user_id").equals(user)) return row;
        return null;
    }
    boolean approved(String gym, String user) { return "approved".equals(text(membership(gym, user), "status")); }
    /** The owner and the approved members of a gym see its settings, goals, scores, claims and season. */
    void reader(String gym, String me) { if (!owns(gym, me) && !approved(gym, me)) throw new Fail(403, "membership_required"); }

    boolean readable(String table, JSONObject row, String me) {
        switch (table) {
            case "bradetix_gyms": return row.optString("owner_id").equals(me);
            case "bradetix_memberships": return row.optString("user_id").equals(me) || owns(row.optString("gym_id"), me);
            case "bradetix_profiles": return row.optString("user_id").equals(me);
            case "bradetix_profiles_current":
                if (row.optString("user_id").equals(me)) return true;
                for (JSONObject member : rows("bradetix_memberships"))
                    if (member.optString("user_id").equals(row.optString("user_id")) && member.optString("status").equals("approved") && owns(member.optString("gym_id"), me)) return true;
                return false;
            default: return owns(row.optString("gym_id"), me) || approved(row.optString("gym_id"), me);
        }
    }

    Object table(String table, String method, Map<String, String> query, JSONObject body, String me, String prefer) throws Exception {
        if (!COLUMNS.containsKey(table)) throw new Fail(404, "relation \"public." + table + "\" does not exist");
        // The view of current profiles reads the profiles the members' own app keeps.
        List<JSONObject> source = rows(table.equals("bradetix_profiles_current") ? "bradetix_profiles" : table);
        List<JSONObject> matched = new ArrayList<>();
        for (JSONObject row : source) if (readable(table, row, me) && filter(row, query)) matched.add(row);
        if (method.equals("GET")) {
            String order = query.get("order");
            if (order != null) {
                Comparator<JSONObject> comparator = (a, b) -> 0;
                for (String part : order.split(",")) {
                    // Only the column and an optional desc are read from each order part. A
                    // further modifier such as nullsfirst or nullslast is ignored here, while
                    // PostgREST honours it.
                    String[] bits = part.split("\\."); String column = bits[0];
                    Comparator<JSONObject> one = (a, b) -> compare(a.opt(column), b.opt(column));
                    comparator = comparator.thenComparing(bits.length > 1 && bits[1].equals("desc") ? one.reversed() : one);
                }
                matched.sort(comparator);
            }
            // With no limit this stub returns at most 100000 rows. PostgREST with no configured
            // maximum returns every matching row.
            int offset = Integer.parseInt(query.getOrDefault("offset", "0")), limit = Integer.parseInt(query.getOrDefault("limit", "100000"));
            JSONArray out = new JSONArray();
            for (int i = offset; i < matched.size() && i < offset + limit; i++) out.put(project(matched.get(i), query.getOrDefault("select", "*")));
            return out;
        }
        for (String column : body.keySet())
            if (!COLUMNS.get(table).contains(column)) throw new Fail(400, "Could not find the '" + column + "' column of '" + table + "' in the schema cache");
        JSONArray changed = new JSONArray();
        if (method.equals("PATCH")) {
            for (JSONObject row : matched) { patch(table, row, body, me); changed.put(row); }
        } else if (method.equals("POST")) {
            String conflict = query.get("on_conflict");
            JSONObject existing = null;
            if (table.equals("bradetix_profiles")) body.put("user_id", me);
            // The unique key of a table: a second row with the same value is a conflict.
            String unique = table.equals("bradetix_gym_settings") ? "gym_id" : table.equals("bradetix_profiles") ? "user_id" : conflict;
            if (unique != null) for (JSONObject row : source) if (row.optString(unique).equals(body.optString(unique))) existing = row;
            if (existing != null && (conflict == null || !prefer.contains("merge-duplicates")))
                throw new Fail(409, "duplicate key value violates unique constraint \"" + table + "_pkey\"");
            if (existing != null) patch(table, existing, body, me); else existing = insert(table, body, me);
            changed.put(existing);
        } else throw new Fail(405, "Method not allowed");
        return prefer.contains("return=representation") ? changed : null;
    }

    static boolean filter(JSONObject row, Map<String, String> query) {
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (Set.of("select", "order", "limit", "offset", "on_conflict").contains(entry.getKey())) continue;
            // Only eq. filters are understood, compared as text. Any other PostgREST operator,
            // such as gt, lt, in or is, makes this stub fail the whole request with 400 instead of
            // filtering.
            if (!entry.getValue().startsWith("eq.")) throw new Fail(400, "Unsupported filter " + entry.getValue());
            if (!text(row, entry.getKey()).equals(entry.getValue().substring(3))) return false;
        }
        return true;
    }

    static int compare(Object a, Object b) {
        if (a == null || a == JSONObject.NULL) return b == null || b == JSONObject.NULL ? 0 : 1;
        if (b == null || b == JSONObject.NULL) return -1;
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        try { return OffsetDateTime.parse(a.toString()).toInstant().compareTo(OffsetDateTime.parse(b.toString()).toInstant()); }
        catch (RuntimeException notTimes) { return a.toString().compareTo(b.toString()); }
    }

    static JSONObject project(JSONObject row, String select) throws Exception {
        JSONObject out = new JSONObject();
        // select is read as plain comma-separated column names. PostgREST syntax such as aliases,
        // casts or embedded resources is not interpreted here: such an entry matches no key and is
        // dropped from the row.
        for (String key : select.equals("*") ? row.keySet() : Set.of(select.split(",")))
            if (row.has(key)) out.put(key, row.get(key));
        return out;
    }

    JSONObject insert(String table, JSONObject body, String me) throws Exception {
        JSONObject row = new JSONObject().put("created_at", Instant.now().toString());
        switch (table) {
            case "bradetix_gyms":
                row.put("id", UUID.randomUUID().toString()).put("owner_id", me).put("name", name(body.optString("name"), "invalid_gym_name")).put("join_code", joinCode());
                break;
            case "bradetix_profiles": copy(body, row); break;
            case "bradetix_gym_settings":
                owner(body.optString("gym_id"), me);
                row.put("gym_id", body.optString("gym_id")).put("thresholds", new JSONArray(Progression.THRESHOLDS)).put("duration_minutes", 60)
                        .put("target_points", 450).put("workout_bonus", 100).put("season_reward", "");
                settings(body, row); break;
            case "bradetix_goals":
                owner(body.optString("gym_id"), me);
                for (String column : new String[] {"title", "reward", "target", "starts_at", "ends_at"})
                    if (text(body, column).isEmpty()) throw new Fail(400, "null value in column \"" + column + "\" violates not-null constraint");
                OffsetDateTime.parse(body.optString("starts_at")); OffsetDateTime.parse(body.optString("ends_at"));
                copy(body, row); row.put("id", UUID.randomUUID().toString()); break;
            default: throw new Fail(403, "permission denied for table " + table);
        }
        rows(table).add(row);
        return row;
    }

    void patch(String table, JSONObject row, JSONObject body, String me) throws Exception {
        switch (table) {
            case "bradetix_gyms":
                row.put("name", name(body.optString("name", row.optString("name")), "invalid_gym_name"));
                for (JSONObject member : rows("bradetix_memberships")) if (member.optString("gym_id").equals(row.optString("id"))) member.put("gym_name", row.optString("name"));
                break;
            case "bradetix_memberships":
                owner(row.optString("gym_id"), me);
                if (!Set.of("pending", "approved", "rejected").contains(body.optString("status"))) throw new Fail(400, "invalid_status");
                row.put("status", body.optString("status")); break;
            case "bradetix_profiles": copy(body, row); break;
            case "bradetix_gym_settings": owner(row.optString("gym_id"), me); settings(body, row); break;
            default: throw new Fail(403, "permission denied for table " + table);
        }
    }

    static void copy(JSONObject from, JSONObject to) throws Exception { for (String key : from.keySet()) to.put(key, from.get(key)); }

    static void settings(JSONObject body, JSONObject row) throws Exception {
        if (body.has("thresholds") && limits(body.optJSONArray("thresholds")) == null) throw new Fail(400, "invalid_thresholds");
        copy(body, row);
    }

    /** 20 rising levels as Progression.valid wants them, else null. */
    static int[] limits(JSONArray values) {
        int[] limits = new int[values == null ? 0 : values.length()];
        for (int i = 0; i < limits.length; i++) limits[i] = values.optInt(i, -1);
        return Progression.valid(limits) ? limits : null;
    }

    static String name(String value, String error) {
        String name = value.trim();
        if (name.isEmpty() || name.length() > 100) throw new Fail(400, error);
        return name;
    }

    String joinCode() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) code.append(alphabet.charAt(random.nextInt(alphabet.length())));
            boolean taken = false;
            for (JSONObject gym : rows("bradetix_gyms")) taken |= gym.optString("join_code").equals(code.toString());
            if (!taken) return code.toString();
        }
    }

    // ---- Functions ----

    Object rpc(String name, JSONObject p, String me) throws Exception {
        long now = System.currentTimeMillis();
        leases.values().removeIf(lease -> lease.until < now);
        switch (name) {
            case "bradetix_request_membership_short": {
                String nickname = p.optString("nickname").trim();
                if (nickname.isEmpty() || nickname.length() > 64) throw new Fail(400, "invalid_nickname");
                JSONObject gym = null;
                for (JSONObject row : rows("bradetix_gyms")) if (row.optString("join_code").equalsIgnoreCase(p.optString("join_code").trim())) gym = row;
                if (gym == null) throw new Fail(404, "gym_not_found");
                JSONObject member = membership(gym.optString("id"), me);
                if (member == null) {
                    member = new JSONObject().put("gym_id", gym.optString("id")).put("user_id", me).put("status", "pending").put("created_at", Instant.now().toString());
                    rows("bradetix_memberships").add(member);
                }
                if (member.optString("status").equals("rejected")) member.put("status", "pending");
                member.put("display_name", nickname).put("gym_name", gym.optString("name"));
                return new JSONObject().put("gym", gym.optString("name")).put("status", member.optString("status"));
            }
            case "bradetix_shared_bike_session": {
                String gym = p.optString("gym"), device = p.optString("device"), close = text(p, "close_session");
                owner(gym, me);
                BikeSession session = liveSession(gym, now);
                if (!close.isEmpty()) {
                    if (session != null && session.id.equals(close)) { session.devices.remove(device); if (session.devices.isEmpty()) endSession(gym); }
                    return new JSONObject();
                }
                if (session == null) bikeSessions.put(gym, session = new BikeSession());
                session.devices.put(device, now);
                return new JSONObject().put("session_id", session.id);
            }
            case "bradetix_web_bikes": {
                String gym = p.optString("gym"); reader(gym, me);
                BikeSession session = liveSession(gym, now);
                JSONArray bikes = new JSONArray();
                for (int n = 1; n <= bikeCount(gym); n++) {
                    JSONObject claim = claim(gym, n), bike = new JSONObject().put("id", gym + "/" + n).put("number", n).put("occupied", claim != null);
                    bike.put("user_id", claim == null || text(claim, "user_id").isEmpty() ? JSONObject.NULL : claim.get("user_id"))
                            .put("guest_key", claim == null || text(claim, "guest_key").isEmpty() ? JSONObject.NULL : claim.get("guest_key"))
                            .put("claim_id", claim == null ? JSONObject.NULL : claim.get("id"))
                            .put("sensor_address", sensors(gym).containsKey(n) ? sensors(gym).get(n) : JSONObject.NULL);
                    bikes.put(bike);
                }
                return new JSONObject().put("session_id", session == null ? "" : session.id).put("bikes", bikes);
            }
            case "bradetix_web_assign_bike": {
                String sessionId = p.optString("session"), bike = p.optString("bike"), gym = bike.contains("/") ? bike.substring(0, bike.lastIndexOf('/')) : "";
                BikeSession session = liveSession(gym, now);
                if (session == null || !session.id.equals(sessionId)) throw new Fail(400, "session_ended");
                String member = text(p, "member"), guest = text(p, "guest");
                if (!owns(gym, me) && !(member.equals(me) && approved(gym, me))) throw new Fail(403, "gym_owner_required");
                if (!member.isEmpty() && !owns(gym, member) && !approved(gym, member)) throw new Fail(403, "membership_required");
                if (member.isEmpty() == guest.isEmpty()) throw new Fail(400, "member_or_guest_required");
                int number = Integer.parseInt(bike.substring(bike.lastIndexOf('/') + 1));
                if (number < 1 || number > bikeCount(gym)) throw new Fail(404, "bike_not_found");
                if (claim(gym, number) != null) throw new Fail(409, "bike_occupied");
                // A rider sits on one bike: a new assignment leaves the old bike.
                claims.values().removeIf(old -> old.optString("gym").equals(gym) && (member.isEmpty() ? text(old, "guest_key").equals(guest) : text(old, "user_id").equals(member)));
                String id = UUID.randomUUID().toString();
                claims.put(id, new JSONObject().put("id", id).put("session", session.id).put("gym", gym).put("number", number)
                        .put("user_id", member).put("guest_key", guest).put("nickname", text(p, "nickname")));
                return new JSONObject().put("claim_id", id);
            }
            case "bradetix_web_release_bike": {
                JSONObject claim = claims.get(p.optString("claim"));
                if (claim != null) {
                    if (!owns(claim.optString("gym"), me) && !text(claim, "user_id").equals(me)) throw new Fail(403, "gym_owner_required");
                    claims.remove(claim.optString("id"));
                }
                return new JSONObject();
            }
            case "bradetix_owner_bike_setup": owner(p.optString("gym"), me); return bikeSetup(p.optString("gym"), now);
            case "bradetix_owner_set_bike_count": {
                String gym = p.optString("gym"); owner(gym, me);
                int count = p.optInt("count", 0);
                if (count < 1 || count > 24) throw new Fail(400, "invalid_bike_count");
                if (liveSession(gym, now) != null) throw new Fail(409, "session_active");
                bikeCounts.put(gym, count); sensors(gym).keySet().removeIf(n -> n > count);
                return bikeSetup(gym, now);
            }
            case "bradetix_web_set_bike": {
                String gym = p.optString("gym"); owner(gym, me);
                int number = p.optInt("number");
                if (number < 1 || number > bikeCount(gym)) throw new Fail(404, "bike_not_found");
                if (liveSession(gym, now) != null) throw new Fail(409, "session_active");
                String address = text(p, "address").toUpperCase(Locale.ROOT);
                if (address.isEmpty()) sensors(gym).remove(number);
                else {
                    for (Map.Entry<Integer, String> entry : sensors(gym).entrySet())
                        if (entry.getKey() != number && entry.getValue().equals(address)) throw new Fail(409, "bike_sensor_in_use");
                    sensors(gym).put(number, address);
                }
                return bikeSetup(gym, now);
            }
            case "bradetix_owner_rooms": {
                String gym = p.optString("gym"); owner(gym, me);
                String selected = "";
                if (!text(p, "room_name").isEmpty()) {
                    selected = UUID.randomUUID().toString();
                    rooms.add(new JSONObject().put("id", selected).put("gym_id", gym).put("name", name(p.optString("room_name"), "invalid_room_name")).put("riders", new JSONArray()));
                }
                JSONArray list = new JSONArray();
                for (JSONObject room : rooms) if (room.optString("gym_id").equals(gym))
                    list.put(new JSONObject().put("id", room.optString("id")).put("name", room.optString("name")).put("count", room.getJSONArray("riders").length()));
                return new JSONObject().put("rooms", list).put("selected", selected);
            }
            case "bradetix_room_roster": {
                JSONObject room = room(p, me);
                JSONArray riders = p.optJSONArray("riders");
                if (riders != null) {
                    Set<String> seen = new HashSet<>();
                    for (int i = 0; i < riders.length(); i++) {
                        JSONObject rider = riders.getJSONObject(i);
                        if (text(rider, "id").isEmpty() || text(rider, "name").isEmpty()) throw new Fail(400, "invalid_rider");
                        String hr = text(rider, "hr").toUpperCase(Locale.ROOT); rider.put("hr", hr);
                        if (!hr.isEmpty() && !seen.add(hr)) throw new Fail(409, "sensor_duplicate: " + hr);
                    }
                    room.put("riders", riders);
                }
                return new JSONObject().put("riders", room.getJSONArray("riders"));
            }
            case "bradetix_room_allocate": {
                JSONObject room = room(p, me);
                String gym = p.optString("gym"), device = p.optString("device");
                Set<String> roster = new HashSet<>();
                JSONArray riders = room.getJSONArray("riders");
                for (int i = 0; i < riders.length(); i++) roster.add(text(riders.getJSONObject(i), "hr"));
                JSONArray granted = new JSONArray();
                int mine = leasesOf(gym, device);
                for (String address : addresses(p)) {
                    Lease lease = leases.get(gym + "|" + address);
                    if (!roster.contains(address) || (lease != null && !lease.device.equals(device))) continue;
                    if (lease == null && mine >= 20) continue;
                    if (lease == null) mine++;
                    leases.put(gym + "|" + address, new Lease(device, now + 75_000)); granted.put(address);
                }
                return new JSONObject().put("addresses", granted);
            }
            case "bradetix_lease_sensors": {
                String gym = p.optString("gym"), device = p.optString("device"); owner(gym, me);
                if (p.optBoolean("release")) { leases.entrySet().removeIf(e -> e.getKey().startsWith(gym + "|") && e.getValue().device.equals(device)); return new JSONObject(); }
                Set<String> wanted = addresses(p); int total = leasesOf(gym, device);
                for (String address : wanted) {
                    Lease lease = leases.get(gym + "|" + address);
                    if (lease != null && !lease.device.equals(device)) throw new Fail(409, "sensor_in_use: " + address);
                    if (lease == null) total++;
                }
                if (total > 20) throw new Fail(409, "sensor_limit: 20");
                for (String address : wanted) leases.put(gym + "|" + address, new Lease(device, now + 75_000));
                return new JSONObject().put("addresses", new JSONArray(wanted)).put("expires_in", 75);
            }
            case "bradetix_claim_reward": {
                JSONObject goal = null;
                for (JSONObject row : rows("bradetix_goals")) if (row.optString("id").equals(p.optString("goal"))) goal = row;
                if (goal == null) throw new Fail(404, "goal_not_found");
                String gym = goal.optString("gym_id"), member = p.optString("member"); owner(gym, me);
                if (!approved(gym, member)) throw new Fail(403, "membership_required");
                for (JSONObject claim : rows("bradetix_reward_claims"))
                    if (claim.optString("goal_id").equals(goal.optString("id")) && claim.optString("user_id").equals(member)) return new JSONObject();
                double points = 0;
                for (JSONObject score : rows("bradetix_gym_scores"))
                    if (score.optString("gym_id").equals(gym) && score.optString("user_id").equals(member)
                            && compare(score.optString("started_at"), goal.optString("starts_at")) >= 0 && compare(score.optString("started_at"), goal.optString("ends_at")) < 0)
                        points += score.optDouble("points", 0);
                if (points < goal.optDouble("target")) throw new Fail(400, "goal_not_reached");
                rows("bradetix_reward_claims").add(new JSONObject().put("gym_id", gym).put("goal_id", goal.optString("id")).put("user_id", member).put("created_at", Instant.now().toString()));
                return new JSONObject();
            }
            case "bradetix_post_gym_score": {
                String gym = p.optString("s_gym"), user = p.optString("s_user"), session = p.optString("s_session");
                owner(gym, me);
                if (!approved(gym, user)) throw new Fail(403, "membership_required");
                OffsetDateTime.parse(p.optString("s_started"));
                rows("bradetix_gym_scores").removeIf(row -> row.optString("gym_id").equals(gym) && row.optString("user_id").equals(user) && row.optString("session_id").equals(session));
                rows("bradetix_gym_scores").add(new JSONObject().put("gym_id", gym).put("user_id", user).put("session_id", session)
                        .put("points", p.optDouble("s_points", 0)).put("started_at", p.optString("s_started")).put("seconds", p.optLong("s_seconds")));
                return new JSONObject();
            }
            case "bradetix_submit_workout": return submit(p.getJSONObject("payload"), me);
            case "bradetix_save_workout_reports": {
                JSONObject payload = p.getJSONObject("payload"); JSONArray riders = payload.getJSONArray("riders"); int saved = 0;
                for (int i = 0; i < riders.length(); i++) {
                    String key = payload.optString("session_id") + "|" + participant(riders.getJSONObject(i), me);
                    JSONObject workout = workouts.get(key);
                    if (workout == null || !workout.optString("submitter").equals(me)) throw new Fail(400, "workout_not_submitted");
                    reports.put(key, riders.getJSONObject(i).optJSONObject("report")); saved++;
                }
                return new JSONObject().put("saved", saved);
            }
            case "bradetix_get_season": return season(text(p, "gym"), text(p, "quarter"), me);
            case "bradetix_archive_list": {
                String gym = p.optString("gym"); reader(gym, me);
                LocalDate current = Progression.quarterStart(SeasonProgress.today());
                TreeSet<LocalDate> quarters = new TreeSet<>(Comparator.reverseOrder());
                for (JSONObject workout : workouts.values()) {
                    LocalDate quarter = Progression.quarterStart(day(workout));
                    if (workout.optString("gym_id").equals(gym) && quarter.isBefore(current)) quarters.add(quarter);
                }
                JSONArray list = new JSONArray(); for (LocalDate quarter : quarters) list.put(quarter.toString());
                return new JSONObject().put("quarters", list);
            }
            case "bradetix_pause_decay": {
                String gym = p.optString("gym"); owner(gym, me);
                int days = p.optInt("days");
                if (days < 1 || days > 365) throw new Fail(400, "invalid_days");
                pauses.add(new JSONObject().put("gym", gym).put("participant", p.optString("participant"))
                        .put("from", SeasonProgress.today().plusDays(1).toString()).put("days", days));
                return new JSONObject();
            }
            default: throw new Fail(404, "Could not find the function public." + name + " in the schema cache");
        }
    }

    // ---- Bikes, rooms, leases ----

    /** A bike session lives while one of its devices sent a heartbeat in the last 90 s. */
    BikeSession liveSession(String gym, long now) {
        BikeSession session = bikeSessions.get(gym);
        if (session == null) return null;
        session.devices.values().removeIf(seen -> now - seen > 90_000);
        if (session.devices.isEmpty()) { endSession(gym); return null; }
        return session;
    }
    void endSession(String gym) {
        BikeSession session = bikeSessions.remove(gym);
        if (session != null) claims.values().removeIf(claim -> claim.optString("session").equals(session.id));
    }
    int bikeCount(String gym) { return bikeCounts.getOrDefault(gym, 12); }
    Map<Integer, String> sensors(String gym) { return bikeSensors.computeIfAbsent(gym, g -> new HashMap<>()); }
    JSONObject claim(String gym, int number) {
        for (JSONObject claim : claims.values()) if (claim.optString("gym").equals(gym) && claim.optInt("number") == number) return claim;
        return null;
    }
    JSONObject bikeSetup(String gym, long now) throws Exception {
        liveSession(gym, now);
        JSONArray bikes = new JSONArray();
        for (int n = 1; n <= bikeCount(gym); n++)
            bikes.put(new JSONObject().put("number", n).put("sensor_address", sensors(gym).containsKey(n) ? sensors(gym).get(n) : JSONObject.NULL).put("occupied", claim(gym, n) != null));
        return new JSONObject().put("count", bikeCount(gym)).put("bikes", bikes);
    }
    JSONObject room(JSONObject p, String me) throws Exception {
        owner(p.optString("gym"), me);
        for (JSONObject room : rooms) if (room.optString("id").equals(p.optString("room")) && room.optString("gym_id").equals(p.optString("gym"))) return room;
        throw new Fail(404, "room_not_found");
    }
    int leasesOf(String gym, String device) {
        int count = 0;
        for (Map.Entry<String, Lease> entry : leases.entrySet()) if (entry.getKey().startsWith(gym + "|") && entry.getValue().device.equals(device)) count++;
        return count;
    }
    static Set<String> addresses(JSONObject p) {
        Set<String> out = new java.util.LinkedHashSet<>(); JSONArray list = p.optJSONArray("addresses");
        if (list != null) for (int i = 0; i < list.length(); i++) if (!list.optString(i).isEmpty()) out.add(list.optString(i).toUpperCase(Locale.ROOT));
        return out;
    }

    // ---- Workouts and seasons ----

    static String participant(JSONObject rider, String me) {
        return text(rider, "user_id").isEmpty() ? "local:" + me + ":" + rider.optString("id") : rider.optString("user_id");
    }
    static LocalDate day(JSONObject workout) { return SeasonProgress.day(workout.optLong("date")); }

    /**
     * Credit is points plus the bonus (after 60 min of valid measuring) in a training of the
     * caller's gym, nothing at home. A repeated session and participant keeps its first receipt.
     */
    JSONObject submit(JSONObject payload, String me) throws Exception {
        String gym = text(payload, "gym_id"), session = payload.optString("session_id");
        if (session.isEmpty()) throw new Fail(400, "session_id_required");
        if (!gym.isEmpty()) owner(gym, me);
        long started = Instant.parse(payload.optString("started_at")).toEpochMilli();
        if (Progression.quarterStart(SeasonProgress.day(started)).isBefore(Progression.quarterStart(SeasonProgress.today()))) throw new Fail(400, "season_closed");
        JSONArray riders = payload.getJSONArray("riders"), accepted = new JSONArray();
        for (int i = 0; i < riders.length(); i++) {
            String user = text(riders.getJSONObject(i), "user_id");
            if (!user.isEmpty() && !user.equals(me) && !approved(gym, user)) throw new Fail(403, "membership_required");
        }
        boolean seasonal = Training.seasonalScoring(payload.optString("scoring"));
        for (int i = 0; i < riders.length(); i++) {
            JSONObject rider = riders.getJSONObject(i);
            String participant = participant(rider, me), key = session + "|" + participant;
            JSONObject workout = workouts.get(key);
            if (workout == null) {
                double points = Math.max(0, rider.optDouble("points", 0));
                double bonus = !gym.isEmpty() && seasonal && rider.optLong("valid_seconds") >= 3600 ? payload.optDouble("bonus", 0) : 0;
                workout = new JSONObject().put("participant", participant).put("submitter", me).put("gym_id", gym).put("scoring", payload.optString("scoring"))
                        .put("date", started).put("user_id", text(rider, "user_id")).put("name", rider.optString("name")).put("sex", rider.optString("sex"))
                        .put("points", points).put("valid_ms", rider.optLong("valid_ms")).put("kcal", rider.optDouble("kcal", 0))
                        .put("bonus", bonus).put("credit", gym.isEmpty() || !seasonal ? 0 : points + bonus);
                workouts.put(key, workout);
            }
            accepted.put(new JSONObject().put("participant", participant).put("credit", workout.optDouble("credit")).put("bonus", workout.optDouble("bonus")));
        }
        return new JSONObject().put("accepted", accepted);
    }

    /**
     * SeasonProgress.local over the participant's workouts (one gym's, or all of the caller's).
     * A paused day goes in as an active day without credit: no decay falls on it and the idle
     * count starts again after it.
     */
    SeasonProgress.State progress(String gym, String participant, LocalDate start, LocalDate today) throws Exception {
        JSONArray history = new JSONArray();
        for (JSONObject workout : workouts.values())
            if (workout.optString("participant").equals(participant) && (gym == null || workout.optString("gym_id").equals(gym)))
                history.put(entry(workout.optString("scoring"), workout.optLong("date"), participant, workout.optDouble("points"), workout.optLong("valid_ms"), workout.optDouble("credit")));
        for (JSONObject pause : pauses)
            if (pause.optString("participant").equals(participant) && (gym == null || pause.optString("gym").equals(gym)))
                for (int d = 0; d < pause.optInt("days"); d++)
                    history.put(entry("BRADETIX-IMPULZY-v2", LocalDate.parse(pause.optString("from")).plusDays(d).atTime(12, 0).atZone(SeasonProgress.ZONE).toInstant().toEpochMilli(), participant, 1, 600_000, 0));
        return SeasonProgress.local(history, participant, start, today);
    }
    static JSONObject entry(String scoring, long date, String participant, double points, long validMs, double credit) throws Exception {
        return new JSONObject().put("scoring", scoring).put("date", date).put("results", new JSONArray().put(new JSONObject()
                .put("id", participant).put("points", points).put("validMs", validMs).put("credit", credit)));
    }

    JSONObject season(String gym, String quarter, String me) throws Exception {
        LocalDate current = Progression.quarterStart(SeasonProgress.today());
        if (gym.isEmpty()) {
            SeasonProgress.State state = progress(null, me, current, SeasonProgress.today());
            return new JSONObject().put("quarter", current.toString()).put("level", Progression.level(state.balance)).put("resting", state.resting())
                    .put("points", state.points).put("balance", state.balance);
        }
        reader(gym, me);
        LocalDate start = quarter.isEmpty() ? current : Progression.quarterStart(LocalDate.parse(quarter));
        boolean closed = start.isBefore(current);
        LocalDate today = closed ? start.plusMonths(3).minusDays(1) : SeasonProgress.today();
        JSONObject settings = null;
        for (JSONObject row : rows("bradetix_gym_settings")) if (row.optString("gym_id").equals(gym)) settings = row;
        int[] thresholds = settings == null || limits(settings.optJSONArray("thresholds")) == null ? Progression.THRESHOLDS : limits(settings.optJSONArray("thresholds"));
        Map<String, JSONObject> board = new LinkedHashMap<>();
        for (JSONObject workout : workouts.values()) {
            if (!workout.optString("gym_id").equals(gym) || !Progression.quarterStart(day(workout)).equals(start) || day(workout).isAfter(today)) continue;
            String id = workout.optString("participant"); JSONObject row = board.get(id);
            if (row == null) board.put(id, row = new JSONObject().put("participant", id).put("kcal", 0.0));
            row.put("user_id", workout.optString("user_id")).put("name", workout.optString("name")).put("sex", workout.optString("sex"))
                    .put("kcal", row.optDouble("kcal") + workout.optDouble("kcal"));
        }
        List<JSONObject> rows = new ArrayList<>(board.values());
        for (JSONObject row : rows) {
            SeasonProgress.State state = progress(gym, row.optString("participant"), start, today);
            row.put("points", state.points).put("balance", state.balance).put("level", Progression.level(state.balance, thresholds)).put("resting", state.resting());
        }
        // Equal points are decided by name, then by the participant's id.
        rows.sort(Comparator.<JSONObject>comparingDouble(row -> -row.optDouble("points"))
                .thenComparing(row -> row.optString("name")).thenComparing(row -> row.optString("participant")));
        JSONArray list = new JSONArray();
        for (int i = 0; i < rows.size(); i++) list.put(rows.get(i).put("rank", i + 1));
        return new JSONObject().put("quarter", start.toString()).put("closed", closed).put("rows", list)
                .put("settings", new JSONObject().put("season_reward", text(settings, "season_reward")).put("thresholds", new JSONArray(thresholds)));
    }
}
