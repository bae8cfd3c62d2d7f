/*
 * Builds the training history screens from the sessions returned by visibleHistory: show lists the
 * sessions that have results, session lists each participant's result, and detail compares one
 * result with that participant's latest earlier result and personal bests. Participants are
 * matched across sessions by same, using cloudId when the current result has one and id otherwise.
 * previous and records rescan the whole visible history each time detail opens. metric colours
 * each comparison line by the sign character that delta, signed and durationDelta put first.
 */
package sk.bradetix.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local training history and historical result comparison. */
final class TrainingHistory {
    /**
     * One formatter serves every date line on these screens, and it uses the device's default
     * locale.
     */
    static final SimpleDateFormat DATE = new SimpleDateFormat("dd.MM.yyyy \u00b7 HH:mm", Locale.getDefault());

    static void show(MainActivity activity) {
        JSONArray sessions = activity.visibleHistory();
        List<JSONObject> entries = new ArrayList<>(); List<String> labels = new ArrayList<>();
        // Walks from the last element to the first, so the list shows sessions in reverse of their
        // stored order.
        for (int i = sessions.length() - 1; i >= 0; i--) {
            JSONObject session = sessions.optJSONObject(i);
            JSONArray results = session == null ? null : session.optJSONArray("results");
            // Null sessions and sessions with no results never reach the list, so a history made
            // only of these ends at the notice below, just like an empty one.
            if (session == null || results == null || results.length() == 0) continue;
            // entries and labels grow in step, so the index the dialog passes back selects the
            // matching session object.
            entries.add(session); labels.add(DATE.format(new Date(session.optLong("date"))) + " \u00b7 " +
                session.optString("mode", "TR\u00c9NING") + "\n" + MainActivity.duration(session.optLong("duration")) +
                " \u00b7 " + results.length() + " " + people(results.length()));
        }
        if (entries.isEmpty()) { activity.notice("Hist\u00f3ria tr\u00e9ningov", "Zatia\u013e tu nie je ulo\u017een\u00fd tr\u00e9ning."); return; }
        new StudioDialog(activity).setTitle("Hist\u00f3ria tr\u00e9ningov \u00b7 " + entries.size())
            .setItems(labels.toArray(new String[0]), (dialog, which) -> session(activity, entries.get(which)))
            .setNegativeButton("Zavrie\u0165", null).show();
    }
    /**
     * Picks one noun form for 1, another for 2 to 4, and a third for every other count, including
     * 0 and 5 or more.
     */
    static String people(int count) { return count == 1 ? "\u00fa\u010dastn\u00edk" : (count >= 2 && count <= 4 ? "\u00fa\u010dastn\u00edci" : "\u00fa\u010dastn\u00edkov"); }

    static void session(MainActivity activity, JSONObject session) {
        // A missing results array still produces a header, with a count of 0 and no rows.
        LinearLayout page = activity.column(); activity.padded(page, 16); JSONArray results = session.optJSONArray("results");
        activity.section(page, session.optString("mode", "TR\u00c9NING") + " \u00b7 " + DATE.format(new Date(session.optLong("date"))),
            MainActivity.duration(session.optLong("duration")) + " \u00b7 " + (results == null ? 0 : results.length()) + " " +
            people(results == null ? 0 : results.length()));
        if (results != null) for (int i = 0; i < results.length(); i++) {
            // Each row hands this session and result to detail, so the comparison is anchored to
            // the session that was opened.
            JSONObject result = results.optJSONObject(i); if (result == null) continue;
            activity.homeLink(page, result.optString("name", "Klient"), WorkoutResults.whole(result.optDouble("points")) +
                " IMPULZOV \u2022 " + Math.round(result.optDouble("kcal")) + " kcal \u2022 \u00d8 " +
                result.optInt("average") + " BPM", () -> detail(activity, session, result));
        }
        activity.showContent("V\u00fdsledky tr\u00e9ningu", page);
    }

    static void detail(MainActivity activity, JSONObject session, JSONObject result) {
        // previous is a copy of the participant's result from the latest session dated strictly
        // before this one, or null if none exists. bests holds that participant's maxima over all
        // visible history, this result included.
        JSONObject previous = previous(activity.visibleHistory(), session, result);
        JSONObject bests = records(activity.visibleHistory(), result);
        LinearLayout page = activity.column(); activity.padded(page, 18);
        TextView name = activity.text(result.optString("name", "Klient"), activity.tablet() ? 30 : 24, 0xFFF3F6F8);
        name.setTypeface(null, android.graphics.Typeface.BOLD); page.addView(name);
        page.addView(activity.text(DATE.format(new Date(session.optLong("date"))) + " \u00b7 " +
            session.optString("mode", "TR\u00c9NING"), 14, 0xFF8C9AA5));
        // Each metric gets a delta text against previous and a record flag. With no previous
        // result every delta is empty and metric adds no comparison line.
        metric(activity, page, "IMPULZY", "" + WorkoutResults.whole(result.optDouble("points")), delta(result, previous, "points", 0), isRecord(result, bests, "points"));
        metric(activity, page, "KAL\u00d3RIE", Math.round(result.optDouble("kcal")) + " kcal", delta(result, previous, "kcal", 0), isRecord(result, bests, "kcal"));
        // This line compares the average heart rate but flags a record on the maximum.
        metric(activity, page, "TEP", "\u00d8 " + result.optInt("average") + " \u00b7 MAX " + result.optInt("max") + " BPM",
            previous == null ? "" : signed(result.optInt("average") - previous.optInt("average")) + " \u00d8 BPM", isRecord(result, bests, "max"));
        metric(activity, page, "PLATN\u00dd TEP", MainActivity.duration(result.optLong("validMs")),
            previous == null ? "" : durationDelta(result.optLong("validMs") - previous.optLong("validMs")), isRecord(result, bests, "validMs"));
        page.addView(activity.text("TEPOV\u00c9 Z\u00d3NY", 15, 0xFFE6FF00));
        JSONArray zones = result.optJSONArray("zones"); JSONArray previousZones = previous == null ? null : previous.optJSONArray("zones");
        // Always draws six zone rows, and any zone absent from the array reads as 0 ms. Zone
        // differences appear only when the previous result has a zones array.
        for (int zone = 0; zone < 6; zone++) {
            long zoneMs = zones == null ? 0 : zones.optLong(zone), previousZoneMs = previousZones == null ? 0 : previousZones.optLong(zone);
            String zoneDelta = previousZones == null ? "" : " \u00b7 " + durationDelta(zoneMs - previousZoneMs);
            page.addView(activity.text(Training.ZONES[zone] + "  " + MainActivity.duration(zoneMs) + zoneDelta, 15, Training.COLORS[zone]));
        }
        page.addView(activity.text(previous == null ? "Toto je prv\u00fd ulo\u017een\u00fd tr\u00e9ning tohto klienta. Porovnanie sa zobraz\u00ed po \u010fal\u0161om tr\u00e9ningu."
            : "Porovnanie je vo\u010di tr\u00e9ningu z " + DATE.format(new Date(previous.optLong("_sessionDate"))) + ". Zelen\u00e9 plus znamen\u00e1 vy\u0161\u0161iu hodnotu.", 13, 0xFF8C9AA5));
        activity.showContent("Detail a porovnanie", page);
    }

    static void metric(MainActivity activity, LinearLayout parent, String label, String value, String delta, boolean record) {
        LinearLayout row = activity.column(); activity.padded(row, 14);
        // A record gets the accent border and label colour, any other metric the neutral border.
        row.setBackground(activity.panel(0xFF131B21, record ? 0xFFE6FF00 : 0xFF2B3943));
        row.addView(activity.text(label + (record ? " \u00b7 OSOBN\u00dd REKORD" : ""), 12, record ? 0xFFE6FF00 : 0xFF8C9AA5));
        TextView number = activity.text(value, 24, 0xFFF3F6F8); number.setTypeface(null, android.graphics.Typeface.BOLD); row.addView(number);
        // The colour follows the first character: plus is green, the minus sign U+2212 is red, and
        // the no-change text falls through to grey.
        if (!delta.isEmpty()) row.addView(activity.text(delta, 13, delta.startsWith("+") ? 0xFF20DB8D : (delta.startsWith("\u2212") ? 0xFFFF4563 : 0xFF8C9AA5)));
        // Full width and wrapped height, with a bottom margin that spaces the rows apart.
        LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(-1, -2); spacing.setMargins(0,0,0,activity.dp(9)); parent.addView(row, spacing);
    }

    static String delta(JSONObject current, JSONObject previous, String key, int decimals) {
        // A difference below 0.05 either way counts as no change. With decimals 0 the absolute
        // difference is rounded: kcal 130.4 now against 128 before gives 2.4, so the text starts
        // with +2.
        if (previous == null) return ""; double difference = current.optDouble(key) - previous.optDouble(key);
        if (Math.abs(difference) < 0.05) return "bez zmeny";
        return (difference > 0 ? "+" : "\u2212") + (decimals == 0 ? String.valueOf(Math.round(Math.abs(difference))) :
            String.format(Locale.getDefault(), "%." + decimals + "f", Math.abs(difference))) + " oproti predo\u0161l\u00e9mu";
    }
    /**
     * Zero maps to the same no-change text as delta, and negatives take the U+2212 sign so metric
     * colours them red.
     */
    static String signed(int value) { return value > 0 ? "+" + value : (value < 0 ? "\u2212" + Math.abs(value) : "bez zmeny"); }
    /**
     * Only an exact zero counts as no change here, unlike the 0.05 tolerance in delta.
     */
    static String durationDelta(long millis) { return millis == 0 ? "bez zmeny" : (millis > 0 ? "+" : "\u2212") + MainActivity.duration(Math.abs(millis)); }

    static boolean same(JSONObject left, JSONObject right) {
        // The rule depends only on left. When left has a cloudId, both cloudIds must be equal;
        // otherwise the local ids must be equal.
        String leftCloud = left.optString("cloudId"), id = left.optString("id");
        return !leftCloud.isEmpty() ? leftCloud.equals(right.optString("cloudId")) : id.equals(right.optString("id"));
    }
    static JSONObject previous(JSONArray sessions, JSONObject current, JSONObject result) {
        // best holds the date of the session that supplied found, and it starts below any real
        // date.
        long currentDate = current.optLong("date"), best = Long.MIN_VALUE; JSONObject found = null;
        for (int ses = 0; ses < sessions.length(); ses++) {
            JSONObject session = sessions.optJSONObject(ses);
            // Skips sessions that are not strictly earlier than the current one, which also
            // excludes the current session, and sessions no later than the best match so far.
            // Example: current date 300 and matching sessions dated 100, 250 and 200 leave the one
            // dated 250 as found.
            if (session == null || session.optLong("date") >= currentDate || session.optLong("date") <= best) continue;
            JSONArray results = session.optJSONArray("results"); if (results == null) continue;
            for (int order = 0; order < results.length(); order++) {
                JSONObject candidate = results.optJSONObject(order);
                if (candidate != null && same(result, candidate)) {
                    // The copy leaves the stored history object unchanged when _sessionDate is
                    // added. Only the first matching result within a session is used.
                    try { found = new JSONObject(candidate.toString()).put("_sessionDate", session.optLong("date")); best = session.optLong("date"); }
                    catch (JSONException ignored) { }
                    break;
                }
            }
        }
        return found;
    }
    static JSONObject records(JSONArray sessions, JSONObject current) {
        // Starting at -1 lets any non-negative stored value become the best. A participant with no
        // matching results keeps -1 for every key.
        JSONObject result = new JSONObject(); double points = -1, kcal = -1; int max = -1; long valid = -1;
        for (int ses = 0; ses < sessions.length(); ses++) { JSONArray results = sessions.optJSONObject(ses) == null ? null : sessions.optJSONObject(ses).optJSONArray("results");
            if (results == null) continue; for (int order = 0; order < results.length(); order++) { JSONObject candidate = results.optJSONObject(order);
                if (candidate == null || !same(current, candidate)) continue; points = Math.max(points, candidate.optDouble("points"));
                kcal = Math.max(kcal, candidate.optDouble("kcal")); max = Math.max(max, candidate.optInt("max")); valid = Math.max(valid, candidate.optLong("validMs")); } }
        try { result.put("points", points).put("kcal", kcal).put("max", max).put("validMs", valid); } catch (JSONException ignored) { }
        return result;
    }
    /**
     * The 0.05 tolerance means a tie with an earlier best also counts as a record, so 120 points
     * against a best of 120 is flagged. A missing record key defaults to -1.
     */
    static boolean isRecord(JSONObject current, JSONObject records, String key) { return Math.abs(current.optDouble(key) - records.optDouble(key, -1)) < 0.05; }

}
