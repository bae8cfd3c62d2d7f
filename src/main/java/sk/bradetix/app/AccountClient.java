package sk.bradetix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The account session and every call to the cloud: a PostgREST-style server (tables under
 * /rest/v1/<table>, functions under /rest/v1/rpc/<name>) with its auth endpoints under /auth/v1.
 */
final class AccountClient {
    /** The server used when the "cloud_url" setting is empty: the cloud stand-in on this machine. */
    static final String DEFAULT_URL = "http://127.0.0.1:54321";

    interface Result { void done(JSONObject response, String error); }

    final SharedPreferences prefs;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker, so calls go out in the order they were made and a renewal is never doubled. A
     * daemon, so it never holds a host's JVM open.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "bradetix-cloud"); thread.setDaemon(true); return thread;
    });
    /**
     * Replaced as a whole, never changed in place, so the main thread always reads a complete
     * session. Empty when signed out.
     */
    volatile JSONObject session;

    AccountClient(Context context) {
        prefs = context.getSharedPreferences("bradetix_v1", Context.MODE_PRIVATE);
        JSONObject saved;
        try { saved = new JSONObject(prefs.getString("cloud_session", "{}")); } catch (JSONException broken) { saved = new JSONObject(); }
        session = saved;
    }

    String userId() { JSONObject user = session.optJSONObject("user"); return user == null ? "" : user.optString("id"); }
    String email() { JSONObject user = session.optJSONObject("user"); return user == null ? "" : user.optString("email"); }

    /** The "cloud_url" setting (set by hosts and tests), else the stand-in's default address. */
    String base() {
        String url = prefs.getString("cloud_url", "").trim();
        if (url.isEmpty()) url = DEFAULT_URL;
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    void register(String email, String password, boolean owner, Result callback) {
        authorize("/auth/v1/signup", json("email", email.trim(), "password", password,
                "data", json("account_role", owner ? "owner" : "client")), callback);
    }

    void signIn(String email, String password, Result callback) {
        authorize("/auth/v1/token?grant_type=password", json("email", email.trim(), "password", password), callback);
    }

    void signOut() { keep(new JSONObject()); }

    /** A sign-up or sign-in answer is a session; it is kept before the callback runs. */
    void authorize(String path, JSONObject body, Result callback) {
        executor.execute(() -> {
            Answer answer = send(path, "POST", body, "");
            if (answer.error == null && answer.body.optString("access_token").isEmpty())
                answer = new Answer(null, "Server neposlal prihlásenie. Potvrď e-mail a prihlás sa.");
            if (answer.error == null) keep(withExpiry(answer.body));
            Answer result = answer;
            main.post(() -> callback.done(result.error == null ? result.body : null, result.error));
        });
    }

    void api(String path, String method, JSONObject body, Result callback) {
        executor.execute(() -> {
            Answer answer;
            try { renew(); answer = send(path, method, body, session.optString("access_token")); }
            catch (RuntimeException failure) { answer = new Answer(null, "Chyba spojenia: " + failure); }
            Answer result = answer;
            main.post(() -> callback.done(result.error == null ? result.body : null, result.error));
        });
    }

    /**
     * Renews the session with its refresh token when it ends within 60 s. A failed renewal keeps
     * the old session, so the call itself then reports the server's refusal.
     */
    void renew() {
        JSONObject current = session;
        String refresh = current.optString("refresh_token");
        if (refresh.isEmpty() || current.optLong("expires_at") - System.currentTimeMillis() / 1000 > 60) return;
        Answer answer = send("/auth/v1/token?grant_type=refresh_token", "POST", json("refresh_token", refresh), "");
        if (answer.error != null || answer.body.optString("access_token").isEmpty()) return;
        synchronized (this) { if (session == current) keep(withExpiry(answer.body)); }
    }

    synchronized void keep(JSONObject value) {
        session = value;
        prefs.edit().putString("cloud_session", value.toString()).apply();
    }

    /** expires_at in epoch seconds, from expires_in when the server gives only that. */
    static JSONObject withExpiry(JSONObject value) {
        try {
            if (!value.has("expires_at")) value.put("expires_at", System.currentTimeMillis() / 1000 + value.optLong("expires_in", 3600));
        } catch (JSONException ignored) { }
        return value;
    }

    static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]); } catch (JSONException ignored) { }
        return object;
    }

    static final class Answer {
        final JSONObject body; final String error;
        Answer(JSONObject body, String error) { this.body = body; this.error = error; }
    }

    /** Runs on the worker thread; never throws. */
    Answer send(String path, String method, JSONObject body, String token) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base() + path).openConnection();
            connection.setConnectTimeout(10_000); connection.setReadTimeout(20_000);
            try { connection.setRequestMethod(method); }
            catch (ProtocolException unsupported) {
                // The JDK's connection (the Robolectric host) knows no PATCH; Android's does.
                connection.setRequestMethod("POST"); connection.setRequestProperty("X-HTTP-Method-Override", method);
            }
            connection.setRequestProperty("Accept", "application/json");
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            boolean table = path.startsWith("/rest/v1/") && !path.startsWith("/rest/v1/rpc/");
            String prefer = path.contains("on_conflict=") ? "resolution=merge-duplicates" : "";
            if (table && !method.equals("GET")) prefer += (prefer.isEmpty() ? "" : ",") + "return=representation";
            if (!prefer.isEmpty()) connection.setRequestProperty("Prefer", prefer);
            if (!method.equals("GET")) {
                byte[] data = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) { out.write(data); }
            }
            int code = connection.getResponseCode();
            String text = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream()).trim();
            if (code >= 400) return new Answer(null, message(text, code));
            if (text.isEmpty() || text.equals("null")) return new Answer(new JSONObject(), null);
            Object value = new JSONTokener(text).nextValue();
            if (value instanceof JSONArray) return new Answer(new JSONObject().put("rows", value), null);
            if (value instanceof JSONObject) return new Answer((JSONObject) value, null);
            return new Answer(null, "Neočakávaná odpoveď servera: " + text);
        } catch (Exception failure) {
            return new Answer(null, "Server je nedostupný. Skontroluj internet. (" + failure.getMessage() + ")");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static String read(InputStream in) throws java.io.IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    /** The server's own words: PostgREST's "message", or the auth server's msg / error_description. */
    static String message(String text, int code) {
        try {
            JSONObject error = new JSONObject(text);
            for (String key : new String[] {"message", "msg", "error_description", "error"})
                if (!error.optString(key).isEmpty()) return error.optString(key);
        } catch (JSONException notJson) {
            if (!text.isEmpty()) return text;
        }
        return "Chyba servera " + code;
    }
}
