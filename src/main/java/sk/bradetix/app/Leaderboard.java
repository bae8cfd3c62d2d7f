/*
 * Builds and shows the local rankings from the stored training history. entries() sums the
 * accepted points of each participant id, either for one quarter-long season or for all seasons
 * when the season is null. It then sorts the rows, gives tied rows a shared rank and attaches each
 * row's balance from SeasonProgress. show() turns those rows into a podium and a full list, and
 * its buttons call show(), archive() or levels() again, so moving between views always rebuilds
 * the screen from history. archive() gathers the season start dates and reopens show() for the one
 * picked.
 */
package sk.bradetix.app;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class Leaderboard {
    static List<Entry> entries(org.json.JSONArray history, java.time.LocalDate season) throws org.json.JSONException {
        java.util.Map<String, Entry> rows = new java.util.HashMap<String, Entry>();
        java.util.Map<String, Double> lifetimeMap = new java.util.HashMap<String, Double>();
        for (int s = 0; s < history.length(); s++) {
            org.json.JSONObject session = history.getJSONObject(s);
            // Only sessions whose scoring Training.seasonalScoring accepts are counted, and demo
            // sessions are left out.
            if (!Training.seasonalScoring(session.optString("scoring")) || session.optBoolean("demo")) continue;
            long sessionDate = session.optLong("date");
            // A missing or non-positive date is skipped, and so is one more than a minute ahead of
            // the device clock.
            if (sessionDate <= 0 || sessionDate > System.currentTimeMillis() + 60_000) continue;
            org.json.JSONArray results = session.optJSONArray("results");
            if (results == null) continue;
            for (int i = 0; i < results.length(); i++) {
                org.json.JSONObject result = results.getJSONObject(i);
                String id = result.optString("id");
                // The stored credit wins over raw points, and 0 is used when both are missing.
                // Non-finite or negative values are dropped so they can't lower or corrupt a sum.
                double accepted = result.optDouble("credit", result.optDouble("points", 0));
                if (id.isEmpty() || !Double.isFinite(accepted) || accepted < 0) continue;
                lifetimeMap.put(id, lifetimeMap.getOrDefault(id, 0.0) + accepted);
                // When a season is given, only sessions inside it count, judged in
                // SeasonProgress.ZONE. A null season keeps every session.
                if (season != null && !Progression.contains(sessionDate, season, SeasonProgress.ZONE)) continue;
                Entry e = rows.get(id);
                if (e == null) { e = new Entry(id, result.optString("name", "Účastník")); rows.put(id, e); }
                // A later result that carries a name replaces the earlier one, so the name comes
                // from the last matching result in history order.
                e.name = result.optString("name", e.name);
                e.points += accepted;
            }
        }
        List<Entry> list = new ArrayList<Entry>(rows.values());
        // Rows are sorted by points rounded to one decimal, highest first. Name and then id break
        // ties, so equal scores keep a stable order.
        list.sort(Comparator.comparingDouble((Entry e) -> Math.round(e.points * 10.0) / 10.0)
                .reversed()
                .thenComparing(e -> e.name)
                .thenComparing(e -> e.id));
        // Ranks are shared by equal scores: rows with the same points in tenths get the same rank,
        // and the next row takes its list position. For 12.34, 12.31 and 9.0 the rounded values
        // are 123, 123 and 90, which give ranks 1, 1 and 3.
        long lastPoints = Long.MIN_VALUE;
        int lastRank = 0;
        for (int i = 0; i < list.size(); i++) {
            Entry row = list.get(i);
            long rounded = Math.round(row.points * 10.0);
            if (rounded != lastPoints) lastRank = i + 1;
            row.rank = lastRank;
            java.time.LocalDate currentSeason = Progression.quarterStart(SeasonProgress.today());
            // Each row gets a balance from SeasonProgress.local. With no season, the current
            // season is used up to today. For a past season, the balance runs to the season's last
            // day, which is three months after its start minus one day. The current season still
            // stops at today.
            row.lifetime = (season == null
                    ? SeasonProgress.local(history, row.id, currentSeason, SeasonProgress.today())
                    : SeasonProgress.local(history, row.id, season, season.equals(currentSeason) ?
                            SeasonProgress.today() : season.plusMonths(3).minusDays(1))).balance;
            lastPoints = rounded;
        }
        return list;
    }

    /**
     * Returns an id's total over all seasons, or 0 when history can't be parsed or read.
     */
    static double lifetime(MainActivity a, String id) {
        try {
            for (Entry entry : entries(a.visibleHistory(), null))
                if (entry.id.equals(id)) return entry.points;
        } catch (org.json.JSONException | IllegalStateException ignored) {}
        return 0;
    }

    /**
     * Rebuilds the whole progress screen for one season, or for all seasons when the season is
     * null, and hands it to showContent.
     */
    static void show(MainActivity activity, java.time.LocalDate season) {
        LinearLayout view = activity.column();
        activity.padded(view, 16);
        TextView title = activity.text(season == null ? "CELKOVÝ REBRÍČEK" : Progression.seasonName(season), activity.tablet() ? 30 : 23, 0xFFF3F6F8);
        title.setTypeface(null, Typeface.BOLD);
        view.addView(title);
        view.addView(activity.text((season == null ? "Všetky uložené sezóny" :
                season.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")) + " — " +
                season.plusMonths(3).minusDays(1).format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")))
                + "  •  IMPULZY", 14, 0xFFE6FF00));

        HorizontalScrollView seasonRail = new HorizontalScrollView(activity);
        seasonRail.setHorizontalScrollBarEnabled(false);
        LinearLayout seasonRow = activity.row();
        seasonRail.addView(seasonRow);
        view.addView(seasonRail);
        java.time.LocalDate current = Progression.quarterStart(SeasonProgress.today());
        // Only the button that matches the view shown is drawn as selected. "Táto sezóna" is
        // selected when the season equals the start of the current quarter.
        seasonRow.addView(activity.button("Táto sezóna", current.equals(season), () -> show(activity, current)));
        seasonRow.addView(activity.button("Archív sezón", false, () -> archive(activity)));
        seasonRow.addView(activity.button("Celkové", season == null, () -> show(activity, null)));
        seasonRow.addView(activity.button("Úrovne PULZIHO", false, () -> levels(activity)));

        List<Entry> rows;
        // If building the rows fails, a notice with the error message is shown and the screen is
        // not replaced.
        try { rows = entries(activity.visibleHistory(), season); } catch (Exception e) { activity.notice("História", e.getMessage()); return; }
        if (rows.isEmpty()) {
            LinearLayout empty = activity.column();
            empty.setGravity(Gravity.CENTER);
            empty.addView(new PulziView(activity), new LinearLayout.LayoutParams(activity.dp(150), activity.dp(200)));
            empty.addView(activity.text("Tvoja sezóna sa začína prvým tréningom.", 20, 0xFFF3F6F8));
            view.addView(empty);
        } else {
            LinearLayout podium = activity.row();
            podium.setGravity(Gravity.BOTTOM);
            view.addView(podium, new LinearLayout.LayoutParams(-1, -2));
            // Podium order: second, first, third.
            int[] order = {1, 0, 2};
            for (int pos : order) {
                LinearLayout step = activity.column();
                step.setGravity(Gravity.CENTER);
                activity.padded(step, activity.tablet() ? 14 : 5);
                // Gold-yellow marks first place, blue marks second and orange marks third.
                int accent = pos == 0 ? 0xFFE6FF00 : (pos == 1 ? 0xFFB9D4E8 : 0xFFFFAD77);
                GradientDrawable frame = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        new int[]{0xFF263541, 0xFF12171C});
                frame.setCornerRadius(activity.dp(18));
                frame.setStroke(activity.dp(1), accent);
                step.setBackground(frame);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                params.setMargins(activity.dp(4), activity.dp(16), activity.dp(4), activity.dp(12));
                podium.addView(step, params);
                // With fewer than three rows, the empty places still get a framed placeholder, so
                // the podium keeps its three columns.
                if (pos >= rows.size()) {
                    step.addView(activity.text("ČAKÁ NA TEBA", activity.tablet() ? 14 : 10, 0xFF8C9AA5));
                    step.setMinimumHeight(activity.dp(110));
                    continue;
                }
                Entry row = rows.get(pos);
                PulziView pulzi = new PulziView(activity);
                // The mascot is drawn from the row's balance in the chosen season, not from the
                // points summed above.
                pulzi.setPoints(row.lifetime);
                // The first-place mascot is larger, and tablets use bigger sizes throughout.
                int pulziSize = activity.dp(activity.tablet() ? (pos == 0 ? 190 : 150) : (pos == 0 ? 120 : 95));
                step.addView(pulzi, new LinearLayout.LayoutParams(-1, pulziSize));
                TextView place = activity.text(row.rank + ". MIESTO", activity.tablet() ? 24 : 16, accent);
                place.setTypeface(null, Typeface.BOLD);
                step.addView(place);
                TextView name = activity.text(row.name, activity.tablet() ? 22 : 16, 0xFFF3F6F8);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                step.addView(name);
                step.addView(activity.text(String.format(Locale.getDefault(), "%,.1f", row.points), activity.tablet() ? 26 : 19, 0xFFF3F6F8));
                step.addView(activity.text("IMPULZOV", 12, 0xFF8C9AA5));
            }

            // Every row is listed again below the podium, including the top three.
            for (Entry row : rows) {
                LinearLayout line = activity.row();
                activity.padded(line, 10);
                line.setBackground(activity.panel(0xFF12171C, 0xFF2C3B45));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, activity.dp(activity.tablet() ? 86 : 76));
                params.setMargins(0, 0, 0, activity.dp(8));
                view.addView(line, params);
                TextView rank = activity.text(row.rank + ".", 22, 0xFFE6FF00);
                line.addView(rank, new LinearLayout.LayoutParams(activity.dp(48), -2));
                PulziView mini = new PulziView(activity);
                mini.setPoints(row.lifetime);
                mini.setMotionAllowed(false);
                line.addView(mini, new LinearLayout.LayoutParams(activity.dp(48), -1));
                LinearLayout who = activity.column();
                TextView name = activity.text(row.name, 18, 0xFFF3F6F8);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                who.addView(name);
                // The level found from the balance indexes both Progression.NAMES and
                // Progression.COLORS. It is shown counting from 1.
                int level = Progression.level(row.lifetime);
                who.addView(activity.text(Progression.NAMES[level] + " • úroveň " + (level + 1), 12, Progression.COLORS[level]));
                line.addView(who, new LinearLayout.LayoutParams(0, -2, 1));
                line.addView(activity.text(String.format(Locale.getDefault(), "%,.1f ϟ", row.points), activity.tablet() ? 24 : 17, 0xFFF3F6F8));
            }
        }
        view.addView(activity.text("Výsledky z tohto zariadenia. Nová sezóna začína od nuly aj s bielym PULZIHOM. Gymový archív a spoločný rebríček nájdeš v Môj gym → Sezóna a archív. Staré body v1 zostávajú v exporte.", 13, 0xFF8C9AA5));
        view.addView(activity.button("História tréningov", false, () -> activity.legacyHistory("Všetko")));
        view.addView(activity.button("Exportovať tréningy CSV", false, activity::exportCsv));
        activity.showContent("Progres a sezóny", view);
    }

    /**
     * Offers a list of seasons that have history and reopens the screen for the season picked.
     */
    static void archive(MainActivity activity) {
        // Sorting the set in reverse puts the newest season first and merges duplicate quarters.
        java.util.TreeSet<java.time.LocalDate> seasons = new java.util.TreeSet<java.time.LocalDate>(
                Comparator.reverseOrder());
        java.time.LocalDate current = Progression.quarterStart(SeasonProgress.today());
        // The current and previous quarters are always offered, even when they hold no sessions.
        seasons.add(current);
        seasons.add(current.minusMonths(3));
        try {
            org.json.JSONArray history = activity.visibleHistory();
            for (int s = 0; s < history.length(); s++) {
                long when = history.getJSONObject(s).optLong("date");
                // Future timestamps are skipped here without the one-minute allowance used in
                // entries().
                if (when > 0 && when <= System.currentTimeMillis()) seasons.add(Progression.quarterStart(
                        Instant.ofEpochMilli(when).atZone(SeasonProgress.ZONE).toLocalDate()));
            }
        } catch (Exception ignored) {}
        // The list is fixed before the dialog opens, so the index of the item picked maps to the
        // same season as its label.
        List<java.time.LocalDate> visibleSeasons = new ArrayList<java.time.LocalDate>(seasons);
        String[] labels = new String[visibleSeasons.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = Progression.seasonName(visibleSeasons.get(i));
        new StudioDialog(activity).setTitle("Archív sezón")
                .setItems(labels, (dialog, which) -> show(activity, visibleSeasons.get(which))).show();
    }

    static void levels(MainActivity a) { a.gym.rewards.levels(Progression.THRESHOLDS, a.homeMascotPoints()); }
    /**
     * One leaderboard row. points is the sum of accepted points in the chosen scope, lifetime is
     * the SeasonProgress balance, and rank may be shared with tied rows.
     */
    static final class Entry {
        String id, name;
        double points, lifetime;
        int rank;
        Entry(String id, String name) { this.id = id; this.name = name; }
    }
}
