/*
 * Replays a user's seasonal training history day by day from the season start to build season
 * points, a decaying balance and the number of days since last activity. The history is filtered
 * and grouped into per-day credits and activity dates. Days before the season only set the last
 * activity date. A day walk then decays the balance after idle gaps and adds each day's credit.
 * Only `current` ties this to the app's visible history and the current quarter.
 */
package sk.bradetix.app;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class SeasonProgress {
    static final class State {
        double points;
        double balance;
        int inactiveDays;
        /**
         * Strictly more than 30 idle days, so exactly 30 is not resting.
         */
        boolean resting() { return inactiveDays > 30; }
    }

    static final ZoneId ZONE = ZoneId.of("Europe/Bratislava");

    static LocalDate today() { return LocalDate.now(ZONE); }

    static LocalDate day(long value) { return Instant.ofEpochMilli(value).atZone(ZONE).toLocalDate(); }

    static State local(JSONArray history, String userId, LocalDate start, LocalDate today) {
        State state = new State();
        TreeMap<LocalDate, Double> credits = new TreeMap<>();
        HashSet<LocalDate> active = new HashSet<>();
        LocalDate lastActive = null;
        LocalDate firstEver = null;
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            // Skips null entries, non-seasonal scoring and demo sessions.
            if (item == null || !Training.seasonalScoring(item.optString("scoring")) || item.optBoolean("demo")) continue;
            LocalDate date = day(item.optLong("date"));
            if (date.isAfter(today)) continue;
            JSONArray results = item.optJSONArray("results");
            if (results == null) continue;
            for (int j = 0; j < results.length(); j++) {
                JSONObject result = results.optJSONObject(j);
                if (result == null || !userId.equals(result.optString("id"))) continue;
                if (firstEver == null || date.isBefore(firstEver)) firstEver = date;
                double points = result.optDouble("points", 0);
                if (!Double.isFinite(points) || points < 0) continue;
                // A day counts as activity only with positive points and at least 10 minutes of
                // valid time; credit can still be earned without meeting this.
                if (points > 0 && result.optLong("validMs") >= 10 * 60000L) {
                    // Before the season start, only the latest such day is kept, as the starting
                    // point for the decay rule.
                    if (date.isBefore(start) && (lastActive == null || date.isAfter(lastActive))) lastActive = date;
                    else active.add(date);
                }
                // Credit is counted only for dates in [start, start + 3 months); for a Jan 1
                // start, Apr 1 is excluded.
                if (date.isBefore(start) || !date.isBefore(start.plusMonths(3))) continue;
                double credit = result.optDouble("credit", points);
                if (Double.isFinite(credit) && credit >= 0) credits.put(date, credits.getOrDefault(date, 0.0) + credit);
            }
        }
        // If nothing qualified before the season but the user had any earlier result, that
        // earliest date stands in as the last activity.
        if (lastActive == null && firstEver != null && firstEver.isBefore(start)) lastActive = firstEver;
        // The walk ends at today, or at the season's last day once it is over.
        LocalDate transitionEnd = today.isBefore(start.plusMonths(3)) ? today : start.plusMonths(3).minusDays(1);
        for (LocalDate date = start; !date.isAfter(transitionEnd); date = date.plusDays(1)) {
            // Decay is applied before the day's credit, using the previous last activity date. For
            // example, last active Jan 1 and date Jan 16 gives 15 days, which is more than 14, so
            // the balance decays.
            if (lastActive != null && ChronoUnit.DAYS.between(lastActive, date) > 14) state.balance = SeasonRules.decay(state.balance);
            double credit = credits.getOrDefault(date, 0.0);
            // With no known activity, the first credited day starts the idle clock.
            if (lastActive == null && credits.containsKey(date)) lastActive = date;
            state.points += credit;
            state.balance += credit;
            if (active.contains(date)) lastActive = date;
        }
        // The count runs to the end of the walk, so after the season it stops growing.
        state.inactiveDays = lastActive == null ? 0 : (int) ChronoUnit.DAYS.between(lastActive, transitionEnd);
        return state;
    }

    static State current(MainActivity activity, String userId) {
        return local(activity.visibleHistory(), userId, Progression.quarterStart(today()), today());
    }

}
