/*
 * Robolectric tests that drive MainActivity through each home tile by tapping labels or content
 * descriptions, typing into fields found by hint and reading back the on-screen text. The app and
 * cloud fields are shared across helpers: launch and restart replace the controller in app, so a
 * restart destroys the running activity before building a new one, which is how each test proves
 * that data survived. Only the account test starts a CloudServer, and close stops it after every
 * test.
 */
package sk.bradetix.app;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import sk.bradetix.app.stubs.BleSensor;
import sk.bradetix.app.stubs.MusicApp;
import sk.bradetix.app.stubs.OtherApps;

/** The jobs reached from the home screen's tiles (J2-J6, J8, J16), each as a user does them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class HomeJobsTest {
    ActivityController<MainActivity> app;
    CloudServer cloud;

    /**
     * Only the account test sets cloud, so it stays null elsewhere and is skipped.
     */
    @After public void close() { if (cloud != null) cloud.stop(); }

    MainActivity launch() {
        // setup() takes the activity through create, start and resume; idling afterwards lets
        // posted UI work finish before the first tap.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        Ui.idle(app.get());
        return app.get();
    }

    /**
     * The old activity must be paused, stopped and destroyed first; callers have to use the
     * returned activity, since the old one is gone.
     */
    MainActivity restart() { app.pause().stop().destroy(); return launch(); }

    static void tap(MainActivity a, String... items) { for (String item : items) Ui.tap(a, item); }

    /**
     * Texts are joined with newlines, so a check can match several texts in a row, such as
     * "LOKÁLNA HUDBA\nbeat-b.wav\n".
     */
    static String shown(MainActivity a) { return String.join("\n", Ui.texts(a)); }

    static void see(MainActivity a, String... texts) {
        for (String text : texts) {
            // Polls for up to 10 s of wall time, idling the UI between reads; the assert then
            // fails with the whole screen text in its message.
            for (long end = System.currentTimeMillis() + 10_000; !shown(a).contains(text) && System.currentTimeMillis() < end; ) Ui.idle(a);
            assertTrue("\"" + text + "\" not on screen:\n" + shown(a), shown(a).contains(text));
        }
    }

    /**
     * Arguments come in hint, value pairs: type(a, "E-mail", "x", "Heslo", "y") makes two calls,
     * and an odd count throws at fields[i + 1].
     */
    static void type(MainActivity a, String... fields) { for (int i = 0; i < fields.length; i += 2) Ui.type(a, fields[i], fields[i + 1]); }

    /**
     * Fills birth date, weight, gender and then the name, so a caller can pass a bad name and stay
     * in the open form.
     */
    static void addProfile(MainActivity a, String name) {
        tap(a, "+ Pridať účastníka");
        type(a, "DD.MM.RRRR", "01.01.1990", "Hmotnosť • kg", "64");
        tap(a, "Žena");
        type(a, "Meno alebo prezývka", name);
        tap(a, "Uložiť profil");
    }

    @Test public void participantsAreAddedCheckedEditedDeletedAndKept() {
        MainActivity a = launch();
        tap(a, "home-action-Účastníci");
        // A name of one space must be rejected with the 1–64 length message, which leaves the form
        // open for the retype below.
        addProfile(a, " ");
        see(a, "Meno musí mať 1–64 znakov.");
        type(a, "Meno alebo prezývka", "Jana");
        tap(a, "Uložiť profil");
        see(a, "Účastníci • 1");
        tap(a, "Jana", "Upraviť");
        type(a, "Meno alebo prezývka", "Jana Kováčová");
        tap(a, "Uložiť profil", "Zavrieť");
        // The edited profile must still be counted after the activity is rebuilt.
        a = restart();
        see(a, "1 uložených profilov");
        // Odstrániť is tapped twice in a row; the count reading 0 afterwards shows that both taps
        // are needed to finish the deletion.
        tap(a, "home-action-Účastníci", "Jana Kováčová", "Odstrániť", "Odstrániť");
        see(a, "Účastníci • 0");
        tap(a, "Zavrieť");
        see(a, "0 uložených profilov");
        // A fresh activity loads no profiles, so the deletion reached storage.
        assertTrue(restart().profiles.isEmpty());
    }

    // The texts a rider tile draws.
    static String drawn(View tile) {
        // Draws the tile into a Canvas backed by a bitmap of the tile's size, so the tile must
        // already be laid out, because createBitmap throws on a zero width or height.
        StringBuilder text = new StringBuilder();
        tile.draw(new Canvas(Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888)) {
            // Only this drawText overload is captured; each string is followed by a space.
            @Override public void drawText(String value, float x, float y, Paint paint) { text.append(value).append(' '); }
        });
        return text.toString();
    }

    @Test public void displaySettingsAreSavedAndTheOpenWorkoutFollows() {
        MainActivity a = launch();
        tap(a, "home-action-Ukážka", "LIVE", "Štart");
        // After 5 s with no touch the controls are expected to be hidden.
        Ui.wait(a, 5);
        assertFalse(shown(a).contains("Pauza"));
        // A tap on the header must bring the controls back.
        tap(a, "LIVE • UKÁŽKA");
        see(a, "Pauza");
        tap(a, "Obrazovka", "% maximálneho tepu · HRmax", "Skryť ovládanie po 4 sekundách", "Hotovo");
        // The chosen metric is saved as soon as Hotovo is tapped.
        assertEquals("percent", a.store.prefs.getString("live_metric", ""));
        Ui.wait(a, 6);
        // With the hide option tapped, Pauza is still expected after 6 s.
        see(a, "Pauza");
        String tile = drawn(Ui.find(a, "Lucia • DEMO"));
        // The tile already running must draw the new percent metric without a restart.
        assertTrue(tile, tile.contains("%") && tile.contains("HRmax"));
    }

    @Test public void localMusicIsPickedOrderedAndPlayed() throws Exception {
        MainActivity a = launch();
        OtherApps.of(a.getApplication()).offer(Start.tone(new File("target/picked/beat-a.wav")), Start.tone(new File("target/picked/beat-b.wav")));
        tap(a, "home-action-Hudba", "Vybrať súbory");
        // Touching the third child of beat-a's row must leave beat-b.wav first in the list and
        // shown as the current track.
        Ui.touch(a, ((ViewGroup) Ui.find(a, "1. beat-a.wav").getParent()).getChildAt(2), false);
        see(a, "LOKÁLNA HUDBA\nbeat-b.wav\n", "1. beat-b.wav");
        tap(a, "Hlasitosť hudby");
        // One tap on the volume control is expected to give 0.5, within 0.05.
        assertEquals(0.5, a.music.music.getVolume(), 0.05);
        tap(a, "Prehrať / pauza");
        assertTrue(a.music.music.getPlayWhenReady());
        tap(a, "Prehrať / pauza");
        assertFalse(a.music.music.getPlayWhenReady());
        // The next track is whichever of the two files is not playing now.
        String next = a.music.title().equals("beat-a.wav") ? "beat-b.wav" : "beat-a.wav";
        tap(a, "⏭");
        see(a, "LOKÁLNA HUDBA\n" + next + "\n");
        tap(restart(), "home-action-Hudba");
        // app.get() is used because the restarted activity was only passed to tap; the order must
        // survive the restart.
        see(app.get(), "1. beat-b.wav");
    }

    // The Spotify line's button: 0 back, 1 play / pause, 2 next.
    static View spotify(MainActivity a, int button) {
        // The button row is taken to be the sibling placed right after the Spotify line in the
        // same parent.
        View line = Ui.find(a, "Spotify •");
        ViewGroup content = (ViewGroup) line.getParent();
        return ((ViewGroup) content.getChildAt(content.indexOfChild(line) + 1)).getChildAt(button);
    }

    @Test public void externalMusicIsControlledOnceAccessIsGranted() {
        MainActivity a = launch();
        // The external player starts out playing Song One.
        MusicApp player = MusicApp.spotify("Song One", "Song Two").play(a);
        tap(a, "home-action-Hudba");
        see(a, "Na ovládanie povoľ BRADETIX prístup k upozorneniam.");
        tap(a, "Povoliť prístup k upozorneniam");
        tap(a, "Zavrieť", "home-action-Hudba");
        see(a, "Spotify • Song One");
        // While the player is playing, button 1 pauses it, button 2 moves to Song Two and button 1
        // then resumes.
        Ui.touch(a, spotify(a, 1), false);
        assertFalse(player.playing());
        Ui.touch(a, spotify(a, 2), false);
        see(a, "Spotify • Song Two");
        Ui.touch(a, spotify(a, 1), false);
        assertTrue(player.playing());
    }

    @Test public void scoringRulesAndZoneGuideArePaged() {
        MainActivity a = launch();
        tap(a, "home-action-Bodovanie");
        // Seconds per 1 IMPULZ for bands 0 to 9; each check expects the band label, its seconds
        // and the IMPULZ caption as consecutive texts.
        int[] seconds = {20, 15, 12, 10, 9, 8, 8, 8, 8, 8};
        for (int band = 0; band < 10; band++) see(a, ScoringGuide.bandLabel(band) + " HRmax\n" + seconds[band] + " s\nza 1 IMPULZ");
        // The same zone guide is reached from the live demo's legend.
        tap(a, "Zavrieť", "home-action-Ukážka", "LIVE", "zone-legend");
        see(a, "≥ 90 % HRmax • Vysoká intenzita");
    }

    @Test public void accountRegisteredKeptSignedOutInAndOwner() throws Exception {
        cloud = new CloudServer().start(0);
        // The server URL is committed into the app's preferences before launch, so the first
        // activity already reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("bradetix_v1", 0).edit().putString("cloud_url", cloud.url()).commit();
        MainActivity a = launch();
        tap(a, "home-action-Registrácia");
        type(a, "E-mail", "jana@bradetix.sk");
        // The password field must show one bullet for each of the eight typed characters.
        assertEquals("••••••••", Ui.type(a, "Heslo", "heslo123").getLayout().getText().toString());
        tap(a, "Vytvoriť účet");
        see(a, "Účet. jana@bradetix.sk");
        a = restart();
        see(a, "Účet. jana@bradetix.sk");
        tap(a, "home-action-Účet", "Odhlásiť sa");
        see(a, "Registrácia. Nový účet");
        tap(a, "home-action-Registrácia", "Už mám účet • prihlásiť sa");
        // An address with no domain ending must be refused; the retype below keeps the password
        // already typed.
        type(a, "E-mail", "jana@bradetix", "Heslo", "heslo123");
        tap(a, "Prihlásiť sa");
        see(a, "Skontroluj e-mailovú adresu.");
        type(a, "E-mail", "jana@bradetix.sk");
        tap(a, "Prihlásiť sa");
        see(a, "Účet. jana@bradetix.sk");
        tap(a, "home-action-Účet", "Odhlásiť sa", "home-action-Registrácia");
        type(a, "E-mail", "majitel@bradetix.sk", "Heslo", "heslo123");
        tap(a, "Majiteľ gymu");
        type(a, "Názov gymu", "Gym Pulz", "Názov miestnosti", "Sála A");
        tap(a, "Vytvoriť účet");
        // An owner account with a gym and a room goes straight to the owner screen.
        see(a, "MAJITEĽ • Gym Pulz", "Sála A • majiteľské prostredie");
        tap(a, "OK", "‹ Domov");
        see(a, "Účet. majitel@bradetix.sk");
    }

    @Test public void historyBoardsAndCsvAfterALiveTraining() throws Exception {
        MainActivity a = launch();
        // A strap reporting a steady 150 BPM is put in range before the live workout.
        BleSensor.strap("C0:11:22:33:44:01", "Polar H10", 150).inRange(a.getApplication());
        tap(a, "home-action-Účastníci");
        addProfile(a, "Jana");
        tap(a, "Zavrieť", "mode-card-LIVE", "Jana • bez pásu", "Pokračovať");
        Ui.hold(a, "Jana, ponuka");
        tap(a, "Tepový pás");
        // Gives the scan 2 s to list the strap before it is picked.
        Ui.wait(a, 2);
        tap(a, "Polar H10", "Štart");
        Ui.wait(a, 20);
        // Ends the 20 s workout and walks back home into the results.
        tap(a, "LIVE", "Ukončiť", "Zavrieť", "Domov", "home-action-Výsledky", "Progres a sezóny");
        see(a, "Táto sezóna", "Jana");
        tap(a, "Zavrieť", "home-action-Výsledky", "História tréningov", "1 účastník");
        tap(a, "Jana");
        see(a, "MAX 150 BPM");
        tap(a, "Zavrieť", "home-action-Výsledky", "Zoznam tréningov");
        // A 20 s workout is expected to have earned 0 points.
        see(a, "Jana • 0 b • ");
        File csv = new File("target/received/BRADETIX-treningy.csv");
        // An old export is deleted first, so the read below can only find the new file.
        csv.delete();
        tap(a, "Zavrieť", "home-action-Výsledky", "Exportovať CSV");
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(a.store.csv().split("\n")[0], lines.get(0));
        // The header must match the store's own CSV, and the row must carry the mode, the quoted
        // name and the 150 BPM maximum.
        assertTrue(lines.get(1), lines.get(1).contains(";LIVE;\"Jana\";") && lines.get(1).contains(";150;"));
    }
}
