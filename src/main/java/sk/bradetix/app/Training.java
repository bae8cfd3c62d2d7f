package sk.bradetix.app;

import java.util.ArrayList;
import java.util.List;

/**
 * One training session: its riders, their running totals and the IMPULZY scoring. Times passed in
 * as now are SystemClock.elapsedRealtime milliseconds; startedWall is wall-clock time.
 */
final class Training {
    /** The scoring tag new sessions carry; only sessions with this tag count for the season. */
    static final String SCORING = "BRADETIX-IMPULZY-v2";
    /** Zones 0–5: < 50, 50–59, 60–69, 70–79, 80–89 and ≥ 90 % of HRmax, named as ZoneGuide names them. */
    static final String[] ZONES = {"Voľné tempo", "Rozohriatie", "Vytrvalosť", "Kondícia", "Intervaly",
        "Vysoká intenzita"};
    /** Zone colours: grey, light grey, blue, green, orange, red. */
    static final int[] COLORS = {0xFF6B7785, ZoneBackdrop.HR_GRAY_DARK, ZoneBackdrop.HR_BLUE_DARK,
        ZoneBackdrop.HR_GREEN_DARK, ZoneBackdrop.HR_ORANGE, ZoneBackdrop.HR_RED_DARK};
    /**
     * Seconds per IMPULZ for the ten 5 % bands from 50 % HRmax (band 9 is 95 % and above). The
     * productive bands from 75 % give 8 s, 450 an hour, which is the default target for 60 minutes;
     * red (90 % and above) earns no more than orange, and no band gives more than 10 a minute.
     */
    static final int[] SECONDS = {20, 15, 12, 10, 9, 8, 8, 8, 8, 8};
    /** A heart-rate or cadence reading older than this is stale. */
    static final long FRESH_MS = 5_000;
    static final long BONUS_MS = 60 * 60_000L;

    boolean started, running, demo;
    long activeMs, startedWall;
    /** Null until a session is started. */
    String sessionId;
    String scoring = SCORING, actorId = "", gymId = "", mode = "";
    SoloWorkout solo;
    int targetPoints = 450, bonusPoints = 100;
    long durationMs = 60 * 60_000L;
    List<Stats> riders = new ArrayList<>();
    final WorkoutExclusions exclusions = new WorkoutExclusions();
    /** elapsedRealtime of the last counted tick, -1 when the next tick only sets the mark. */
    long mark = -1;

    /** A participant profile as LocalStore keeps it. */
    static final class Rider {
        final String id;
        String name, hrAddress = "", cadenceAddress = "", email = "", birthDate = "", cloudId = "", bookingId = "",
            gymId = "";
        int age, maxHr;
        double weight;
        boolean female, automaticMaxHr, emailReports, loaner;

        Rider(String id, String name) { this.id = id; this.name = name; }
    }

    /** The rider's values a training measures with, fixed when the training takes the rider. */
    static final class Metrics {
        final int maxHr, age;
        final double weight;
        final boolean female, automaticMaxHr;

        Metrics(int maxHr, int age, double weight, boolean female, boolean automaticMaxHr) {
            this.maxHr = maxHr; this.age = age; this.weight = weight; this.female = female;
            this.automaticMaxHr = automaticMaxHr;
        }
    }

    /** One rider's live sensor state and totals in this training. */
    static final class Stats {
        final Rider rider;
        private final Metrics metrics;
        /** Last usable heart rate and its elapsedRealtime; bpmAt -1 means none yet. */
        Integer bpm;
        long bpmAt = -1;
        Integer battery, rssi, rpm, cadenceBattery, cadenceRssi;
        boolean connected, rrWarning, cadenceConnected;
        long cadenceAt = -1;
        int bikeNumber;
        long validMs, bpmMillis;
        long[] zones = new long[6];
        int maximum;
        double calories, points;

        Stats(Rider rider) {
            this(rider, rider.maxHr, rider.age, rider.weight, rider.female, rider.automaticMaxHr);
        }

        /** Restores a rider with the values a stored draft measured with. */
        Stats(Rider rider, int maxHr, int age, double weight, boolean female, boolean automaticMaxHr) {
            this.rider = rider;
            metrics = new Metrics(maxHr, age, weight, female, automaticMaxHr);
        }

        Metrics metrics() { return metrics; }
        int maxHr() { return metrics.maxHr; }
        int age() { return metrics.age; }

        /** A reading in 30–240 bpm no older than FRESH_MS. */
        boolean fresh(long now) {
            return bpm != null && bpm >= 30 && bpm <= 240 && bpmAt >= 0 && now - bpmAt <= FRESH_MS;
        }

        /** Whole percent of HRmax, rounded down like the band edges; 0 without a reading. */
        int percent() {
            return bpm == null || maxHr() <= 0 ? 0 : bpm * 100 / maxHr();
        }

        /** Average heart rate over the valid time, 0 before any. */
        int average() { return validMs <= 0 ? 0 : (int) Math.round((double) bpmMillis / validMs); }

        /** The last rpm while it is no older than FRESH_MS, otherwise null. */
        Integer cadence(long now) {
            return rpm != null && cadenceAt >= 0 && now - cadenceAt <= FRESH_MS ? rpm : null;
        }
    }

    /** Zone 0–5 by the exact percent of HRmax; 0 without a maximum. */
    static int zone(int bpm, int maxHr) {
        if (maxHr <= 0 || bpm * 100L < 50L * maxHr) return 0;
        return (int) Math.min(5, 1 + (bpm * 100L - 50L * maxHr) / (10L * maxHr));
    }

    /** Seconds per IMPULZ at this heart rate, 0 (no points) below 50 % or without a maximum. */
    static int secondsPerPoint(int bpm, int maxHr) {
        if (maxHr <= 0 || bpm * 100L < 50L * maxHr) return 0;
        return SECONDS[(int) Math.min(9, (bpm * 100L - 50L * maxHr) / (5L * maxHr))];
    }

    /** Only the current scoring counts for the season; "BRADETIX-v1", unknown and missing tags do not. */
    static boolean seasonalScoring(String scoring) { return SCORING.equals(scoring); }

    /** A gym-led training or a demo scores; a home training does not. */
    boolean scores() { return demo || !gymId.isEmpty(); }

    /** The gym bonus once the rider has 60 minutes of valid measuring in a gym training. */
    int bonus(Stats stats) { return !gymId.isEmpty() && stats.validMs >= BONUS_MS ? bonusPoints : 0; }

    long remainingMs() { return Math.max(0, durationMs - activeMs); }

    List<Stats> visibleRiders() {
        List<Stats> visible = new ArrayList<>();
        for (Stats stats : riders) if (!exclusions.contains(stats.rider)) visible.add(stats);
        return visible;
    }

    long wholePoints(Stats stats) { return WorkoutResults.whole(stats.points); }

    /** 1 plus the visible riders with more whole points, so equal totals share a place. */
    int rank(Stats stats) {
        long mine = wholePoints(stats);
        int rank = 1;
        for (Stats other : visibleRiders()) if (wholePoints(other) > mine) rank++;
        return rank;
    }

    /**
     * Counts the time since the last tick: activeMs, and for each rider with a fresh reading the
     * valid time, zone time, bpm sum, maximum, calories and, where the training scores, points. A
     * now at or before the last tick counts nothing, so several callers per frame count once. The
     * first tick after a start or pause only sets the mark.
     */
    void tick(long now) {
        if (!started || !running) { mark = -1; return; }
        if (mark < 0) { mark = now; return; }
        if (now <= mark) return;
        long step = now - mark;
        mark = now;
        activeMs += step;
        boolean scored = scores();
        for (Stats stats : riders) {
            if (!stats.fresh(now)) continue;
            int bpm = stats.bpm, maxHr = stats.maxHr();
            Metrics used = stats.metrics();
            stats.validMs += step;
            stats.zones[zone(bpm, maxHr)] += step;
            stats.bpmMillis += bpm * step;
            stats.maximum = Math.max(stats.maximum, bpm);
            stats.calories += HeartRateMetrics.caloriesPerMinute(bpm, used.age, used.weight, used.female)
                * step / 60_000.0;
            int seconds = secondsPerPoint(bpm, maxHr);
            if (scored && seconds > 0) stats.points += step / (seconds * 1000.0);
        }
    }

    /** Counts up to now and stops; a second pause changes nothing. */
    void pause(long now) {
        if (!running) return;
        tick(now);
        running = false;
        mark = -1;
    }
}
