/*
 * Keeps rider profiles and the training history as JSON strings in a private SharedPreferences
 * file. profiles() reads the riders back and works out age and maximum heart rate again from the
 * birth date. save() adds a finished training to history once, storing credited points and
 * per-rider stats. csv() turns history into a spreadsheet export. Writes use commit(), so each
 * returned boolean tells whether the data actually reached storage. history() throws on damaged
 * data, and save() reports that as false.
 */
package sk.bradetix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalStore {
    final SharedPreferences prefs;
    LocalStore(Context context) { prefs = context.getSharedPreferences("bradetix_v1", Context.MODE_PRIVATE); }

    List<Training.Rider> profiles() {
        List<Training.Rider> riders = new ArrayList<Training.Rider>();
        try {
            // A missing key reads as an empty list. A record without a required field throws, and
            // that is reported at the end as damaged profiles.
            JSONArray array = new JSONArray(prefs.getString("profiles", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Training.Rider rider = new Training.Rider(item.getString("id"), item.getString("name"));
                rider.age = item.getInt("age");
                rider.weight = item.getDouble("weight");
                rider.female = item.getBoolean("female");
                rider.maxHr = item.getInt("maxHr");
                // Optional fields default to false or an empty string, so records without them
                // still load.
                rider.automaticMaxHr = item.optBoolean("automaticMaxHr", false);
                rider.hrAddress = item.optString("hr");
                rider.cadenceAddress = item.optString("csc");
                rider.email = item.optString("email");
                rider.birthDate = item.optString("birthDate");
                rider.cloudId = item.optString("cloudId");
                rider.emailReports = item.optBoolean("emailReports");
                rider.loaner = item.optBoolean("loaner");
                rider.bookingId = item.optString("bookingId");
                rider.gymId = item.optString("gymId");
                // Age and maximum heart rate are worked out again against today on every load, so
                // a stored profile grows older without being saved again.
                if (!rider.birthDate.isEmpty()) {
                    try {
                        rider.age = ProfileRules.age(rider.birthDate, LocalDate.now());
                        rider.maxHr = ProfileRules.maximum(rider.birthDate, rider.automaticMaxHr, rider.maxHr,
                                LocalDate.now());
                    } catch (IllegalArgumentException ignored) {
                        // Keep the stored age and maximum when the birth date can't be used.
                    }
                }
                riders.add(rider);
            }
        } catch (JSONException exception) {
            throw new IllegalStateException("Poškodené uložené profily", exception);
        }
        return riders;
    }

    /**
     * Replaces the whole stored profile list with the one given.
     */
    boolean saveProfiles(List<Training.Rider> riders) {
        JSONArray array = new JSONArray();
        try {
            for (Training.Rider rider : riders) {
                array.put(new JSONObject()
                        .put("id", rider.id)
                        .put("name", rider.name)
                        .put("age", rider.age)
                        .put("weight", rider.weight)
                        .put("female", rider.female)
                        .put("maxHr", rider.maxHr)
                        .put("automaticMaxHr", rider.automaticMaxHr)
                        .put("hr", rider.hrAddress)
                        .put("csc", rider.cadenceAddress)
                        .put("email", rider.email)
                        .put("birthDate", rider.birthDate)
                        .put("cloudId", rider.cloudId)
                        .put("emailReports", rider.emailReports)
                        .put("loaner", rider.loaner)
                        .put("bookingId", rider.bookingId)
                        .put("gymId", rider.gymId));
            }
        } catch (JSONException exception) {
            // A JSON failure returns before anything is written, so the stored profiles stay as
            // they were.
            return false;
        }
        // A returned false result must mean the existing profiles are still safe.
        // Never silently commit the new profile cache while reporting failure.
        return prefs.edit().putString("profiles", array.toString()).commit();
    }

    JSONArray history() {
        try { return new JSONArray(prefs.getString("sessions", "[]")); }
        catch (JSONException exception) {
            // A damaged training archive must stop writes instead of pretending it is empty.
            throw new IllegalStateException("Poškodená história", exception);
        }
    }

    double homeRemaining(Training.Rider rider) {
        return homeRemaining(rider, System.currentTimeMillis());
    }

    /**
     * Looks through home sessions (empty gymId) held on the same day as shiftStartedAt. A result
     * matches the rider by local id, or by cloud id when the rider has one, and must carry a
     * positive credit or, failing that, positive points.
     */
    double homeRemaining(Training.Rider rider, long shiftStartedAt) {
        JSONArray history = history();
        LocalDate today = SeasonProgress.day(shiftStartedAt);
        for (int i = 0; i < history.length(); i++) {
            JSONObject session = history.optJSONObject(i);
            if (!session.optString("gymId").isEmpty()
                    || !SeasonProgress.day(session.optLong("date")).equals(today)) continue;
            JSONArray results = session.optJSONArray("results");
            if (results == null) continue;
            for (int j = 0; j < results.length(); j++) {
                JSONObject result = results.optJSONObject(j);
                if ((rider.id.equals(result.optString("id")) ||
                        (!rider.cloudId.isEmpty() && rider.cloudId.equals(result.optString("cloudId")))) &&
                        result.optDouble("credit", result.optDouble("points")) > 0) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * A demo training reports success without writing anything.
     */
    boolean save(Training training) {
        if (training.demo) return true;
        try {
            JSONArray history = history();
            for (int i = 0; i < history.length(); i++) {
                // A session id that is already stored counts as saved, so saving the same training
                // twice adds no second entry.
                if (training.sessionId.equals(history.getJSONObject(i).optString("id"))) return true;
            }
            JSONArray results = new JSONArray();
            for (Training.Stats stats : training.riders) {
                JSONArray zones = new JSONArray();
                for (long value : stats.zones) zones.put(value);
                int gymBonus = training.bonus(stats);
                // Home sessions are credited through SeasonRules.homeCredit. Gym sessions add the
                // gym bonus to the raw points.
                double credited = training.gymId.isEmpty()
                        ? SeasonRules.homeCredit(stats.points, stats.validMs, homeRemaining(stats.rider, training.startedWall) == 0)
                        : stats.points + gymBonus;
                // Only credit above the raw points is stored as a bonus, and it never goes below
                // zero. With 40 points, a credit of 45 stores 5, and a credit of 30 stores max(0,
                // 30 − 30) = 0.
                double storedBonus = Math.max(0.0, credited - Math.min(credited, stats.points));
                results.put(new JSONObject()
                        .put("id", stats.rider.id)
                        .put("name", stats.rider.name)
                        .put("points", stats.points)
                        .put("credit", credited)
                        .put("bonus", storedBonus)
                        .put("cloudId", stats.rider.cloudId)
                        .put("female", stats.metrics().female)
                        .put("kcal", stats.calories)
                        .put("average", stats.average())
                        .put("max", stats.maximum)
                        .put("hrmaxUsed", stats.maxHr())
                        .put("hrmaxMode", stats.metrics().automaticMaxHr ? "auto" : "manual")
                        .put("ageUsed", stats.age())
                        .put("validMs", stats.validMs)
                        .put("zones", zones));
            }
            // The session is added at the end of the array. "solo" is stored as JSON null when the
            // training has no solo plan.
            history.put(new JSONObject()
                    .put("id", training.sessionId)
                    .put("date", training.startedWall)
                    .put("solo", training.solo == null ? JSONObject.NULL : training.solo.json())
                    .put("mode", training.mode)
                    .put("gymId", training.gymId)
                    .put("actorId", training.actorId)
                    .put("seasonVersion", 1)
                    .put("target", training.targetPoints)
                    .put("bonus", training.bonusPoints)
                    .put("duration", training.activeMs)
                    .put("results", results)
                    .put("scoring", training.scoring));
            // The whole history array is written again each time.
            return prefs.edit().putString("sessions", history.toString()).commit();
        } catch (JSONException | IllegalStateException exception) { return false; }
    }

    String csv() throws JSONException { return csv(history()); }

    /**
     * Writes one line per rider result, with a byte-order mark and semicolons between fields. A
     * session without a results array, or a result without a required field, stops the export with
     * a JSONException.
     */
    String csv(JSONArray history) throws JSONException {
        StringBuilder out = new StringBuilder("\ufeffdatum;rezim;meno;body;kcal;priemer_bpm;max_bpm;platne_sekundy;bodovanie\n");
        for (int i = 0; i < history.length(); i++) {
            JSONObject session = history.getJSONObject(i);
            JSONArray results = session.getJSONArray("results");
            for (int j = 0; j < results.length(); j++) {
                JSONObject result = results.getJSONObject(j);
                // Dates use the device's default time zone. Locale.ROOT makes the numbers use a
                // dot for decimals whatever the device language.
                out.append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)
                                .format(new Date(session.getLong("date"))))
                        .append(';').append(session.getString("mode")).append(';')
                        .append(csvCell(result.getString("name"))).append(';')
                        .append(String.format(Locale.ROOT, "%.2f;%.1f;", result.getDouble("points"), result.getDouble("kcal")))
                        .append(result.getInt("average")).append(';').append(result.getInt("max")).append(';')
                        .append(result.getLong("validMs") / 1000).append(';')
                        .append(session.optString("scoring", "BRADETIX-v1")).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * Puts a name into one quoted CSV field. Line breaks become spaces, and a leading =, +, @, -
     * or tab gets an apostrophe so spreadsheets don't read the value as a formula. Quotes are
     * doubled, so =A"B becomes "'=A""B".
     */
    static String csvCell(String value) {
        String safe = value.replace("\r", " ").replace("\n", " ");
        if (safe.matches("^[=+@\\-\\t].*")) safe = "'" + safe;
        return "\"" + safe.replace("\"", "\"\"") + "\"";
    }
}
