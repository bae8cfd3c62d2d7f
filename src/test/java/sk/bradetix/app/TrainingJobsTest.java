package sk.bradetix.app;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import sk.bradetix.app.stubs.*;

/** J7, J9-J12 from the home screen with the strap, cadence, display and share stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class TrainingJobsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final File received = new File("target/received/jobs-" + System.nanoTime());
    CloudServer cloud;
    MainActivity a;

    /** The cloud, straps at 67 and 88 % of HRmax 200, the app. */
    @Before public void launch() throws Exception {
        cloud = new CloudServer().start(0);
        app.getSharedPreferences("bradetix_v1", 0).edit().putString("cloud_url", cloud.url()).commit();
        BleSensor.strap("C0:11:22:33:44:01", "Polar H10", 134).inRange(app);
        BleSensor.strap("C0:11:22:33:44:02", "Garmin HRM", 176).inRange(app);
        OtherApps.of(app).receiveInto(received);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle(a);
    }

    @After public void stop() { cloud.stop(); }

    void tap(String... items) { for (String item : items) Ui.tap(a, item); }
    String screen() { return String.join("\n", Ui.texts(a)); }

    /** A participant of HRmax 200 saved through Účastníci. */
    void profile(String name, String email) {
        tap("home-action-Účastníci", "+ Pridať účastníka");
        Ui.type(a, "Meno alebo prezývka", name);
        if (email != null) { Ui.type(a, "E-mail (voliteľný)", email); tap("Chcem výsledky tréningu e-mailom"); }
        Ui.type(a, "Dátum narodenia • DD.MM.RRRR", "01.01.1990"); Ui.type(a, "Hmotnosť • kg", "80");
        tap("Muž", "Automaticky podľa veku (odhad 220 − vek)");
        Ui.type(a, "Ručne nameraný maximálny tep", "200");
        tap("Uložiť profil", "Zavrieť");
    }

    /** Mode card, participants ticked, each tile's strap (long press, scan). */
    void open(String mode, String... riders) {
        tap("mode-card-" + mode); tap(riders); tap("Pokračovať");
        for (String rider : riders) assign(rider, "Tepový pás", rider.equals("Jana") ? "Polar" : "Garmin");
    }

    void assign(String rider, String kind, String sensor) { Ui.hold(a, rider + ","); tap(kind); Ui.wait(a, 1); tap(sensor); Ui.wait(a, 2); }

    /** A touch on the status shows the hidden dock. */
    void finish() { tap("BEŽÍ", "Ukončiť"); }

    /** The tile's colour beside its value. */
    int colour(String rider) {
        View tile = Ui.find(a, rider + ",");
        Bitmap image = Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888);
        tile.draw(new Canvas(image));
        return image.getPixel(image.getWidth() * 6 / 10, image.getHeight() * 4 / 10);
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void liveTrainingOfTwoStrapsIsSaved() throws Exception {
        profile("Jana", null); profile("Peter", null);
        open("LIVE", "Jana", "Peter");
        tap("Štart"); Ui.wait(a, 12);
        assertTrue(screen(), screen().contains("BEŽÍ  •  DOMA"));
        assertEquals(Training.COLORS[2], colour("Jana")); assertEquals(Training.COLORS[4], colour("Peter"));
        tap("LIVE", "Pauza");
        long paused = a.training.activeMs;
        Ui.wait(a, 3);
        assertTrue(screen().contains("PAUZA"));
        assertEquals(paused, a.training.activeMs);
        tap("Pokračovať"); Ui.wait(a, 5);
        finish();
        assertTrue(screen(), screen().contains("Príbeh / report"));
        assertEquals(1, a.store.history().length());
        JSONObject session = a.store.history().getJSONObject(0);
        JSONArray results = session.getJSONArray("results");
        int[] zone = {2, 4}, bpm = {134, 176};
        for (int i = 0; i < 2; i++) {
            JSONObject rider = results.getJSONObject(i);
            long valid = rider.getLong("validMs");
            assertTrue(valid > 15_000 && valid <= session.getLong("duration"));
            assertEquals(valid, rider.getJSONArray("zones").getLong(zone[i]));
            assertEquals(bpm[i], rider.getInt("average")); assertEquals(bpm[i], rider.getInt("max"));
            double kcal = valid / 60_000.0 * HeartRateMetrics.caloriesPerMinute(bpm[i], rider.getInt("ageUsed"), 80, false);
            assertEquals(kcal, rider.getDouble("kcal"), 1e-6);
            assertEquals("no points at home", 0, rider.getDouble("points"), 0);
        }
        tap("Zavrieť", "Domov", "home-action-Výsledky", "Zoznam tréningov");
        assertTrue(screen(), screen().contains("Peter • 0 b • " + Math.round(results.getJSONObject(1).getDouble("kcal")) + " kcal • Ø 176"));
        tap("Zavrieť", "home-action-Účastníci");
        assertTrue("the strap stays in the profile", screen().contains("pás 4401"));
    }

    @Test public void gymTrainingScoresPoints() throws Exception {
        profile("Jana", null);
        tap("home-action-Registrácia");
        Ui.type(a, "E-mail", "majitel@gym.sk"); Ui.type(a, "Heslo", "heslo123"); tap("Majiteľ gymu");
        Ui.type(a, "Názov gymu", "Gym Pulz");
        tap("Vytvoriť účet", "OK", "Pridať lokálnych klientov", "Jana", "Uložiť", "Otvoriť tréningové štúdio");
        open("LIVE", "Jana");
        tap("Štart"); Ui.wait(a, 17);
        // 67 % of HRmax: one IMPULZ every 10 s.
        assertTrue(screen(), screen().contains("Jana, 1. miesto, 1 bodov"));
        finish();
        assertEquals(1, a.store.history().getJSONObject(0).getJSONArray("results").getJSONObject(0).getInt("points"));
    }

    @Test public void videoTrainingPlaysPickedClipWithCadence() throws Exception {
        BleSensor.cadence("C0:11:22:33:44:03", "Wahoo", 86).inRange(app);
        OtherApps.of(app).offer(new File("src/main/res/raw/pulzi_first_place.mp4"));
        profile("Jana", null);
        open("VIDEO", "Jana");
        assign("Jana", "Kadenciometer", "Wahoo");
        tap("Video");
        assertTrue(a.videoUri.toString().endsWith("pulzi_first_place.mp4"));
        tap("Štart"); Ui.wait(a, 3);
        assertTrue(a.video.isPlaying());
        assertSame(a.video, a.playerView.getPlayer());
        assertTrue(a.playerView.getParent().getParent() instanceof StudioLayout);
        assertEquals(Integer.valueOf(86), a.training.riders.get(0).cadence(SystemClock.elapsedRealtime()));
        assertEquals(Integer.valueOf(134), a.training.riders.get(0).bpm);
        finish();
        assertEquals("VIDEO", a.store.history().getJSONObject(0).getString("mode"));
    }

    @Test public void projectorShowsWaitingLiveAndResults() {
        PresentationDisplay.connect();
        Ui.idle(a);
        assertTrue(screen(), screen().contains("== display 1\n(BRADETIX. O chvíľu začíname.)"));
        profile("Jana", null);
        open("LIVE", "Jana");
        tap("Obrazovka", "Projektor · obraz pre klientov");
        assertTrue(screen().contains("Klienti vidia čakaciu obrazovku"));
        tap("Zobraziť tréning na projektore", "Štart");
        Ui.wait(a, 3);
        String board = screen().substring(screen().indexOf("== display"));
        assertTrue(board, board.contains("BRADETIX LIVE     59:5") && board.contains("(Jana, ponuka"));
        finish();
        assertTrue(screen().substring(screen().indexOf("== display")).contains("(Výsledky tréningu BRADETIX)"));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void storyIsSharedMailedAndSaved() throws Exception {
        profile("Jana", "jana@example.com");
        open("LIVE", "Jana");
        tap("Štart"); Ui.wait(a, 5);
        finish();
        tap("Príbeh / report");
        assertTrue(screen(), screen().contains("Príbeh tréningu") && screen().contains("Priemer: 134 BPM"));
        tap("Zdieľať príbeh");
        assertEquals("PNG", new String(Files.readAllBytes(new File(received, "BRADETIX-story.png").toPath()), 1, 3));
        tap("Poslať report cez e-mail");
        assertTrue(new File(received, "BRADETIX-report.html").isFile());
        String mail = "";
        for (File file : received.listFiles()) if (file.getName().startsWith("share-")) mail += Files.readString(file.toPath());
        assertTrue(mail, mail.contains("to: jana@example.com\nsubject: BRADETIX · tvoj tréning"));
        tap("Uložiť do galérie");
        assertEquals("Uložené v galérii · Obrázky / BRADETIX", ShadowToast.getTextOfLatestToast());
    }

    @Test public void demoRunsEveryModeAndStoresNothing() {
        for (String mode : new String[]{"LIVE", "VIDEO", "SOLO LIVE", "SOLO VIDEO"}) {
            tap("home-action-Ukážka", mode);
            if (mode.startsWith("SOLO")) tap("Stacionárny bicykel", "Bez cieľa");
            tap("Štart"); Ui.wait(a, 5);
            double points = 0;
            for (Training.Stats stats : a.training.riders) points += stats.points;
            assertTrue(mode, a.training.demo && points > 0 && a.training.riders.get(0).bpm != null);
            finish();
            tap("Zavrieť", "Domov");
        }
        assertEquals(0, a.store.history().length());
        assertEquals("", a.store.prefs.getString("draft", ""));
        assertTrue(screen(), screen().contains("0\nTRÉNINGY"));
    }

    @Test public void touchThatShowsTheHiddenDockActsOnNothingElse() {
        tap("home-action-Ukážka", "LIVE", "Štart"); Ui.wait(a, 6);
        assertEquals(View.GONE, a.dock.getVisibility());
        // The zone strip now stands where "Ukončiť" was.
        tap("zone-legend");
        assertTrue(screen(), screen().contains("BEŽÍ") && a.dock.getVisibility() == View.VISIBLE);
        tap("zone-legend");
        assertTrue(screen(), screen().contains("≥ 90 % HRmax • Vysoká intenzita"));
    }

    @Test public void strapOfAnExcludedRiderIsRefused() {
        profile("Jana", null); profile("Peter", null);
        open("LIVE", "Jana", "Peter");
        tap("Jana,", "Vyradiť z tréningu");
        assertFalse(screen().contains("(Jana,"));
        // Jana's strap is free, yet Peter keeps his.
        assign("Peter", "Tepový pás", "Polar");
        Ui.wait(a, 2);
        assertEquals(Integer.valueOf(176), a.training.riders.get(1).bpm);
    }
}
