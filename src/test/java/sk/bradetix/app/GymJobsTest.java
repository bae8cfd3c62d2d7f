package sk.bradetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import sk.bradetix.app.stubs.BleSensor;

/** J17-J24: the gym owner's and the client's jobs through the app's screens, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class GymJobsTest {
    CloudServer cloud;
    ActivityController<MainActivity> launched;
    MainActivity app;

    @Before public void start() throws Exception {
        cloud = new CloudServer().start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("bradetix_v1", Context.MODE_PRIVATE).edit().putString("cloud_url", cloud.url()).commit();
        launch();
    }

    void launch() { launched = Robolectric.buildActivity(MainActivity.class).setup(); app = launched.get(); }

    @After public void stop() { cloud.stop(); }

    String shown() { return String.join("\n", Ui.texts(app)); }

    /** Waits (idling, cloud answers arrive) until the screen shows text; returns what it shows. */
    String see(String text) {
        String now = shown();
        for (int i = 0; i < 30 && !now.contains(text); i++) { Ui.idle(app); now = shown(); }
        assertTrue("\"" + text + "\" not on screen:\n" + now, now.contains(text));
        return now;
    }

    void tap(String... items) { for (String item : items) Ui.tap(app, item); }

    void register(String email, String gymName) {
        tap("home-action-Registrácia");
        if (gymName != null) { tap("Majiteľ gymu"); Ui.type(app, "Názov gymu", gymName); }
        Ui.type(app, "E-mail", email); Ui.type(app, "Heslo", "heslo123");
        tap("Vytvoriť účet");
    }

    void signOut() { tap("home-action-Účet", "Odhlásiť sa"); }

    void signIn(String email) {
        tap("home-action-Registrácia", "Už mám účet • prihlásiť sa");
        Ui.type(app, "E-mail", email); Ui.type(app, "Heslo", "heslo123");
        tap("Prihlásiť sa");
    }

    /** The client asks to join with the invite code typed in. */
    void requestMembership(String code) {
        tap("home-action-Účet", "Pripojiť sa ku gymu");
        Ui.type(app, "6-miestny kód gymu alebo BRADETIX QR", code);
        Ui.type(app, "Meno alebo prezývka", "Jana");
        tap("Požiadať o členstvo");
    }

    /** The owner's answer to the member's request in "Členovia a žiadosti" (the owner's screen opens at sign-in). */
    void decide(String choice) {
        see("Členovia a žiadosti");
        tap("Členovia a žiadosti");
        see("Jana");
        tap("Jana", choice);
    }

    /** The client's own sport profile, which the client's app keeps in the cloud (no screen here). */
    void seedProfile() {
        app.accounts.api("/rest/v1/bradetix_profiles?on_conflict=user_id", "POST", GymHub.json("display_name", "Jana Nová",
                "birth_date", "1990-05-04", "weight_kg", 61.5, "sex", "female", "max_hr", 188, "hrmax_mode", "manual"), (r, e) -> assertNull(e));
        Ui.idle(app);
    }

    void addProfile(String name) {
        tap("home-action-Účastníci", "+ Pridať účastníka");
        Ui.type(app, "Meno alebo prezývka", name); Ui.type(app, "DD.MM.RRRR", "15.03.1988"); Ui.type(app, "Hmotnosť • kg", "80");
        tap("Muž", "Uložiť profil", "Zavrieť");
    }

    static String code(String screen) {
        Matcher code = Pattern.compile("KÓD GYMU\\s+([A-Z0-9]{6})").matcher(screen);
        assertTrue(screen, code.find());
        return code.group(1);
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownerGymMembersInviteAndClientJoin() throws Exception {
        // J17: the gym named at owner registration is created on the first open of "Môj gym", then renamed.
        register("owner@gym.sk", "Pulz Gym");
        see("Gym je vytvorený");
        String code = code(see("MAJITEĽ • Pulz Gym"));
        tap("OK", "Názov gymu");
        Ui.type(app, "Názov gymu", "Pulz Centrum");
        tap("Uložiť");
        see("MAJITEĽ • Pulz Centrum");
        // J18: the invite's QR and its copied code.
        tap("QR pozvánka do gymu");
        see("Pozvánka do gymu");
        Ui.screenshot(app, new File("target/screens/gym-invite.png"));
        tap("Kopírovať pozývací kód");
        assertTrue(ShadowToast.showedToast("Kód skopírovaný"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap("Zavrieť", "‹ Domov");
        addProfile("Peter");
        signOut();

        // J23: the client joins by code; the request waits for the owner.
        register("jana@klient.sk", null);
        requestMembership(code);
        see("Pulz Centrum • Čaká na schválenie");
        tap("OK", "home-action-Účet", "Moje členstvá");
        see("Pulz Centrum • Čaká na schválenie");
        tap("OK");
        seedProfile();
        signOut();

        // J18: the owner rejects the request; a profile is imported only from an approved member.
        signIn("owner@gym.sk");
        decide("Zamietnuť členstvo");
        see("Zamietnutý");
        tap("Jana", "Načítať športový profil");
        see("Najprv schváľ členstvo.");
        tap("OK", "Zavrieť", "‹ Domov");
        signOut();

        // J23: the client asks again by scanning the invite QR seen on the owner's tablet.
        signIn("jana@klient.sk");
        tap("home-action-Účet", "Pripojiť sa ku gymu", "Naskenovať QR gymu");
        assertTrue(shown().contains("bradetix://gym/" + code));
        Ui.type(app, "Meno alebo prezývka", "Jana");
        tap("Požiadať o členstvo");
        see("Pulz Centrum • Čaká na schválenie");
        tap("OK");
        signOut();

        // J18: approve, import the member's sport profile, attach the local profile.
        signIn("owner@gym.sk");
        decide("Schváliť členstvo");
        see("Schválený");
        tap("Jana", "Načítať športový profil");
        see("Jana Nová je pripravený v Účastníkoch");
        tap("OK", "Zavrieť", "Pridať lokálnych klientov", "Peter", "Uložiť", "‹ Domov", "mode-card-LIVE");
        String picker = see("BRADETIX LIVE • účastníci");
        assertTrue(picker, picker.contains("Jana Nová • bez pásu") && picker.contains("Peter • bez pásu"));
        tap("Späť");

        // J17: a second gym (made on another tablet) and a third one made here; the owner selects one.
        app.accounts.api("/rest/v1/bradetix_gyms", "POST", GymHub.json("name", "Pulz Druhý"), (r, e) -> { });
        tap("home-action-Môj gym");
        see("VYBER GYM");
        tap("+ Vytvoriť gym");
        Ui.type(app, "Názov gymu", "Pulz Tretí");
        tap("Vytvoriť");
        see("Pulz Tretí");
        assertTrue(shown().contains("Vybraný gym • Sála 1"));
        tap("Pulz Druhý");
        see("MAJITEĽ • Pulz Druhý");
    }

    @Test public void roomsAndBikes() {
        register("owner@gym.sk", "Pulz Gym");
        see("Gym je vytvorený");
        tap("OK", "‹ Domov");
        addProfile("Peter");
        tap("home-action-Môj gym", "Pridať lokálnych klientov", "Peter", "Uložiť", "‹ Domov");
        BleSensor.strap("C0:11:22:33:44:01", "Polar H10 8A1C2F", 128).inRange(app);
        // Peter's strap, kept in his profile from the tile's long press.
        tap("mode-card-LIVE", "Peter • bez pásu", "Pokračovať");
        Ui.hold(app, "ponuka účastníka");
        tap("Tepový pás");
        see("Polar H10 8A1C2F");
        tap("Polar H10 8A1C2F", "‹ Domov");

        // J19: two rooms, Sála A selected, its shared roster saved.
        tap("home-action-Môj gym", "Miestnosti · vybrať alebo pridať", "+ Pridať ďalšiu miestnosť");
        Ui.type(app, "Názov miestnosti", "Sála A");
        tap("Pridať");
        see("Miestnosť vytvorená");
        tap("OK", "Zavrieť", "Miestnosti · vybrať alebo pridať", "+ Pridať ďalšiu miestnosť");
        Ui.type(app, "Názov miestnosti", "Sála B");
        tap("Pridať");
        see("Sála B • majiteľské prostredie");
        tap("OK", "Zavrieť", "Miestnosti · vybrať alebo pridať");
        see("VYBRANÁ · 0 priradených účastníkov");
        tap("Sála A");
        see("Sála A • majiteľské prostredie");
        tap("Účastníci miestnosti");
        see("Účastníci · Sála A");
        tap("Peter · ID 4401", "Uložiť");
        assertTrue(ShadowToast.showedToast("Účastníci miestnosti sú uložení pre všetky tablety."));
        see("VYBRANÁ · 1 priradených účastníkov");
        // J19: the room's straps pick the riders and open the gym training.
        tap("Zavrieť", "‹ Domov", "mode-card-LIVE", "Miestnosť • auto");
        see("Nájdených registrovaných snímačov: 1");
        // What the app sends the cloud from here on: the training keeps the room's lease, no release goes out.
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        cloud.server.removeContext("/");
        cloud.server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            sent.add(new String(body, StandardCharsets.UTF_8));
            exchange.setStreams(new ByteArrayInputStream(body), null);
            cloud.handle(exchange);
        });
        tap("Pripojiť nájdených");
        assertFalse(sent.toString(), sent.toString().contains("\"release\":true"));
        assertEquals(app.gym.device, cloud.leases.get(app.gym.gymId + "|C0:11:22:33:44:01").device);
        Ui.wait(app, 3);
        assertFalse(see("PRIPRAVENÝ").contains("DOMA"));
        assertEquals(app.gym.gymId, app.training.gymId);
        assertEquals(Integer.valueOf(128), app.training.riders.get(0).bpm);
        tap("‹ Domov");

        // J20: 12 bikes, a cadence sensor on bike 1.
        BleSensor.cadence("C0:11:22:33:44:03", "Wahoo CADENCE 1E07", 86).inRange(app);
        tap("home-action-Môj gym", "Bicykle a kadenciometre", "Počet bicyklov • 12");
        Ui.type(app, "Počet bicyklov 1–24", "30");
        tap("Uložiť");
        see("Zadaj číslo od 1 do 24");
        Ui.type(app, "Počet bicyklov 1–24", "12");
        tap("Uložiť");
        String bikes = see("12 bicyklov");
        assertTrue(bikes.contains("BIKE 12") && !bikes.contains("BIKE 13"));
        tap("BIKE 1", "Pridať kadenciometer");
        see("Wahoo CADENCE 1E07");
        tap("Wahoo CADENCE 1E07", "Priradiť");
        see("Kadenciometer je priradený k bicyklu 1.");
        assertTrue(shown().contains("PRIRADENÝ • ID 4403"));
        // J20: in a VIDEO gym training the rider takes bike 1 (its sensor connects), then leaves it.
        tap("OK", "Zavrieť", "‹ Domov", "mode-card-VIDEO", "Peter • pás 4401", "Pokračovať");
        Ui.wait(app, 1);
        tap("ponuka účastníka", "QR bicykel • priradiť", "Bicykel 1");
        assertTrue(ShadowToast.showedToast("Bicykel je priradený."));
        Ui.wait(app, 4);
        Training.Stats peter = app.training.riders.get(0);
        assertEquals(1, peter.bikeNumber);
        assertEquals(Integer.valueOf(86), peter.rpm);
        tap("ponuka účastníka", "QR bicykel • priradiť", "Uvoľniť môj priradený bicykel");
        Ui.wait(app, 4);
        assertEquals(0, peter.bikeNumber);
        assertEquals(null, peter.rpm);
        // Relaunched, the app keeps the owner's gym but not its owner screen: a training is at home until "Môj gym" opens.
        tap("‹ Domov");
        launched.pause().stop().destroy();
        launch();
        tap("mode-card-LIVE", "Peter • pás 4401", "Pokračovať");
        see("DOMA");
        assertEquals("", app.training.gymId);
    }

    @Test public void rulesSeasonAndMemberCard() throws Exception {
        register("owner@gym.sk", "Pulz Gym");
        String code = code(see("Gym je vytvorený"));
        tap("OK", "‹ Domov");
        signOut();
        register("jana@klient.sk", null);
        requestMembership(code);
        see("Čaká na schválenie");
        tap("OK");
        seedProfile();
        signOut();
        signIn("owner@gym.sk");
        decide("Schváliť členstvo");
        see("Schválený");
        tap("Jana", "Načítať športový profil");
        see("Jana Nová je pripravený");

        // J21: training defaults and season reward, the 20 thresholds, a published goal.
        tap("OK", "Zavrieť", "Tréningy a sezóna");
        Ui.type(app, "Predvolená dĺžka • minúty", "45");
        Ui.type(app, "Odmena pre najlepších v sezóne", "Mesiac zdarma");
        tap("Uložiť pravidlá gymu");
        see("Pravidlá sú uložené.");
        tap("Zavrieť", "20 úrovní PULZIHO");
        Ui.type(app, "2. " + Progression.NAMES[1], "5");
        tap("Uložiť hranice gymu");
        see("Hranice gymu sú uložené.");
        tap("‹ Domov", "home-action-Môj gym", "Ciele a bonusy", "+ Nový cieľ a bonus");
        Ui.type(app, "Názov cieľa", "Jarná výzva"); Ui.type(app, "Bonus po splnení", "Proteín"); Ui.type(app, "Cieľ • IMPULZY", "5");
        tap("Zverejniť cieľ členom");
        see("Proteín • 5 IMPULZOV");

        // A gym training of the member; J22: its strap lease is renewed past the first 75 s.
        BleSensor.strap("C0:11:22:33:44:01", "Polar H10 8A1C2F", 160).inRange(app);
        tap("‹ Domov", "mode-card-LIVE", "Jana Nová • bez pásu", "Pokračovať");
        see("45:00");
        Ui.hold(app, "ponuka účastníka");
        tap("Tepový pás");
        see("Polar H10 8A1C2F");
        tap("Polar H10 8A1C2F", "Štart");
        Ui.wait(app, 80);
        assertTrue(see("BEŽÍ"), !shown().contains("Tréning pozastavený"));
        tap("BEŽÍ", "Ukončiť");
        see("Príbeh / report");
        tap("Zavrieť", "‹ Domov");

        // J21: the uploaded gym score counts towards the goal; the owner confirms the claim, which
        // still shows after the gym's 1000 earlier claims.
        for (int i = 0; i < 1000; i++)
            cloud.rows("bradetix_reward_claims").add(new JSONObject().put("gym_id", app.gym.gymId).put("goal_id", "old-" + i).put("user_id", "old"));
        tap("home-action-Môj gym", "Ciele a bonusy", "Jarná výzva");
        assertTrue(see("Potvrdiť odovzdanie bonusu").contains("/ 5 IMPULZOV"));
        tap("Potvrdiť odovzdanie bonusu", "Bonus odovzdaný", "Jarná výzva");
        see("Bonus odovzdaný");
        // J22: the season board with its reward, the archive, a pause of decay.
        tap("Zavrieť", "‹ Domov", "home-action-Môj gym", "Sezóna a archív");
        String board = see("★ 1. Jana Nová");
        assertTrue(board, board.contains("LV 2") && board.contains("Mesiac zdarma"));
        tap("Archív • všetci účastníci");
        see("Prvá sezóna sa uloží automaticky");
        tap("OK", "Dovolenka / choroba", "7 dní");
        see("Pozastavený na 7 dní.");
        tap("OK", "Zavrieť", "‹ Domov");
        signOut();

        // J24: the member's card: goals and rewards, the season board, personal PULZI, pending results.
        signIn("jana@klient.sk");
        tap("home-action-Účet", "Karta gymu", "Moje odmeny a ciele");
        String goals = see("BONUS ODOVZDANÝ");
        assertTrue(goals, goals.contains("Jarná výzva") && goals.contains("/ 5 IMPULZOV") && !goals.contains("TVOJ GYM"));
        tap("Moja sezóna a úroveň");
        see("Jana Nová • TY");
        tap("Zavrieť", "‹ Domov", "home-action-Účet", "Osobný PULZI");
        see("Body sezóny");
        tap("Zavrieť", "home-action-Účet", "Odoslať čakajúce výsledky");
        see("Všetky sezónne výsledky sú odoslané.");
        tap("OK");
        signOut();

        // J22: the training pauses when the lease can't be renewed (the cloud is gone).
        signIn("owner@gym.sk");
        tap("‹ Domov", "mode-card-LIVE", "Jana Nová • pás 4401", "Pokračovať", "Štart");
        cloud.stop();
        Ui.wait(app, 80);
        see("Tréning pozastavený");
        assertTrue(shown().contains("PAUZA"));
    }
}
