/*
 * Tests AccountClient against a local CloudServer that each test starts in start() and whose url
 * is written to the app's preferences. Every asynchronous call goes through await, which idles the
 * Robolectric main looper until the callback arrives. The tests check three things: a session
 * persists across new client instances until signOut; REST answers come back with arrays wrapped
 * as "rows" and server errors or an unreachable server as text; and a short-lived token is renewed
 * and stored.
 */
package sk.bradetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The contract of AccountClient that the gym, season and bike screens rest on, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountClientTest {
    CloudServer cloud; Context context;

    @Before public void start() throws Exception {
        cloud = new CloudServer().start(0);
        context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so cloud_url is in place before any AccountClient call is
        // made.
        context.getSharedPreferences("bradetix_v1", Context.MODE_PRIVATE).edit().putString("cloud_url", cloud.url()).commit();
    }

    @After public void stop() { cloud.stop(); }

    /** Runs one call and idles the main looper until its callback; checks it came once, on the main thread. */
    static Object[] await(Consumer<AccountClient.Result> call) throws InterruptedException {
        // One-element arrays let the callback lambda write results it captures. main starts true
        // and is ANDed on each call, so a single call off the main thread makes it false.
        Object[] got = new Object[2]; int[] calls = new int[1]; boolean[] main = {true};
        call.accept((response, error) -> { got[0] = response; got[1] = error; calls[0]++; main[0] &= Looper.myLooper() == Looper.getMainLooper(); });
        // The callback only runs when the main looper is idled, so the loop idles every 5 ms and
        // gives up after 15 s.
        for (long end = System.currentTimeMillis() + 15_000; calls[0] == 0 && System.currentTimeMillis() < end; Thread.sleep(5)) ShadowLooper.idleMainLooper();
        // A further wait and idle lets a duplicate callback arrive, so that the check for exactly
        // one call can fail.
        Thread.sleep(50); ShadowLooper.idleMainLooper();
        assertEquals(1, calls[0]); assertTrue(main[0]);
        return got;
    }

    @Test public void sessionSurvivesRestartUntilSignOut() throws Exception {
        AccountClient accounts = new AccountClient(context);
        // The address is registered with capitals; the next check expects the stored email in
        // lower case.
        Object[] registered = await(done -> accounts.register("Owner@Gym.sk", "heslo123", true, done));
        assertNull(registered[1]);
        assertEquals("owner@gym.sk", accounts.email());
        assertEquals("owner", accounts.session.getJSONObject("user").getJSONObject("user_metadata").getString("account_role"));
        String id = accounts.userId();
        // A fresh client on the same context must load the session that the first one stored.
        AccountClient restarted = new AccountClient(context);
        assertEquals(id, restarted.userId());
        assertEquals("owner@gym.sk", restarted.email());
        restarted.signOut();
        assertEquals("", restarted.userId()); assertEquals("", restarted.email());
        // Sign-out clears the stored session as well, so a new client starts signed out.
        assertEquals("", new AccountClient(context).userId());
        Object[] refused = await(done -> restarted.signIn("owner@gym.sk", "zle-heslo", done));
        // A refused sign-in gives a null response and the server's message as the error, and sets
        // no user.
        assertNull(refused[0]); assertEquals("Invalid login credentials", refused[1]);
        assertEquals("", restarted.userId());
        assertNull(await(done -> restarted.signIn("owner@gym.sk", "heslo123", done))[1]);
        assertEquals(id, restarted.userId());
    }

    @Test public void arraysArriveAsRowsAndServerErrorsAsText() throws Exception {
        AccountClient accounts = new AccountClient(context);
        await(done -> accounts.register("majitel@gym.sk", "heslo123", true, done));
        Object[] created = await(done -> accounts.api("/rest/v1/bradetix_gyms", "POST", GymHub.json("name", "Gym Pulz"), done));
        // The POST answer is a JSON array, which the client wraps in an object under "rows".
        JSONObject gym = ((JSONObject) created[0]).getJSONArray("rows").getJSONObject(0);
        assertEquals(gym.getString("join_code"), GymInvite.code(gym.getString("join_code")));
        String gymId = gym.getString("id");
        Object[] renamed = await(done -> accounts.api("/rest/v1/bradetix_gyms?id=eq." + gymId, "PATCH", GymHub.json("name", "Gym Pulz 2"), done));
        assertNull(renamed[1]);
        Object[] listed = await(done -> accounts.api("/rest/v1/bradetix_gyms?owner_id=eq." + accounts.userId() + "&select=id,name,join_code&order=created_at", "GET", null, done));
        JSONObject rows = (JSONObject) listed[0];
        assertEquals(1, rows.getJSONArray("rows").length());
        assertEquals("Gym Pulz 2", rows.getJSONArray("rows").getJSONObject(0).getString("name"));
        // A count of 30 is refused, and the server's error code arrives as the error text.
        Object[] wrong = await(done -> accounts.api("/rest/v1/rpc/bradetix_owner_set_bike_count", "POST", GymHub.json("gym", gymId, "count", 30), done));
        assertNull(wrong[0]); assertEquals("invalid_bike_count", wrong[1]);
        accounts.signOut();
        Object[] signedOut = await(done -> accounts.api("/rest/v1/bradetix_gyms?select=id", "GET", null, done));
        assertNotNull(signedOut[1]);
        // Nothing listens on port 1, and the existing client picks up the changed url on its next
        // call.
        context.getSharedPreferences("bradetix_v1", Context.MODE_PRIVATE).edit().putString("cloud_url", "http://127.0.0.1:1").commit();
        Object[] offline = await(done -> accounts.api("/rest/v1/bradetix_gyms?select=id", "GET", null, done));
        assertNull(offline[0]); assertTrue(String.valueOf(offline[1]).startsWith("Server je nedostupný"));
    }

    @Test public void sessionIsRenewedBeforeItExpires() throws Exception {
        // A 30-second token makes the following api call renew the session first.
        cloud.tokenSeconds = 30;
        AccountClient accounts = new AccountClient(context);
        await(done -> accounts.register("klient@gym.sk", "heslo123", false, done));
        String before = accounts.session.getString("access_token");
        Object[] answer = await(done -> accounts.api("/rest/v1/bradetix_memberships?user_id=eq." + accounts.userId(), "GET", null, done));
        assertNull(answer[1]);
        assertNotEquals(before, accounts.session.getString("access_token"));
        // The renewed token is stored, so a new client reads the same one.
        assertEquals(accounts.session.getString("access_token"), new AccountClient(context).session.getString("access_token"));
    }
}
