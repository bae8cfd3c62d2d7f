package sk.bradetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrainingTest {
    static Training.Stats rider(Training training, String id, int maxHr) {
        Training.Rider rider = new Training.Rider(id, id);
        rider.maxHr = maxHr; rider.age = 40; rider.weight = 80;
        Training.Stats stats = new Training.Stats(rider);
        training.riders.add(stats);
        return stats;
    }

    static void beat(Training.Stats stats, int bpm, long now) { stats.bpm = bpm; stats.bpmAt = now; }

    static Training gym() {
        Training training = new Training();
        training.gymId = "gym-1"; training.started = training.running = true;
        return training;
    }

    @Test public void zoneAndBandEdges() {
        assertEquals(0, Training.zone(99, 200));
        assertEquals(1, Training.zone(100, 200));
        assertEquals(1, Training.zone(119, 200));
        assertEquals(2, Training.zone(120, 200));
        assertEquals(4, Training.zone(179, 200));
        assertEquals(5, Training.zone(180, 200));
        assertEquals(5, Training.zone(240, 200));
        // 111 of 185 is exactly 60 %.
        assertEquals(2, Training.zone(111, 185));
        assertEquals(0, Training.secondsPerPoint(99, 200));
        assertEquals(0, Training.secondsPerPoint(150, 0));
        assertEquals(20, Training.secondsPerPoint(100, 200));
        assertEquals(20, Training.secondsPerPoint(109, 200));
        assertEquals(15, Training.secondsPerPoint(110, 200));
        for (int band = 0; band < 10; band++) {
            int seconds = Training.secondsPerPoint(50 + band * 5, 100);
            assertEquals(seconds, Training.secondsPerPoint(54 + band * 5, 100));
            assertTrue("at most 10 a minute", seconds >= 6);
            if (band > 0) assertTrue("more effort never slows points", seconds <= Training.secondsPerPoint(45 + band * 5, 100));
        }
        int orange = Math.min(Training.secondsPerPoint(80, 100), Training.secondsPerPoint(85, 100));
        assertTrue("red no more than orange", Training.secondsPerPoint(90, 100) >= orange);
        assertTrue(Training.secondsPerPoint(95, 100) >= orange);
        for (int percent = 70; percent < 90; percent += 5) {
            double hour = 3600.0 / Training.secondsPerPoint(percent, 100);
            assertTrue(percent + " % gives " + hour, hour >= 400 && hour <= 500);
        }
        assertEquals(450, 3600 / Training.secondsPerPoint(80, 100));
    }

    @Test public void accruesOnlyWhenFreshScoredAndRunning() {
        Training training = gym();
        Training.Stats fresh = rider(training, "a", 200), stale = rider(training, "b", 200);
        beat(fresh, 160, 0); beat(stale, 160, 0);
        training.tick(0);
        beat(fresh, 160, 8_000);
        training.tick(8_000);
        assertEquals(8_000, training.activeMs);
        assertEquals(8_000, fresh.validMs);
        assertEquals(8_000, fresh.zones[4]);
        assertEquals(1.0, fresh.points, 1e-9);
        assertEquals(160, fresh.average());
        assertEquals(160, fresh.maximum);
        assertEquals(8 / 60.0 * HeartRateMetrics.caloriesPerMinute(160, 40, 80, false), fresh.calories, 1e-9);
        assertEquals(0, stale.validMs);
        assertEquals(0.0, stale.points, 0);
        // Below 50 % counts as valid zone-0 time without points; a fraction carries across zones.
        beat(fresh, 90, 12_000);
        training.tick(12_000);
        assertEquals(4_000, fresh.zones[0]);
        assertEquals(12_000, fresh.validMs);
        beat(fresh, 100, 22_000);
        training.tick(22_000);
        assertEquals(1.5, fresh.points, 1e-9);
        // Home: measured, not scored.
        Training home = gym(); home.gymId = "";
        Training.Stats alone = rider(home, "c", 200);
        beat(alone, 160, 0); home.tick(0); home.tick(4_000);
        assertEquals(4_000, alone.validMs);
        assertEquals(0.0, alone.points, 0);
        assertFalse(home.scores());
        home.demo = true;
        assertTrue(home.scores());
    }

    @Test public void sameFrameCountsOnceAndPauseIsIdempotent() {
        Training training = gym();
        Training.Stats stats = rider(training, "a", 200);
        beat(stats, 160, 0);
        training.tick(0); training.tick(1_000); training.tick(1_000); training.tick(900);
        assertEquals(1_000, training.activeMs);
        training.pause(2_000); training.pause(5_000);
        assertEquals(2_000, training.activeMs);
        assertFalse(training.running);
        training.tick(9_000);
        assertEquals(2_000, stats.validMs);
        training.running = true;
        beat(stats, 160, 20_000);
        training.tick(20_000); training.tick(21_000);
        assertEquals(3_000, training.activeMs);
        assertEquals(60 * 60_000L - 3_000, training.remainingMs());
    }

    @Test public void bonusAfterSixtyValidMinutesInGym() {
        Training training = gym();
        Training.Stats stats = rider(training, "a", 200);
        stats.validMs = 60 * 60_000L - 1;
        assertEquals(0, training.bonus(stats));
        stats.validMs++;
        assertEquals(100, training.bonus(stats));
        training.gymId = "";
        assertEquals(0, training.bonus(stats));
    }

    @Test public void equalWholePointsShareAPlace() {
        Training training = gym();
        Training.Stats a = rider(training, "a", 200), b = rider(training, "b", 200), c = rider(training, "c", 200);
        a.points = 120.4; b.points = 120.9; c.points = 90;
        assertEquals(1, training.rank(a));
        assertEquals(1, training.rank(b));
        assertEquals(3, training.rank(c));
        training.exclusions.exclude(a.rider);
        assertEquals(2, training.visibleRiders().size());
        assertEquals(2, training.rank(c));
    }

    @Test public void onlyCurrentScoringIsSeasonal() {
        assertTrue(Training.seasonalScoring(new Training().scoring));
        assertTrue(Training.seasonalScoring("BRADETIX-IMPULZY-v2"));
        assertFalse(Training.seasonalScoring("BRADETIX-v1"));
        assertFalse(Training.seasonalScoring("OTHER"));
        assertFalse(Training.seasonalScoring(""));
        assertFalse(Training.seasonalScoring(null));
    }
}
