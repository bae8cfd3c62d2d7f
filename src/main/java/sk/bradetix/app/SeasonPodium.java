/*
 * Builds a podium of up to three cards from the first three entries of a season leaderboard, adds
 * it to the given container, and then adds a section showing the signed-in user's own rank and
 * points if that user appears anywhere on the board.
 */
package sk.bradetix.app;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class SeasonPodium {
    static void add(MainActivity activity, LinearLayout box, JSONArray board) {
        if (board.length() == 0) return;
        LinearLayout row = activity.row(); row.setGravity(Gravity.BOTTOM);
        // Entries are laid out in the order second, first, third, so the leader sits in the
        // middle; indexes past the end of a short board are skipped.
        int[] order = {1, 0, 2};
        for (int o : order) {
            if (o >= board.length()) continue;
            JSONObject s = board.optJSONObject(o); LinearLayout card = activity.column(); card.setGravity(Gravity.CENTER); activity.padded(card, activity.tablet() ? 12 : 6);
            // Only index 0 gets the accent color as the panel's second color; the other cards
            // share a grey one.
            card.setBackground(activity.panel(0xff12171c, o == 0 ? 0xffe6ff00 : 0xff8c9aa5));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1); cp.setMargins(activity.dp(3), activity.dp(12), activity.dp(3), activity.dp(18)); row.addView(card, cp);
            // The level is clamped to 0..19, so a missing level gives 0 and 25 gives 19.
            PulziView ava = new PulziView(activity); ava.setResting(s.optBoolean("resting"), Math.max(0, Math.min(19, s.optInt("level")))); card.addView(ava, new LinearLayout.LayoutParams(-1, activity.dp(o == 0 ? 200 : 145)));
            TextView name = activity.text(s.optString("name"), activity.tablet() ? 22 : 16, 0xfff3f6f8); name.setGravity(Gravity.CENTER); name.setMaxLines(2); card.addView(name);
            // Without a "rank" field the card falls back to its index plus one, so index 1 shows
            // "2. MIESTO".
            card.addView(activity.text(s.optInt("rank", o + 1) + ". MIESTO", activity.tablet() ? 25 : 18, 0xffe6ff00));
            card.addView(activity.text(WorkoutResults.number(s.optDouble("points")) + " ϟ", activity.tablet() ? 23 : 16, 0xfff3f6f8));
        }
        box.addView(row, new LinearLayout.LayoutParams(-1, -2));
        // Scans the whole board, not just the podium, and stops at the first entry whose user_id
        // matches.
        for (int i = 0; i < board.length(); i++) { JSONObject s = board.optJSONObject(i); if (!activity.accounts.userId().equals(s.optString("user_id"))) continue; activity.section(box, "TVOJE MIESTO: " + s.optInt("rank", i + 1) + ".", WorkoutResults.number(s.optDouble("points")) + " IMPULZOV v tejto sezóne"); break; }
    }
}
