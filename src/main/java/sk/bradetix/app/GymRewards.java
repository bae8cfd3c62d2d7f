/*
 * Loads a gym's level thresholds, goals, score rows and reward claims through chained REST calls,
 * and builds the member and owner screens from them. It also queues each finished training's
 * per-rider gym points in shared preferences and posts them one at a time. load runs four requests
 * in strict sequence and hands all results to a Loaded callback; the screens then use points,
 * claimed and limits to work out progress. enqueue writes to a per-user queue key and calls sync,
 * which walks a snapshot of the queue through sendNext and removes each entry once it is posted.
 * The syncing and syncGeneration fields are shared by sync, resetSync and sendNext to keep one
 * upload chain running and to stop an outdated one.
 */
package sk.bradetix.app;

import android.content.res.ColorStateList;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class GymRewards {
    /**
     * Compared by sendNext before each step and inside each response callback; once resetSync
     * raises it, an older chain stops at its next check.
     */
    int syncGeneration;
    /**
     * Set while a sendNext chain runs, so sync returns at once instead of starting a second chain.
     * It is cleared when the chain finishes, when the signed-in user changes, when a queue write
     * fails, or by resetSync.
     */
    boolean syncing;
    final MainActivity activity;
    final GymHub hub;

    /**
     * Receives the settings object, goal rows newest first, every score row and every claim row
     * for the gym.
     */
    interface Loaded { void ready(JSONObject settings, JSONArray goals, JSONArray scores, JSONArray claims); }

    GymRewards(MainActivity activity, GymHub hub) {
        this.activity = activity;
        this.hub = hub;
    }

    /**
     * Runs settings, goals, all score pages and all claim pages one after another. Any error shows a notice
     * and next is never called.
     */
    void load(String gymId, Loaded next) {
        // The goals request is only issued from inside this callback, and the paging loaders only
        // start from the goals callback, so the four loads never overlap.
        activity.accounts.api("/rest/v1/bradetix_gym_settings?gym_id=eq." + gymId + "&select=thresholds",
                "GET", null, (settingsResult, settingsError) -> {
                    if (settingsError != null) {
                        activity.notice("Gym", settingsError);
                        return;
                    }
                    JSONArray settingsRows = rows(settingsResult);
                    // A gym with no settings row gets a settings object built from the default
                    // thresholds, so limits() always has a thresholds array to read.
                    JSONObject settings = settingsRows.length() > 0
                            ? settingsRows.optJSONObject(0)
                            : GymHub.json("thresholds", array(Progression.THRESHOLDS));
                    activity.accounts.api("/rest/v1/bradetix_goals?gym_id=eq." + gymId + "&select=*&order=starts_at.desc",
                            "GET", null, (goalsResult, goalsError) -> {
                                if (goalsError != null) {
                                    activity.notice("Ciele", goalsError);
                                    return;
                                }
                                // Claims are fetched only after the last score page arrives;
                                // goalsResult and settings come from the enclosing callbacks.
                                loadScores(gymId, 0, new JSONArray(), scores ->
                                        loadClaims(gymId, 0, new JSONArray(), claims ->
                                                next.ready(settings, rows(goalsResult), scores, claims)));
                            });
                });
    }

    /**
     * Callback that receives every row collected across all pages.
     */
    interface Rows { void ready(JSONArray rows); }

    // Pages through all gym scores, 500 rows at a time.
    void loadScores(String gymId, int offset, JSONArray all, Rows next) {
        // The fixed three-column order gives offset paging a stable sequence across successive
        // requests.
        activity.accounts.api("/rest/v1/bradetix_gym_scores?gym_id=eq." + gymId
                        + "&select=user_id,points,started_at&order=started_at,session_id,user_id"
                        + "&limit=500&offset=" + offset,
                "GET", null, (response, error) -> {
                    // On error the rows gathered so far are dropped and next is never called.
                    if (error != null) { activity.notice("Body", error); return; }
                    JSONArray page = rows(response);
                    for (int i = 0; i < page.length(); i++) all.put(page.optJSONObject(i));
                    // A full page may mean more rows follow. With 1,200 rows, pages start at
                    // offsets 0, 500 and 1000, and the last page of 200 ends the loop. An exact
                    // multiple of 500 costs one extra request that returns an empty page.
                    if (page.length() == 500) loadScores(gymId, offset + 500, all, next);
                    else next.ready(all);
                });
    }

    // Pages through all reward claims, 1000 rows at a time, as loadScores does.
    void loadClaims(String gymId, int offset, JSONArray all, Rows next) {
        activity.accounts.api("/rest/v1/bradetix_reward_claims?gym_id=eq." + gymId
                        + "&select=goal_id,user_id&order=goal_id,user_id&limit=1000&offset=" + offset,
                "GET", null, (response, error) -> {
                    if (error != null) { activity.notice("Odmeny", error); return; }
                    JSONArray page = rows(response);
                    for (int i = 0; i < page.length(); i++) all.put(page.optJSONObject(i));
                    // Same stop rule as loadScores, with a page size of 1000 for claims.
                    if (page.length() == 1000) loadClaims(gymId, offset + 1000, all, next);
                    else next.ready(all);
                });
    }

    /**
     * Responses from accounts.api carry their array under "rows"; a missing array becomes an empty
     * one, so callers can loop without a null check.
     */
    static JSONArray rows(JSONObject response) {
        JSONArray rows = response.optJSONArray("rows");
        return rows == null ? new JSONArray() : rows;
    }
    static JSONArray array(int[] numbers) {
        JSONArray array = new JSONArray();
        for (int number : numbers) array.put(number);
        return array;
    }
    /**
     * Always returns exactly 20 values. A copy of the defaults is returned when the array is
     * missing, has the wrong length, or fails Progression.valid. Because it is a copy, callers can
     * change the result without touching the shared defaults.
     */
    static int[] limits(JSONObject settings) {
        JSONArray array = settings.optJSONArray("thresholds");
        int[] values = new int[20];
        if (array == null || array.length() != values.length) return Progression.THRESHOLDS.clone();
        // Entries that are not numbers become -1 before validation.
        for (int i = 0; i < values.length; i++) values[i] = array.optInt(i, -1);
        return Progression.valid(values) ? values : Progression.THRESHOLDS.clone();
    }
    /**
     * Sums the points of one user's score rows. A null goal counts every row for the user. A goal
     * counts only sessions whose start falls in the half-open window from starts_at up to but not
     * including ends_at. A row with a missing or unparseable timestamp is skipped by the catch.
     */
    static double points(JSONArray scores, String userId, JSONObject goal) {
        double total = 0;
        for (int i = 0; i < scores.length(); i++) {
            JSONObject row = scores.optJSONObject(i);
            if (row == null || !userId.equals(row.optString("user_id"))) continue;
            try {
                Instant started = OffsetDateTime.parse(row.getString("started_at")).toInstant();
                // A session starting exactly at starts_at counts. One starting exactly at ends_at
                // does not, because ends_at is the start of the day after the inclusive end date.
                if (goal == null || (!started.isBefore(OffsetDateTime.parse(goal.getString("starts_at")).toInstant())
                        && started.isBefore(OffsetDateTime.parse(goal.getString("ends_at")).toInstant()))) {
                    total += row.optDouble("points", 0);
                }
            } catch (Exception ignored) { }
        }
        return total;
    }
    /**
     * Linear scan over the claim rows; both the goal id and the user id must match the same row.
     */
    static boolean claimed(JSONArray claims, String goalId, String userId) {
        for (int i = 0; i < claims.length(); i++) {
            JSONObject claim = claims.optJSONObject(i);
            if (goalId.equals(claim.optString("goal_id")) && userId.equals(claim.optString("user_id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Small card for a member's own gym. The second button closes the dialog before it opens the
     * full goals screen.
     */
    void member(String gymId, String gymName) {
        LinearLayout card = activity.column();
        activity.padded(card, 16);
        activity.section(card, gymName, "TVOJ GYM");
        card.addView(activity.button("Sezóna, úroveň a rebríček", true,
                () -> activity.seasons.board(gymId, gymName, null)));
        card.addView(activity.button("Moje odmeny a ciele", false,
                () -> { activity.contentDialog.dismiss(); memberGoals(gymId, gymName); }));
        activity.showContent(gymName, card);
    }

    /**
     * The screen marker is set before loading so the load callback can tell whether the user has
     * moved to another screen.
     */
    void memberGoals(String gymId, String gymName) {
        activity.screen = "MEMBER_GYM";
        activity.orient();
        activity.base(gymName);
        activity.statusText.setText("KLIENT • BODY A ODMENY GYMU");
        LinearLayout root = activity.scrollContent(activity.widthDp());
        root.addView(activity.text("Načítavam tvoje body…", 18, 0xFF8C9AA5));
        String me = activity.accounts.userId();
        load(gymId, (settings, goals, scores, claims) -> {
            // Results that arrive after the activity is destroyed, or after another screen has
            // replaced this one, are dropped.
            if (activity.isDestroyed() || !activity.screen.equals("MEMBER_GYM")) return;
            root.removeAllViews();
            int[] limits = limits(settings);
            Progression.level(points(scores, me, null), limits);
            LinearLayout[] columns = activity.splitColumns(root, 1f, 1.4f);
            columns[0].addView(activity.button("Moja sezóna a úroveň", true,
                    () -> activity.seasons.board(gymId, gymName, null)));
            activity.section(columns[1], "TVOJE ODMENY", gymName);
            if (goals.length() == 0) {
                columns[1].addView(activity.text("Majiteľ zatiaľ nezverejnil cieľ.",
                        18, 0xFFF3F6F8));
            }
            // Each goal gets its own points total limited to its window, plus its own claim flag.
            for (int i = 0; i < goals.length(); i++) {
                JSONObject goal = goals.optJSONObject(i);
                goalCard(columns[1], goal, points(scores, me, goal),
                        claimed(claims, goal.optString("id"), me));
            }
        });
    }

    /**
     * One goal card showing the title, reward, points against the target, a progress bar, the date
     * range and the claim status.
     */
    void goalCard(LinearLayout root, JSONObject goal, double current, boolean claimed) {
        LinearLayout card = activity.column();
        activity.padded(card, 16);
        card.setBackground(activity.panel(0xFF12171C, 0xFF354336));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, activity.dp(10));
        root.addView(card, params);
        activity.section(card, goal.optString("title"), goal.optString("reward"));
        // A missing target defaults to 1 for both the label and the progress fraction.
        double target = goal.optDouble("target", 1);
        card.addView(activity.text(String.format(Locale.getDefault(),
                "%,.1f / %,.0f IMPULZOV", current, target), 23, 0xFFF3F6F8));
        progress(card, (float) (current / target));
        // ends_at is stored as the start of the day after the last included day, so one day is
        // subtracted to show the last day the owner entered. For example, an end stored as
        // midnight on the 1st is shown as the 31st.
        String dates = OffsetDateTime.parse(goal.optString("starts_at"))
                .atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
                + " až " + OffsetDateTime.parse(goal.optString("ends_at"))
                .atZoneSameInstant(ZoneId.systemDefault()).toLocalDate().minusDays(1);
        // The claimed state takes precedence over the reached state. The highlight colour follows
        // current >= target only, so a claimed goal that was reached is also highlighted.
        card.addView(activity.text(dates + " • " + (claimed ? "BONUS ODOVZDANÝ"
                        : current >= target ? "CIEĽ SPLNENÝ • bonus odovzdá majiteľ"
                        : "Zbieraj body na tréningoch"), 14,
                current >= target ? 0xFFE6FF00 : 0xFF8C9AA5));
    }

    /**
     * Horizontal bar with 1000 steps. The fraction is clamped to the range 0..1 first, so 0.4567
     * gives progress 457 and 1.3 gives a full bar.
     */
    void progress(LinearLayout parent, float fraction) {
        ProgressBar bar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        bar.setProgress(Math.round(1000 * Math.max(0, Math.min(1, fraction))));
        bar.setProgressTintList(ColorStateList.valueOf(0xFFE6FF00));
        parent.addView(bar, new LinearLayout.LayoutParams(-1, activity.dp(16)));
    }

    /**
     * Grid of all 20 levels in 10 rows of two, with index row*2+column. Odd levels have motion
     * enabled. Passing NaN as current shows a neutral label instead of a locked or unlocked state.
     */
    void levels(int[] limits, double current) {
        LinearLayout root = activity.column();
        activity.padded(root, 12);
        root.addView(activity.text("10 farieb × základ a lesk. Každý štvrťrok začínajú všetci od bielej a nuly. Farba PULZIHO označuje úroveň; farba boxu tepovú zónu.", 17, 0xFFF3F6F8));
        for (int row = 0; row < 10; row++) {
            LinearLayout line = activity.row();
            for (int column = 0; column < 2; column++) {
                int i = row * 2 + column;
                LinearLayout box = activity.column();
                box.setGravity(Gravity.CENTER);
                activity.padded(box, 10);
                PulziView pulzi = new PulziView(activity);
                pulzi.setLevel(i);
                pulzi.setMotionAllowed(i % 2 == 1);
                box.addView(pulzi, new LinearLayout.LayoutParams(
                        -1, activity.dp(activity.tablet() ? 185 : 130)));
                box.addView(activity.text((i + 1) + ". " + Progression.NAMES[i],
                        activity.tablet() ? 21 : 15, Progression.COLORS[i]));
                box.addView(activity.text(String.format(Locale.getDefault(), "%,d IMPULZOV",
                        limits[i]), 17, 0xFFF3F6F8));
                // Every comparison with NaN is false, so a NaN current also gets the grey colour.
                box.addView(activity.text(Double.isNaN(current) ? "BODOVÁ HRANICA"
                        : current >= limits[i] ? "ODOMKNUTÉ" : "ZAMKNUTÉ", 12,
                        current >= limits[i] ? 0xFFE6FF00 : 0xFF8C9AA5));
                line.addView(box, new LinearLayout.LayoutParams(0, -2, 1));
            }
            root.addView(line);
        }
        activity.showContent("PULZI • 20 úrovní", root);
    }

    /**
     * The form is built only after load completes. There is no check of the screen marker, so it
     * replaces whatever screen is showing at that moment.
     */
    void settings() {
        String gymId = hub.gymId;
        load(gymId, (settings, goals, scores, claims) -> {
            activity.screen = "GYM_SETTINGS";
            activity.orient();
            activity.base("NASTAVENIA GYMU");
            LinearLayout content = activity.scrollContent(activity.widthDp());
            activity.section(content, "20 ÚROVNÍ PULZIHO",
                    "Hranice platia iba pre tento gym. Osobné SOLO body sa nemenia.");
            LinearLayout[] columns = activity.splitColumns(content);
            EditText[] inputs = new EditText[20];
            int[] limits = limits(settings);
            for (int i = 0; i < inputs.length; i++) {
                // The first ten thresholds go in the left column and the rest in the right.
                int column = i < 10 ? 0 : 1;
                inputs[i] = activity.input(columns[column], (i + 1) + ". " + Progression.NAMES[i],
                        String.valueOf(limits[i]), InputType.TYPE_CLASS_NUMBER);
                // The first threshold cannot be edited, but its loaded value is still read and
                // validated on save.
                if (i == 0) inputs[i].setEnabled(false);
            }
            TextView status = activity.text(
                    "Hranice musia rásť. Zmena prepočíta úroveň členov podľa nových hraníc.",
                    15, 0xFF8C9AA5);
            content.addView(status);
            Button[] saveButton = new Button[1];
            // The empty action passed here is paired with the click listener attached on the next
            // line, which reads the inputs and saves.
            saveButton[0] = activity.button("Uložiť hranice gymu", true, () -> {});
            saveButton[0].setOnClickListener(view -> {
                int[] values = new int[20];
                try {
                    for (int i = 0; i < values.length; i++) {
                        // A blank or non-numeric field throws NumberFormatException, which ends up
                        // in the same message as a failed range or order check.
                        values[i] = Integer.parseInt(inputs[i].getText().toString().trim());
                    }
                    if (!Progression.valid(values)) throw new IllegalArgumentException();
                } catch (Exception invalid) {
                    status.setText("Zadaj 20 rastúcich celých hodnôt od 0 do 10 000 000.");
                    return;
                }
                // The button stays disabled while the request is pending and is re-enabled in the
                // callback, whether the request succeeds or fails.
                saveButton[0].setEnabled(false);
                // The on_conflict parameter names gym_id as the conflict target, so the save is
                // aimed at the gym's single settings row.
                activity.accounts.api("/rest/v1/bradetix_gym_settings?on_conflict=gym_id", "POST",
                        GymHub.json("gym_id", gymId, "thresholds", array(values)), (result, error) -> {
                            saveButton[0].setEnabled(true);
                            status.setText(error == null
                                    ? "Hranice gymu sú uložené." : error);
                        });
            });
            content.addView(saveButton[0]);
        });
    }

    /**
     * The header buttons appear immediately. Goal links are appended when load finishes, but only
     * if this screen is still showing.
     */
    void ownerGoals() {
        String gymId = hub.gymId;
        activity.screen = "GYM_GOALS";
        activity.orient();
        activity.base("CIELE A ODMENY");
        LinearLayout root = activity.scrollContent(activity.widthDp());
        activity.section(root, "MOTIVÁCIA PRE TVOJ GYM",
                "Nastav cieľ a odmenu. Odovzdanie bonusu potvrdzuješ ty.");
        root.addView(activity.button("+ Nový cieľ a bonus", true, this::createGoal));
        root.addView(activity.button("Odoslať čakajúce výsledky", false, () -> sync(true)));
        load(gymId, (settings, goals, scores, claims) -> {
            if (!activity.screen.equals("GYM_GOALS")) return;
            for (int i = 0; i < goals.length(); i++) {
                JSONObject goal = goals.optJSONObject(i);
                activity.homeLink(root, goal.optString("title"),
                        goal.optString("reward") + " • " + goal.optInt("target") + " IMPULZOV",
                        () -> goalMembers(goal, scores, claims));
            }
            if (goals.length() == 0) root.addView(activity.text("Prvý cieľ môže byť napríklad 2 000 IMPULZOV za mesiac a bonusový vstup.", 18, 0xFFF3F6F8));
        });
    }

    /**
     * Form defaults are a target of 2000, a start of today and an end on the last day of the
     * current month.
     */
    void createGoal() {
        activity.screen = "GOAL_FORM";
        activity.orient();
        activity.base("NOVÝ CIEĽ");
        LinearLayout root = activity.scrollContent(activity.widthDp());
        LinearLayout[] columns = activity.splitColumns(root);
        EditText title = activity.input(columns[0], "Názov cieľa", "", InputType.TYPE_CLASS_TEXT);
        EditText reward = activity.input(columns[0], "Bonus po splnení", "", InputType.TYPE_CLASS_TEXT);
        EditText target = activity.input(columns[0], "Cieľ • IMPULZY", "2000", InputType.TYPE_CLASS_NUMBER);
        LocalDate today = LocalDate.now();
        EditText starts = activity.input(columns[1], "Od • RRRR-MM-DD", today.toString(), InputType.TYPE_CLASS_DATETIME);
        EditText ends = activity.input(columns[1], "Do vrátane • RRRR-MM-DD", today.withDayOfMonth(today.lengthOfMonth()).toString(), InputType.TYPE_CLASS_DATETIME);
        TextView status = activity.text("Zverejnený cieľ sa nemení, aby klientom zostali dohodnuté podmienky. Ďalší bonus vytvoríš ako nový cieľ.", 16, 0xFF8C9AA5);
        root.addView(status);
        Button save = activity.button("Zverejniť cieľ členom", true, () -> {});
        root.addView(save);
        String gymId = hub.gymId;
        save.setOnClickListener(view -> {
            JSONObject request;
            try {
                String label = title.getText().toString().trim();
                String prize = reward.getText().toString().trim();
                // A target or date that fails to parse throws, and the catch shows the validation
                // message.
                int impulses = Integer.parseInt(target.getText().toString());
                LocalDate from = LocalDate.parse(starts.getText().toString());
                LocalDate until = LocalDate.parse(ends.getText().toString());
                // The rules are: title 1–100 characters, reward 1–200 characters, target
                // 1–10,000,000, and an end date no earlier than the start and no more than two
                // years after it.
                if (label.isEmpty() || label.length() > 100 || prize.isEmpty()
                        || prize.length() > 200 || impulses < 1 || impulses > 10_000_000
                        || until.isBefore(from)
                        || until.isAfter(from.plusYears(2))) {
                    throw new IllegalArgumentException();
                }
                // The end date is inclusive, so the goal closes at the start of the following day.
                request = GymHub.json(
                        "gym_id", gymId, "title", label, "reward", prize, "target", impulses,
                        "starts_at", from.atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime().toString(),
                        "ends_at", until.plusDays(1).atStartOfDay(ZoneId.systemDefault())
                                .toOffsetDateTime().toString());
            } catch (Exception invalid) {
                status.setText("Vyplň názov, bonus, kladný počet bodov a platné dátumy (najviac 2 roky).");
                return;
            }
            // Save is disabled during the request; on success ownerGoals rebuilds the list, which
            // reloads the goals.
            save.setEnabled(false);
            activity.accounts.api("/rest/v1/bradetix_goals", "POST", request, (result, error) -> {
                save.setEnabled(true);
                if (error != null) status.setText(error); else ownerGoals();
            });
        });
    }

    /**
     * Lists the gym's approved members with their points inside the goal's window. The confirm
     * button appears only for a member who has reached the target and has no claim yet. A
     * successful claim closes the content dialog and rebuilds the owner goals screen.
     */
    void goalMembers(JSONObject goal, JSONArray scores, JSONArray claims) {
        // The gym is taken from the goal row, not from hub.gymId.
        String gymId = goal.optString("gym_id");
        activity.accounts.api("/rest/v1/bradetix_memberships?gym_id=eq." + gymId
                        + "&status=eq.approved&select=user_id,display_name", "GET", null, (result, error) -> {
                    if (error != null) { activity.notice("Členovia", error); return; }
                    LinearLayout root = activity.column();
                    activity.padded(root, 16);
                    JSONArray members = rows(result);
                    for (int i = 0; i < members.length(); i++) {
                        JSONObject member = members.optJSONObject(i);
                        String memberId = member.optString("user_id");
                        double current = points(scores, memberId, goal);
                        boolean claimed = claimed(claims, goal.optString("id"), memberId);
                        activity.section(root, member.optString("display_name"),
                                String.format(Locale.getDefault(), "%,.1f / %d IMPULZOV",
                                        current, goal.optInt("target")));
                        progress(root, (float) (current / goal.optDouble("target", 1)));
                        if (claimed) {
                            root.addView(activity.text("Bonus odovzdaný", 16, 0xFFE6FF00));
                        } else if (current >= goal.optDouble("target")) {
                            root.addView(activity.button("Potvrdiť odovzdanie bonusu", true,
                                    () -> new StudioDialog(activity)
                                            .setTitle(member.optString("display_name"))
                                            .setMessage("Potvrdiť, že si odovzdal: "
                                                    + goal.optString("reward") + "?")
                                            .setPositiveButton("Bonus odovzdaný", (dialog, ignored) ->
                                                    activity.accounts.api("/rest/v1/rpc/bradetix_claim_reward",
                                                            "POST", GymHub.json("goal", goal.optString("id"),
                                                                    "member", memberId), (claimResult, claimError) -> {
                                                                if (claimError != null) {
                                                                    activity.notice("Bonus",
                                                                            claimError);
                                                                } else {
                                                                    // Close the member list before the owner screen is
                                                                    // rebuilt, so the reloaded claims are shown.
                                                                    if (activity.contentDialog != null) {
                                                                        activity.contentDialog.dismiss();
                                                                    }
                                                                    ownerGoals();
                                                                }
                                                            }))
                                            .setNegativeButton("Späť", null)
                                            .show()));
                        }
                    }
                    activity.showContent(goal.optString("title"), root);
                });
    }

    // Pending gym scores are queued per signed-in user.
    String queueKey() { return "gym_score_queue_" + activity.accounts.userId(); }

    /**
     * Only trainings that are neither demo nor SOLO are queued, and only while the owner's gym is
     * selected. Each rider needs a cloud id and membership of that same gym. Points are rounded to
     * one decimal: 12.345 becomes 123.45, then 123, then 12.3. Seconds use integer division, so
     * 95,999 ms becomes 95.
     */
    void enqueue(Training training) {
        if (training.demo || training.mode.equals("SOLO") || !hub.ownerSelected
                || hub.gymId.isEmpty()) return;
        try {
            JSONArray queue = new JSONArray(activity.store.prefs.getString(queueKey(), "[]"));
            for (Training.Stats stats : training.riders) {
                if (stats.rider.cloudId.isEmpty() || !hub.gymId.equals(stats.rider.gymId)) continue;
                JSONObject item = GymHub.json(
                        "s_gym", hub.gymId,
                        "s_user", stats.rider.cloudId,
                        "s_session", training.sessionId,
                        "s_points", Math.round(stats.points * 10) / 10.0,
                        "s_started", Instant.ofEpochMilli(training.startedWall).toString(),
                        "s_seconds", training.activeMs / 1000);
                // An entry with the same gym, user and session is already queued, so the new one
                // is skipped and the same training enqueued twice does not double the points.
                boolean exists = false;
                for (int i = 0; i < queue.length(); i++) {
                    JSONObject old = queue.getJSONObject(i);
                    if (old.optString("s_gym").equals(hub.gymId)
                            && old.optString("s_user").equals(stats.rider.cloudId)
                            && old.optString("s_session").equals(training.sessionId)) exists = true;
                }
                if (!exists) queue.put(item);
            }
            // commit is used because it writes synchronously and reports success, so a failed
            // write is caught before sync reads the queue back.
            if (!activity.store.prefs.edit()
                    .putString(queueKey(), queue.toString()).commit()) {
                activity.notice("Gymové body", "Výsledky sú v histórii, ale front odoslania sa nepodarilo uložiť.");
                return;
            }
            // A quiet sync, so a successful enqueue shows no notice unless a failure occurs.
            sync(false);
        } catch (Exception ignored) {
            // Catches a stored queue that is not valid JSON or any failure while building the
            // items; no queue write has been attempted at that point.
            activity.notice("Gymové body", "Výsledky sú uložené lokálne. Odoslanie sa nepodarilo pripraviť.");
        }
    }

    void sync(boolean showResult) {
        // With no signed-in user there is no queue to send.
        if (syncing || activity.accounts.userId().isEmpty()) return;
        String key = queueKey();
        try {
            JSONArray queue = new JSONArray(activity.store.prefs.getString(key, "[]"));
            if (queue.length() == 0) {
                if (showResult) activity.notice("Gymové body", "Všetky pripravené výsledky sú odoslané.");
                return;
            }
            syncing = true;
            // Starts at position 0 with no failures, passing a snapshot of the queue and the
            // current generation.
            sendNext(queue, 0, key, showResult, 0, syncGeneration);
        } catch (Exception broken) {
            // Reached when the stored queue cannot be parsed, before any chain has started.
            syncing = false;
            if (showResult) activity.notice("Gymové body", "Front výsledkov sa nedá prečítať.");
        }
    }

    // Invalidates any sync still in flight.
    void resetSync() {
        // Any sendNext chain still running sees a different generation and stops without making
        // further calls.
        syncGeneration++;
        syncing = false;
    }

    /**
     * Posts the snapshot entries one by one. Failed entries are counted but left stored for a
     * later sync. Each success removes matching entries from a fresh read of preferences, not from
     * the snapshot, so entries added by enqueue during the chain survive.
     */
    void sendNext(JSONArray queue, int position, String key, boolean showResult, int failed, int generation) {
        if (generation != syncGeneration) return;
        // A different signed-in user gives a different key, so a chain started for another account
        // stops here.
        if (!key.equals(queueKey())) { syncing = false; return; }
        if (position >= queue.length()) {
            syncing = false;
            if (showResult) activity.notice("Gymové body", failed == 0
                    ? "Výsledky sú odoslané."
                    : failed + " výsledkov čaká na odoslanie. Skontroluj internet a schválené členstvo klientov.");
            return;
        }
        JSONObject item = queue.optJSONObject(position);
        activity.accounts.api("/rest/v1/rpc/bradetix_post_gym_score", "POST", item, (result, error) -> {
            if (generation != syncGeneration) return;
            if (!key.equals(queueKey())) { syncing = false; return; }
            // The failure count is only shown in the final notice when showResult is set.
            int updatedFailures = error == null ? failed : failed + 1;
            if (error == null) {
                try {
                    // The queue is re-read because enqueue may have appended entries since the
                    // snapshot was taken.
                    JSONArray fresh = new JSONArray(activity.store.prefs.getString(key, "[]"));
                    JSONArray remaining = new JSONArray();
                    for (int i = 0; i < fresh.length(); i++) {
                        JSONObject old = fresh.getJSONObject(i);
                        if (!old.optString("s_gym").equals(item.optString("s_gym"))
                                || !old.optString("s_user").equals(item.optString("s_user"))
                                || !old.optString("s_session").equals(item.optString("s_session"))) {
                            remaining.put(old);
                        }
                    }
                    // If the shortened queue cannot be saved, the chain stops and the posted entry
                    // stays stored, so it is posted again on the next sync.
                    if (!activity.store.prefs.edit().putString(key, remaining.toString()).commit()) {
                        syncing = false;
                        return;
                    }
                } catch (Exception ignored) {
                    syncing = false;
                    return;
                }
            }
            // The position advances whether the post succeeded or failed, so one failing entry
            // does not block the ones after it.
            sendNext(queue, position + 1, key, showResult, updatedFailures, generation);
        });
    }
}
