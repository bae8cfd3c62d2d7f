/*
 * Seeds the local store with three trainings before the activity starts, then reads the three home
 * counters and checks that every mode card and action tile exists. Each counter is read from the
 * first child of its caption's parent layout.
 */
package sk.bradetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J1: the home screen counts trainings, IMPULZY and minutes from the stored history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class HomeTest {
    static void stored(String id, String gymId, long minutes, double points, String scoring) {
        Training training = new Training();
        training.sessionId = id; training.mode = "LIVE"; training.gymId = gymId; training.scoring = scoring;
        // activeMs adds 30 s to each session, so 45 gives 2,730,000 ms; valid time matches it.
        training.startedWall = System.currentTimeMillis() - 3_600_000; training.activeMs = minutes * 60_000 + 30_000;
        Training.Rider rider = new Training.Rider("r-" + id, "Jana");
        rider.age = 30; rider.weight = 60; rider.maxHr = 190;
        Training.Stats stats = new Training.Stats(rider);
        stats.points = points; stats.validMs = training.activeMs;
        training.riders.add(stats);
        // Saving must succeed, or the counts below would check an empty history.
        assertTrue(new LocalStore(RuntimeEnvironment.getApplication()).save(training));
    }

    static String stat(MainActivity activity, String label) {
        TextView caption = (TextView) Ui.find(activity, label);
        // The value TextView is assumed to be the first child of the layout that holds the
        // caption.
        return ((TextView) ((LinearLayout) caption.getParent()).getChildAt(0)).getText().toString();
    }

    @Test public void homeCountsTheStoredHistory() {
        stored("a", "gym-1", 45, 300.4, Training.SCORING);
        stored("b", "gym-1", 20, 120.3, Training.SCORING);
        // An old v1 session counts as a training and its minutes, but not its points.
        stored("c", "gym-1", 10, 999, "BRADETIX-v1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle(activity);
        assertEquals("3", stat(activity, "TRÉNINGY"));
        // 300.4 + 120.3 = 420.7, shown as 421; the 999 from the v1 session is left out.
        assertEquals("421", stat(activity, "IMPULZY"));
        // 45 + 20 + 10 = 75: the extra 30 s in each session does not add to the shown minutes.
        assertEquals("75", stat(activity, "MINÚTY"));
        for (String mode : new String[]{"LIVE", "VIDEO", "SOLO LIVE", "SOLO VIDEO"}) assertNotNull(Ui.find(activity, "mode-card-" + mode));
        for (String tile : new String[]{"Účastníci", "Môj gym", "Výsledky", "Obrazovka", "Hudba", "Registrácia", "Bodovanie", "Ukážka"})
            assertNotNull(Ui.find(activity, "home-action-" + tile));
    }
}
