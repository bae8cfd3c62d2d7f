/*
 * Runs SOLO workouts from the home cards, each after @Before has saved a profile named Jana, and
 * checks dashboards, summaries, the notification with id 911, the history and the GPS service's
 * lifecycle. The app and a fields are replaced by launch and reopen, so helpers always act on the
 * latest activity. Outdoor runs go through GpsWorkoutService, which must be stopped after each
 * test; reopen passes an intent to a new activity to show a run resuming after the app was left.
 */
package sk.bradetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sk.bradetix.app.stubs.BleSensor;
import sk.bradetix.app.stubs.GpsRoute;
import sk.bradetix.app.stubs.OtherApps;
import sk.bradetix.app.stubs.Services;

/** J13-J15: SOLO workouts started from the home screen's SOLO cards, with the device stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoloJobsTest {
    ActivityController<MainActivity> app;
    MainActivity a;

    /** The app as the launcher starts it, with the user's own profile. */
    @Before public void launchWithProfile() {
        launch();
        Ui.tap(a, "Účastníci");
        Ui.tap(a, "+ Pridať účastníka");
        Ui.type(a, "Meno alebo prezývka", "Jana");
        Ui.type(a, "DD.MM.RRRR", "14.03.1990");
        Ui.type(a, "Hmotnosť • kg", "62");
        Ui.tap(a, "Žena");
        Ui.tap(a, "Uložiť profil");
        Ui.tap(a, "Zavrieť");
    }

    /** A run left unfinished by a failed test must not go on into the next test's app. */
    @After public void stopGps() { GpsWorkoutService.stop(a); }

    void launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        a = app.get();
        Ui.idle(a);
    }

    static Intent launcher() { return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER); }

    /** The user leaves the app (Back) and opens it again with this intent. */
    void reopen(Intent intent) {
        app.pause().stop().destroy();
        // The activity is rebuilt with the given intent, as the system would do when the app is
        // opened again.
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        a = app.get();
        Ui.idle(a);
    }

    String screen() { return String.join("\n", Ui.texts(a)); }

    /**
     * Screenshots go under target/screens with a solo- prefix.
     */
    void shot(String name) throws Exception { Ui.screenshot(a, new File("target/screens/solo-" + name + ".png")); }

    /** The dock hides while a workout runs; a touch on the header shows it again. */
    void dock(String button) {
        Ui.tap(a, "SOLO • ");
        Ui.tap(a, button);
    }

    /**
     * Picks the activity and starts with no goal.
     */
    void soloLive(String activity) {
        Ui.tap(a, "SOLO LIVE");
        Ui.tap(a, activity);
        Ui.tap(a, "Bez cieľa");
    }

    /**
     * Returns null while no notification with id 911 has been posted.
     */
    Notification notification() { return shadowOf(a.getSystemService(NotificationManager.class)).getNotification(911); }

    @Test public void indoorSoloWithStrapIntervalsAndJournal() throws Exception {
        // A strap reporting a constant 128 BPM, so average and maximum must match.
        BleSensor.strap("C0:11:22:33:44:01", "Polar H10 8A1C2F", 128).inRange(a);
        Ui.tap(a, "SOLO LIVE");
        Ui.tap(a, "Posilňovanie");
        Ui.tap(a, "Cieľ času");
        Ui.type(a, "Minúty, napr. 30", "30");
        Ui.tap(a, "Potvrdiť");
        Ui.tap(a, "Senzory");
        Ui.tap(a, "Tepový pás");
        Ui.tap(a, "Polar H10 8A1C2F");
        Ui.tap(a, "Intervaly");
        Ui.tap(a, "Uložiť");
        Ui.tap(a, "Štart");
        Ui.wait(a, 30);
        shot("j13-dashboard");
        // After 30 s with a 30:00 goal, the header must show the interval timer and a remaining
        // time starting with 29:.
        assertNotNull(Ui.find(a, "Posilňovanie. INTERVAL 00:10. Cieľ 30:00 · zostáva 29:"));
        dock("Denník");
        Ui.tap(a, "+ Pridať sériu");
        Ui.type(a, "Cvik", "Drep");
        Ui.type(a, "Počet opakovaní", "12");
        Ui.type(a, "Záťaž (kg)", "40");
        Ui.tap(a, "Uložiť sériu");
        Ui.tap(a, "Zavrieť");
        dock("Ukončiť");
        shot("j13-summary");
        String summary = screen();
        // "00:3" accepts any workout time from 00:30 to 00:39.
        assertTrue(summary, summary.contains("Posilňovanie · výsledky\nJana\nČas tréningu: 00:3"));
        assertTrue(summary, summary.contains("Priemerný tep: 128 BPM · max. 128 BPM"));
        // Expects the interval preset to have 8 rounds of 40 s work and 20 s rest.
        assertTrue(summary, summary.contains("Intervaly: 8 kôl · 40 s / 20 s oddych"));
        assertTrue(summary, summary.contains("Denník posilňovania\n1. Drep · 12 × 40.0 kg"));
        // Finishing must store exactly one training.
        assertEquals(1, a.store.history().length());
        // Later, from home: Výsledky → História SOLO lists it and opens the same summary.
        Ui.tap(a, "Zavrieť");
        Ui.tap(a, "Domov");
        Ui.tap(a, "Výsledky");
        Ui.tap(a, "História SOLO");
        // The history row is matched by its activity suffix alone.
        Ui.tap(a, " · Posilňovanie");
        assertTrue(screen(), screen().contains("Denník posilňovania\n1. Drep · 12 × 40.0 kg"));
    }

    @Test public void outdoorRunMeasuresTheRoute() throws Exception {
        // Location starts off, so the first Štart must ask for it.
        shadowOf(a.getSystemService(LocationManager.class)).setLocationEnabled(false);
        soloLive("Beh vonku");
        Ui.tap(a, "Štart");
        // Location is off: the app asks for it, the user turns it on in the settings and starts again.
        Ui.tap(a, "Nastavenia polohy");
        // A route of three fixes starts only after location is turned back on.
        new GpsRoute(3.0, new double[]{48.13620, 17.11280}, new double[]{48.13530, 17.11280}, new double[]{48.13530, 17.11420}).start(a);
        Ui.tap(a, "Štart");
        // The run must be handed to the GPS service.
        assertNotNull("the GPS service runs", Services.of(a.getApplication()).get(GpsWorkoutService.class));
        Ui.wait(a, 60);
        // Paused from the notification's "Pozastaviť": the dock follows.
        Ui.notificationAction(a, "Pozastaviť");
        Ui.wait(a, 6);
        // The distance is the one between the fixes of the route, added up.
        JSONArray route = a.training.solo.json().getJSONArray("route");
        // 60 s of the route should have recorded more than 20 fixes.
        assertTrue(route.toString(), route.length() > 20);
        float total = 0;
        for (int i = 1; i < route.length(); i++) {
            float[] leg = new float[1];
            // Each fix is a [latitude, longitude] array; summing the leg distances gives the
            // expected total.
            Location.distanceBetween(route.getJSONArray(i - 1).getDouble(0), route.getJSONArray(i - 1).getDouble(1),
                    route.getJSONArray(i).getDouble(0), route.getJSONArray(i).getDouble(1), leg);
            total += leg[0];
        }
        // Locale.ROOT keeps a decimal point, matching the notification and summary text.
        String km = String.format(Locale.ROOT, "%.2f", total / 1000);
        // (?s) lets .* cross lines; the notification must show a time from 01:00 to 01:09, the
        // summed km and PAUZA, at the end of the screen or before a newline.
        assertTrue(screen(), screen().matches("(?s).*== notification: BRADETIX SOLO · Beh vonku · 01:0\\d · " + km + " km · PAUZA(\n.*)?"));
        Ui.tap(a, "SOLO • ");
        assertNotNull(Ui.find(a, "Pokračovať"));
        Ui.tap(a, "Ukončiť");
        // Finishing must remove the service.
        assertNull("finish stops the GPS service", Services.of(a.getApplication()).get(GpsWorkoutService.class));
        shot("j14-summary");
        assertTrue(screen(), screen().contains("Vzdialenosť: " + km + " km"));
        assertNotNull(Ui.find(a, "GPS trasa · bez mapového podkladu"));
        JSONObject stored = a.store.history().getJSONObject(0).getJSONObject("solo");
        // The stored route must have as many fixes as the live one.
        assertEquals(route.length(), stored.getJSONArray("route").length());
    }

    @Test public void soloVideoPlaysBesideThePanel() throws Exception {
        // A 152 BPM strap and an 86 RPM cadence sensor are both in range for the video workout.
        BleSensor.strap("C0:11:22:33:44:01", "Polar H10 8A1C2F", 152).inRange(a);
        BleSensor.cadence("C0:11:22:33:44:03", "Wahoo CADENCE 1E07", 86).inRange(a);
        OtherApps.of(a.getApplication()).offer(new File("src/main/res/raw/pulzi_first_place.mp4"));
        Ui.tap(a, "SOLO VIDEO");
        Ui.tap(a, "Stacionárny bicykel");
        Ui.tap(a, "Bez cieľa");
        Ui.tap(a, "Senzory");
        Ui.tap(a, "Tepový pás");
        Ui.tap(a, "Polar H10 8A1C2F");
        Ui.tap(a, "Senzory");
        Ui.tap(a, "Kadenciometer");
        Ui.tap(a, "Wahoo CADENCE 1E07");
        Ui.tap(a, "Video");
        Ui.tap(a, "Štart");
        Ui.wait(a, 3);
        shot("j15-video");
        assertTrue(a.videoUri.toString(), a.videoUri.toString().endsWith("pulzi_first_place.mp4"));
        assertTrue("the clip plays", a.video.isPlaying());
        // The player view's grandparent must be the StudioLayout that also holds the panel.
        assertTrue(a.playerView.getParent().getParent() instanceof StudioLayout);
        // The panel must show both sensor values.
        assertNotNull(Ui.find(a, "Kadencia 86 RPM. TEP / BPM 152."));
    }

    @Test public void finishedSoloStaysFinishedAfterReopening() throws Exception {
        soloLive("Voľný tréning");
        Ui.tap(a, "Štart");
        Ui.wait(a, 12);
        dock("Ukončiť");
        Ui.tap(a, "Zavrieť");
        reopen(launcher());
        // A relaunch after finishing must land on home, not back in the workout.
        assertTrue(screen(), screen().contains("SOLO LIVE"));
        // The finished workout must be stored only once.
        assertEquals(1, a.store.history().length());
    }

    @Test public void outdoorRunGoesOnAfterLeavingTheApp() throws Exception {
        GpsRoute.park().start(a);
        soloLive("Beh vonku");
        Ui.tap(a, "Štart");
        Ui.wait(a, 20);
        // Back: the run goes on in the GPS service, and its notification brings the app back.
        reopen(shadowOf(notification().contentIntent).getSavedIntent());
        double before = a.training.solo.track.meters;
        Ui.wait(a, 20);
        // The run must still be BEŽÍ and gain more than 30 m in the next 20 s.
        assertTrue(screen(), screen().contains("BEŽÍ") && before > 30 && a.training.solo.track.meters > before + 30);
        // Swiped away from the recent apps: the service pauses the run, keeps its draft and ends.
        Services.of(a.getApplication()).get(GpsWorkoutService.class).onTaskRemoved(null);
        Ui.idle(a);
        reopen(launcher());
        before = a.training.solo.track.meters;
        // The reopened app must show the run paused, with its distance of over 90 m kept.
        assertTrue(screen(), screen().contains("PAUZA") && before > 90);
        Ui.tap(a, "Pokračovať");
        Ui.wait(a, 20);
        // Resuming must keep adding distance on top of the kept value.
        assertTrue(before + " then " + a.training.solo.track.meters, a.training.solo.track.meters > before + 30);
    }
}
