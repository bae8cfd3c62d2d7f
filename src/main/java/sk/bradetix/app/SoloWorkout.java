/*
 * Holds the state of one solo workout: activity type, goal, GPS track, heart-rate samples, journal
 * sets and interval plan. It answers goal checks and formats time and pace. record() is meant to
 * be called repeatedly during training and keeps heart samples at least 10 s of active time apart.
 * json() and from() turn the state into a JSONObject and back, using the same keys and the same
 * array layouts for route points and heart samples.
 */
package sk.bradetix.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SoloWorkout {
    /**
     * IDS and NAMES are parallel arrays: the display name of an id sits at the same index.
     */
    static final String[] IDS = {"run", "walk", "bike", "indoor_bike", "treadmill", "elliptical", "strength", "free"};
    static final String[] NAMES = {"Beh vonku", "Chôdza vonku", "Bicykel vonku", "Stacionárny bicykel", "Bežecký pás", "Orbitrek", "Posilňovanie", "Voľný tréning"};
    String activity = "indoor_bike", primary = "time", gpsStatus = "GPS sa zapne pri štarte";
    final GpsTrack track = new GpsTrack();
    boolean intervalSound = true;
    IntervalPlan intervals;
    int lastIntervalPhase = -1;
    long goalMs;
    double goalMeters;
    JSONArray sets = new JSONArray();
    final List<long[]> heart = new ArrayList<>();
    /**
     * Starting at -10000 lets the first sample be taken at active time 0, since 0 - (-10000) is
     * not below 10000.
     */
    long lastSample = -10000;

    boolean outdoor() { return activity.equals("run") || activity.equals("walk") || activity.equals("bike"); }

    String name() {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(activity)) return NAMES[i];
        return "Voľný tréning";
    }

    void record(Training training, long t) {
        // No sample is taken while paused, within 10 s of the last one, or with no riders.
        if (!training.running || training.activeMs - lastSample < 10000 || training.riders.isEmpty()) return;
        lastSample = training.activeMs;
        Training.Stats first = training.riders.get(0);
        heart.add(new long[]{
                training.activeMs, first.fresh(t) ? first.bpm : 0});
        // At most 12000 samples, which at one per 10 s is about 33 hours. Beyond that the oldest
        // is dropped.
        if (heart.size() > 12000) heart.remove(0);
    }

    boolean reached(long t) {
        // && binds tighter than ||, so either a set time goal or a set distance goal counts. A
        // goal of zero counts as not set.
        return goalMs > 0 && t >= goalMs || goalMeters > 0 && track.meters >= goalMeters;
    }

    String goal(long t) {
        if (reached(t)) return "CIEĽ SPLNENÝ";
        // When both goals are set, the time goal is the one shown.
        if (goalMs > 0) return "Cieľ " + time(goalMs) + " · zostáva " + time(Math.max(0, goalMs - t));
        if (goalMeters > 0) return String.format(Locale.ROOT, "Cieľ %.1f km · zostáva %.2f km", goalMeters / 1000.0, Math.max(0, goalMeters - track.meters) / 1000.0);
        return "Voľný tréning · bez cieľa";
    }

    /**
     * Negative values clamp to zero. For example, 3725000 ms gives 3725 s, shown as "1:02:05",
     * while 59000 ms gives "00:59".
     */
    static String time(long ms) {
        long s = Math.max(0, ms) / 1000;
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60) :
                String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    /**
     * Shows 1000 / speed as minutes and seconds, and a dash below 0.4. For example, speed 3.2
     * gives round(312.5) = 313 s, shown as "5:13".
     */
    static String pace(double speed) {
        if (speed < .4) return "—";
        long sec = Math.round(1000.0 / speed);
        return String.format(Locale.ROOT, "%d:%02d", sec / 60, sec % 60);
    }

    JSONObject json() throws JSONException {
        JSONArray route = new JSONArray(), hr = new JSONArray();
        // Route points are stored as [lat, lon, time, start] and heart samples as [ms, bpm].
        // from() reads them back in the same order.
        for (GpsTrack.Point p : track.points) route.put(new JSONArray().put(p.lat).put(p.lon).put(p.time).put(p.start));
        for (long[] s : heart) hr.put(new JSONArray().put(s[0]).put(s[1]));
        return new JSONObject().put("activity", activity).put("primary", primary).put("goalMs", goalMs).put("goalMeters", goalMeters)
                .put("meters", track.meters).put("maxSpeed", track.maxSpeed).put("route", route).put("heart", hr).put("sets", sets)
                .put("intervalSound", intervalSound)
                .put("intervals", intervals == null ? JSONObject.NULL : new JSONObject().put("work", intervals.workSeconds)
                        .put("rest", intervals.restSeconds).put("rounds", intervals.rounds));
    }

    static SoloWorkout from(JSONObject o) throws JSONException {
        SoloWorkout w = new SoloWorkout();
        // A missing sets array becomes empty, so the journal code can always call length() on it.
        w.sets = o.optJSONArray("sets") == null ? new JSONArray() : o.getJSONArray("sets");
        w.intervalSound = o.optBoolean("intervalSound", true);
        JSONObject interval = o.optJSONObject("intervals");
        // A plan that IntervalPlan rejects is dropped, leaving the workout without intervals.
        if (interval != null) try {
            w.intervals = new IntervalPlan(interval.optInt("work"), interval.optInt("rest"), interval.optInt("rounds"));
        } catch (IllegalArgumentException ignored) {}
        // Loaded data without an activity becomes "free", not the "indoor_bike" default of a new
        // workout.
        w.activity = o.optString("activity", "free");
        w.primary = o.optString("primary", "time");
        w.goalMs = o.optLong("goalMs");
        w.goalMeters = o.optDouble("goalMeters", 0);
        w.track.meters = o.optDouble("meters", 0);
        w.track.maxSpeed = o.optDouble("maxSpeed", 0);
        JSONArray route = o.optJSONArray("route");
        if (route != null) for (int i = 0; i < route.length(); i++) {
            JSONArray p = route.getJSONArray(i);
            w.track.add(new GpsTrack.Point(p.getDouble(0), p.getDouble(1), p.getLong(2), p.optBoolean(3)));
        }
        JSONArray heart = o.optJSONArray("heart");
        if (heart != null) for (int i = 0; i < heart.length(); i++) {
            JSONArray p = heart.getJSONArray(i);
            w.heart.add(new long[]{p.getLong(0), p.getLong(1)});
        }
        // Restoring the last sample time keeps record() from taking a new sample until 10 s of
        // active time after it.
        w.lastSample = w.heart.isEmpty() ? -10000 : w.heart.get(w.heart.size() - 1)[0];
        return w;
    }
}
