/*
 * Keeps a per-account queue of workout result payloads in shared preferences, uploads them one at
 * a time through server RPC calls, and marks accepted riders as confirmed in the stored session
 * history. enqueue adds a finished workout to the queue, and recoverQueue rebuilds entries for
 * history sessions that still have unconfirmed results. sync starts send, which chains submit,
 * save-reports and reconcile, then removes the entry from the queue. The syncing flag and
 * syncingUser allow one upload chain per account, and each callback checks the signed-in user so a
 * chain stops after an account switch. The class also builds the season board, archive and pause
 * dialogs, and reads and writes the duration, target and bonus defaults for solo and gym modes.
 */
package sk.bradetix.app;

import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Season board, queued workout sync, and training defaults.
 */
final class SeasonHub {
    /**
     * Owning activity, used for accounts, stored preferences and history, training state, gym
     * state and every UI helper used here.
     */
    final MainActivity activity;
    /**
     * syncing is true while a send chain runs, and syncingUser records which account started it,
     * so a chain for one account does not block another. It is cleared on completion, on an
     * account switch, or when preparing the queue throws.
     */
    boolean syncing; String syncingUser = "";

    SeasonHub(MainActivity activity) { this.activity = activity; }

    /**
     * The queue key is scoped to the signed-in account, for example user "u1" gives
     * "season_queue_u1", so switching accounts switches queues. Callers that write the queue first
     * return when the user id is empty.
     */
    String key() { return "season_queue_" + activity.accounts.userId(); }

    /**
     * Only real workouts recorded by the signed-in account are queued. Demo workouts, signed-out
     * state and workouts whose actor is another account return without any notice.
     */
    void enqueue(Training workout) {
        if (workout.demo || activity.accounts.userId().isEmpty()
                || !workout.actorId.equals(activity.accounts.userId())) return;
        try {
            JSONArray reports = new JSONArray();
            for (Training.Stats stats : workout.riders) {
                // A gym workout reports every rider. A workout without a gym reports only the
                // rider whose cloudId is the signed-in account.
                if (!workout.gymId.isEmpty() || activity.accounts.userId().equals(stats.rider.cloudId)) {
                    // Points are floored to three decimals, and the small .00001 added after
                    // scaling absorbs binary error: 12.3449999999 becomes 12344.99999 + .00001,
                    // which floors to 12345, giving 12.345. valid_seconds rounds milliseconds up,
                    // so 1001 ms gives 2 and 0 ms gives 0. kcal is rounded to the nearest
                    // thousandth.
                    reports.put(GymHub.json("id", stats.rider.id, "user_id", stats.rider.cloudId,
                            "name", stats.rider.name, "sex", stats.metrics().female ? "female" : "male",
                            "points", Math.floor(stats.points * 1000 + .00001) / 1000,
                            "valid_seconds", (stats.validMs + 999) / 1000,
                            "valid_ms", stats.validMs,
                            "kcal", Math.round(stats.calories * 1000) / 1000.0,
                            "report", GymHub.json("average", stats.average(),
                                    "maximum", stats.maximum, "hrmaxUsed", stats.maxHr(),
                                    "ageUsed", stats.age(),
                                    "hrmaxMode", stats.metrics().automaticMaxHr ? "auto" : "manual",
                                    "zones", new JSONArray(stats.zones))));
                }
            }
            // If no rider is eligible, nothing is stored and no upload starts.
            if (reports.length() == 0) return;
            JSONObject payload = GymHub.json("mode", workout.mode, "scoring", workout.scoring,
                    "gym_id", workout.gymId, "session_id", workout.sessionId,
                    "started_at", Instant.ofEpochMilli(workout.startedWall).toString(),
                    "seconds", (workout.activeMs + 999) / 1000,
                    "target", workout.targetPoints, "bonus", workout.bonusPoints,
                    "riders", reports);
            // The queue is a JSON array stored as a string, and a missing key parses as an empty
            // array.
            JSONArray queue = new JSONArray(activity.store.prefs.getString(key(), "[]"));
            // A session id that is already queued is not added again. The existing entry just
            // triggers a sync.
            for (int i = 0; i < queue.length(); i++)
                if (workout.sessionId.equals(queue.getJSONObject(i).optString("session_id"))) {
                    sync(false); return;
                }
            queue.put(payload);
            // commit writes synchronously and reports success, so sync starts only after the queue
            // is persisted. On failure the user is told the workout stays in history.
            if (activity.store.prefs.edit().putString(key(), queue.toString()).commit()) sync(false);
            else activity.notice("Sezónne body", "Tréning je v histórii, ale odoslanie sa nepodarilo pripraviť.");
        } catch (Exception e) {
            // Any failure while building the payload is caught here and shown as a notice. History
            // is left as it was and nothing is rethrown.
            activity.notice("Sezónne body", "Tréning zostal v histórii. Odoslanie sa nepodarilo pripraviť.");
        }
    }

    /**
     * Scans history for sessions of this account in season format 1 that are not yet queued, and
     * queues those with an eligible unconfirmed result. sync calls this first, so results whose
     * upload failed, or that were never queued, are retried. Throws JSONException on malformed
     * data or a failed save.
     */
    void recoverQueue() throws JSONException {
        JSONArray queue = new JSONArray(activity.store.prefs.getString(key(), "[]"));
        JSONArray sessions = activity.store.history();
        Set<String> queued = new HashSet<>();
        for (int i = 0; i < queue.length(); i++)
            queued.add(queue.getJSONObject(i).optString("session_id"));
        for (int index = 0; index < sessions.length(); index++) {
            JSONObject session = sessions.getJSONObject(index);
            if (session.optInt("seasonVersion") != 1
                    || !activity.accounts.userId().equals(session.optString("actorId"))
                    || queued.contains(session.optString("id"))) continue;
            JSONArray reports = new JSONArray();
            JSONArray results = session.getJSONArray("results");
            boolean hasUnconfirmed = false;
            for (int row = 0; row < results.length(); row++) {
                JSONObject result = results.getJSONObject(row);
                // The same eligibility rule as enqueue: all rows for gym sessions, and only the
                // account's own row otherwise.
                if (session.optString("gymId").isEmpty()
                        && !activity.accounts.userId().equals(result.optString("cloudId"))) continue;
                // One eligible row without confirmed=true is enough to requeue the session. Once
                // reconcile confirms every row, the session is no longer recovered.
                hasUnconfirmed |= !result.optBoolean("confirmed");
                // Rebuilds the same rider report as enqueue from the stored history fields, with
                // the same rounding of points, seconds and kcal.
                reports.put(GymHub.json("id", result.optString("id"),
                        "user_id", result.optString("cloudId"), "name", result.optString("name"),
                        "sex", result.optBoolean("female") ? "female" : "male",
                        "points", Math.floor(result.optDouble("points") * 1000 + .00001) / 1000,
                        "valid_seconds", (result.optLong("validMs") + 999) / 1000,
                        "valid_ms", result.optLong("validMs"),
                        "kcal", Math.round(result.optDouble("kcal") * 1000) / 1000.0,
                        "report", GymHub.json("average", result.optInt("average"),
                                "maximum", result.optInt("max"),
                                "hrmaxUsed", result.optInt("hrmaxUsed"),
                                "ageUsed", result.optInt("ageUsed"),
                                "hrmaxMode", result.optString("hrmaxMode"),
                                "zones", result.optJSONArray("zones"))));
            }
            // Missing history fields fall back to defaults: a fixed scoring name, a target of 450
            // and a bonus of 100. Sessions with no eligible rows are never queued.
            if (hasUnconfirmed && reports.length() != 0) queue.put(GymHub.json(
                    "mode", session.optString("mode"),
                    "scoring", session.optString("scoring", "BRADETIX-IMPULZY-v2"),
                    "gym_id", session.optString("gymId"),
                    "session_id", session.optString("id"),
                    "started_at", Instant.ofEpochMilli(session.optLong("date")).toString(),
                    "seconds", (session.optLong("duration") + 999) / 1000,
                    "target", session.optInt("target", 450),
                    "bonus", session.optInt("bonus", 100),
                    "riders", reports));
        }
        // The queue is rewritten even when nothing was added. A failed commit becomes a
        // JSONException, which sync catches before it clears syncing.
        if (!activity.store.prefs.edit().putString(key(), queue.toString()).commit())
            throw new JSONException("queue save");
    }

    /**
     * Starts a background sync, then loads the season summary with a null gym. The response is
     * shown as an avatar, the level, the points, the balance and action buttons.
     */
    void personal() {
        sync(false);
        activity.accounts.api("/rest/v1/rpc/bradetix_get_season", "POST",
                GymHub.json("gym", JSONObject.NULL), (result, error) -> {
            if (error != null) { activity.notice("Osobný PULZI", error); return; }
            LinearLayout body = activity.column();
            activity.padded(body, 16);
            // level indexes Progression.NAMES directly and defaults to 0 when missing. The label
            // is 1-based, so level 0 shows as "Úroveň 1".
            int level = result.optInt("level");
            PulziView pulzi = new PulziView(activity);
            pulzi.setResting(result.optBoolean("resting"), level);
            body.addView(pulzi, new LinearLayout.LayoutParams(-1, activity.dp(220)));
            activity.section(body, Progression.NAMES[level],
                    "Úroveň " + (level + 1) + " • " + Progression.seasonName(
                            Progression.quarterStart(SeasonProgress.today())));
            body.addView(activity.text(String.format(Locale.getDefault(),
                    "Body sezóny: %,.1f\nBody pre farbu: %,.1f",
                    result.optDouble("points"), result.optDouble("balance")), 22, 0xFFF3F6F8));
            body.addView(activity.text("Body získavaš iba v tréningu vedenom gymom, aj v gymovom SOLO. "
                    + "Doma sa ukladajú merania bez bodov, bonusu a postupu. Staršie potvrdené výsledky zostávajú zachované.",
                    15, 0xFF8C9AA5));
            // The levels screen receives the limits derived from this result, together with the
            // user's current balance.
            body.addView(activity.button("20 farieb a hraníc", false,
                    () -> activity.gym.rewards.levels(GymRewards.limits(result), result.optDouble("balance"))));
            // This passes true, so the user gets a confirmation even when nothing is pending.
            body.addView(activity.button("Odoslať čakajúce výsledky", false, () -> sync(true)));
            activity.showContent("Osobný PULZI", body);
        });
    }

    /**
     * Returns when signed out or when this same user's chain is already running. Otherwise it
     * recovers unconfirmed history into the queue before reading it.
     */
    void sync(boolean visibleNotice) {
        String owner = activity.accounts.userId();
        if (owner.isEmpty() || syncing && owner.equals(syncingUser)) return;
        try {
            recoverQueue();
            JSONArray queue = new JSONArray(activity.store.prefs.getString(key(), "[]"));
            // An empty queue ends here, and only a user-requested sync shows the "all sent"
            // notice.
            if (queue.length() == 0) {
                if (visibleNotice) activity.notice("Synchronizácia", "Všetky sezónne výsledky sú odoslané.");
                return;
            }
            // The chain works on this snapshot of the queue and on the current key. The flag is
            // set before the first request, and any exception thrown while preparing the queue
            // clears it.
            syncing = true; syncingUser = owner; send(queue, 0, key(), owner, visibleNotice, 0);
        } catch (Exception queueError) { syncing = false; }
    }

    /**
     * Walks the snapshot recursively, and each step starts only from the previous request's
     * callback, so entries go strictly in order. Each entry is submitted, then its reports are
     * saved, then it is reconciled and removed. A failure raises the count and moves on to the
     * next entry instead of stopping the chain.
     */
    void send(JSONArray queue, int index, String keyName, String owner,
              boolean visibleNotice, int failures) {
        // If a different account is now signed in, the chain stops without touching the new
        // account's queue.
        if (!owner.equals(activity.accounts.userId())) { syncing = false; return; }
        // At the end the flag is cleared and tile progress is refreshed. A summary is shown if the
        // user asked for it or if anything failed; for example, 2 failures shows "2 tréningov
        // čaká…".
        if (index == queue.length()) {
            syncing = false; activity.tileProgress.prepare();
            if (visibleNotice || failures > 0) activity.notice("Sezónne body",
                    failures == 0 ? "Výsledky sú odoslané."
                            : failures + " tréningov čaká na odoslanie. Internet alebo členstvo treba skontrolovať; uzavretá sezóna už neprijíma nové výsledky. História zostáva uložená.");
            return;
        }
        JSONObject workout = queue.optJSONObject(index);
        // The workout is submitted first, because its result carries the accepted receipts that
        // reconcile needs.
        activity.accounts.api("/rest/v1/rpc/bradetix_submit_workout", "POST",
                GymHub.json("payload", workout), (result, error) -> {
            if (!owner.equals(activity.accounts.userId())) { syncing = false; return; }
            // A submit error leaves the entry in the stored queue for a later sync.
            if (error != null) { send(queue, index + 1, keyName, owner, visibleNotice, failures + 1); return; }
            // Reports are saved only after a successful submit, using the same payload.
            activity.accounts.api("/rest/v1/rpc/bradetix_save_workout_reports", "POST",
                    GymHub.json("payload", workout), (saved, saveError) -> {
                if (!owner.equals(activity.accounts.userId())) { syncing = false; return; }
                int nextFailures = failures;
                if (saveError != null) nextFailures++;
                else try {
                    // reconcile runs before the entry is removed, so the confirmation is written
                    // to history first. If reconcile throws, the entry stays queued and counts as
                    // a failure.
                    reconcile(workout, result);
                    // Re-reads the stored queue instead of using the snapshot, because enqueue may
                    // have appended during the chain. Only entries with this session id are
                    // dropped: stored [A, B, D] becomes [B, D] after A succeeds.
                    JSONArray current = new JSONArray(activity.store.prefs.getString(keyName, "[]"));
                    JSONArray remaining = new JSONArray();
                    for (int i = 0; i < current.length(); i++)
                        if (!current.getJSONObject(i).optString("session_id")
                                .equals(workout.optString("session_id")))
                            remaining.put(current.getJSONObject(i));
                    if (!activity.store.prefs.edit().putString(keyName, remaining.toString()).commit())
                        throw new JSONException("queue save");
                } catch (Exception ignored) {
                    nextFailures++;
                }
                // The chain continues with the next index whatever the outcome of this entry.
                send(queue, index + 1, keyName, owner, visibleNotice, nextFailures);
            });
        });
    }

    /**
     * Finds the history session with the payload's session id and matches each result row to an
     * accepted receipt by participant key. Matching rows get credit, bonus and confirmed=true. A
     * result without an accepted array throws, so the caller counts a failure and keeps the entry.
     */
    void reconcile(JSONObject workout, JSONObject result) throws JSONException {
        JSONArray sessions = activity.store.history();
        JSONArray accepted = result.optJSONArray("accepted");
        if (accepted == null) throw new JSONException("Missing receipt");
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject session = sessions.getJSONObject(i);
            if (!session.optString("id").equals(workout.optString("session_id"))) continue;
            JSONArray results = session.getJSONArray("results");
            for (int row = 0; row < results.length(); row++) {
                JSONObject item = results.getJSONObject(row);
                // Rows without a cloudId use a local key built from the account and the local
                // rider id; for example, user "u1" and rider "7" give "local:u1:7".
                String participant = item.optString("cloudId").isEmpty()
                        ? "local:" + activity.accounts.userId() + ":" + item.optString("id")
                        : item.optString("cloudId");
                for (int a = 0; a < accepted.length(); a++) {
                    JSONObject receipt = accepted.getJSONObject(a);
                    // A row with no matching receipt stays unconfirmed, so recoverQueue can queue
                    // the session again on the next sync.
                    if (participant.equals(receipt.optString("participant")))
                        item.put("credit", receipt.optDouble("credit"))
                                .put("bonus", receipt.optDouble("bonus")).put("confirmed", true);
                }
            }
        }
        // History is written back under "sessions" even when no session matched the id.
        if (!activity.store.prefs.edit().putString("sessions", sessions.toString()).commit())
            throw new JSONException("save");
    }

    /**
     * Starts a sync, then loads one gym's season. A null pinnedQuarter is sent as JSON null, while
     * an archive pick sends that quarter's date string.
     */
    void board(String gym, String title, String pinnedQuarter) {
        sync(false);
        activity.accounts.api("/rest/v1/rpc/bradetix_get_season", "POST",
                GymHub.json("gym", gym, "quarter", pinnedQuarter == null
                        ? JSONObject.NULL : pinnedQuarter), (result, error) -> {
            if (error != null) { activity.notice("Sezóna", error); return; }
            showBoard(gym, title, result);
        });
    }

    void showBoard(String gym, String title, JSONObject result) {
        LinearLayout body = activity.column();
        activity.padded(body, 14);
        String quarter = result.optString("quarter");
        // closed marks an archived season. It changes the heading suffix and hides the owner's
        // pause buttons.
        boolean closed = result.optBoolean("closed");
        activity.section(body, title, Progression.seasonName(LocalDate.parse(quarter))
                + (closed ? " • ARCHÍV" : " • PREBIEHA"));
        body.addView(activity.text("Každý štvrťrok začínaš od 0 bodov a bieleho PULZIHO. "
                + "Rebríček počíta iba tréningy vedené gymom. Pri zhode rozhoduje meno a identifikátor.",
                15, 0xFF8C9AA5));
        body.addView(activity.button("Aktuálna sezóna", false, () -> board(gym, title, null)));
        body.addView(activity.button("Archív • všetci účastníci", false, () -> archive(gym, title)));
        body.addView(activity.button("Odoslať čakajúce tréningy", false, () -> sync(true)));
        // A missing rows array is treated as empty, so the podium and the list still render.
        JSONArray rows = result.optJSONArray("rows"); if (rows == null) rows = new JSONArray();
        SeasonPodium.add(activity, body, rows);
        JSONObject female = null, male = null;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i); if (row == null) continue;
            // Rank falls back to the 1-based position. Ranks 1 to 3 get a highlighted border, a
            // star and an animated avatar.
            int rank = row.optInt("rank", i + 1), level = row.optInt("level");
            LinearLayout line = activity.row();
            activity.padded(line, 10);
            line.setBackground(activity.panel(0xFF12171C, rank <= 3 ? 0xFFE6FF00 : 0xFF35434B));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.setMargins(0, 0, 0, activity.dp(8));
            body.addView(line, rowParams);
            PulziView avatar = new PulziView(activity);
            avatar.setResting(row.optBoolean("resting"), level);
            avatar.setMotionAllowed(rank <= 3);
            line.addView(avatar, new LinearLayout.LayoutParams(activity.dp(activity.tablet() ? 90 : 62), activity.dp(activity.tablet() ? 125 : 88)));
            LinearLayout text = activity.column();
            activity.section(text, (rank <= 3 ? "★ " : "") + rank + ". " + row.optString("name")
                    + (activity.accounts.userId().equals(row.optString("user_id")) ? " • TY" : ""),
                    String.format(Locale.getDefault(), "%,.1f IMPULZOV • LV %d %s",
                            row.optDouble("points"), level + 1, Progression.NAMES[level]));
            text.addView(activity.text(String.format(Locale.getDefault(),
                    "Body pre farbu: %,.1f • %.0f kcal",
                    row.optDouble("balance"), row.optDouble("kcal")), 14, 0xFF8C9AA5));
            line.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            // The pause button appears only on an open season, when the owner is viewing the gym
            // they have selected.
            if (!closed && activity.gym.ownerSelected && gym.equals(activity.gym.gymId)) {
                String participant = row.optString("participant"), participantName = row.optString("name");
                text.addView(activity.button("Dovolenka / choroba", false,
                        () -> pause(gym, participant, participantName)));
            }
            // Tracks the top calorie row for each sex. The strict greater-than keeps the earlier
            // row on a tie, so the main ranking decides ties. Rows with zero kcal, or any other
            // sex value, are ignored.
            if (row.optDouble("kcal") > 0) {
                if (row.optString("sex").equals("female") && (female == null
                        || row.optDouble("kcal") > female.optDouble("kcal"))) female = row;
                if (row.optString("sex").equals("male") && (male == null
                        || row.optDouble("kcal") > male.optDouble("kcal"))) male = row;
            }
        }
        if (rows.length() == 0) body.addView(activity.text("Zatiaľ bez tréningov v tejto sezóne.", 20, 0xFFF3F6F8));
        activity.section(body, "KALÓRIE • PRVÉ MIESTA",
                "Odhad energie; pri zhode rozhoduje poradie hlavného rebríčka.");
        for (JSONObject leader : new JSONObject[]{female, male}) {
            if (leader == null) continue;
            body.addView(activity.text((leader.optString("sex").equals("female") ? "Žena: " : "Muž: ")
                            + leader.optString("name") + String.format(Locale.getDefault(), " • %.0f kcal",
                    leader.optDouble("kcal")), 19, 0xFFE6FF00));
        }
        // The reward text comes from the settings object when present, and the section is skipped
        // when the text is empty.
        String reward = result.optJSONObject("settings") == null ? ""
                : result.optJSONObject("settings").optString("season_reward");
        if (!reward.isEmpty()) activity.section(body, "SEZÓNNA ODMENA", reward);
        JSONObject settings = result.optJSONObject("settings");
        // Without settings, the levels screen gets a copy of the default thresholds rather than
        // the shared array. NaN is passed as the balance because the board has no single user's
        // balance.
        int[] levels = settings == null ? Progression.THRESHOLDS.clone() : GymRewards.limits(settings);
        body.addView(activity.button("Farby a bodové hranice", false,
                () -> activity.gym.rewards.levels(levels, Double.NaN)));
        activity.showContent("Sezóna a rebríček", body);
    }

    /**
     * Lists the archived quarters of the gym. Each value is parsed as an ISO date for its label,
     * and tapping one reopens the board pinned to that quarter.
     */
    void archive(String gym, String title) {
        activity.accounts.api("/rest/v1/rpc/bradetix_archive_list", "POST",
                GymHub.json("gym", gym), (result, error) -> {
            if (error != null) { activity.notice("Archív", error); return; }
            JSONArray values = result.optJSONArray("quarters");
            if (values == null || values.length() == 0) {
                activity.notice("Archív", "Prvá sezóna sa uloží automaticky po skončení štvrťroka.");
                return;
            }
            String[] labels = new String[values.length()];
            for (int i = 0; i < labels.length; i++)
                labels[i] = Progression.seasonName(LocalDate.parse(values.optString(i)));
            new StudioDialog(activity).setTitle("Archív sezón")
                    .setItems(labels, (dialog, which) ->
                            board(gym, title, values.optString(which))).show();
        });
    }

    /**
     * labels and days are parallel arrays, so the tapped index selects both the displayed text and
     * the day count sent to the server.
     */
    void pause(String gym, String participant, String name) {
        String[] labels = {"7 dní", "14 dní", "30 dní", "60 dní", "90 dní"};
        int[] days = {7, 14, 30, 60, 90};
        new StudioDialog(activity).setTitle("Pozastaviť úbytok od zajtra • " + name)
                .setItems(labels, (dialog, which) -> activity.accounts.api(
                        "/rest/v1/rpc/bradetix_pause_decay", "POST",
                        GymHub.json("gym", gym, "participant", participant,
                                "days", days[which]), (result, error) -> activity.notice(
                        "Úbytok bodov", error == null ? "Pozastavený na " + labels[which] + "." : error))).show();
    }

    /**
     * The ternary selects the whole prefix: no gym gives "solo_session_", and gym "g5" gives
     * "gym_session_g5_", which is the prefix cacheDefaults writes.
     */
    String prefsKey() {
        return activity.training.gymId.isEmpty() ? "solo_session_" : "gym_session_" + activity.training.gymId + "_";
    }

    void defaults() {
        String key = prefsKey();
        // Duration is stored in minutes and converted to milliseconds, so the default of 60
        // becomes 3,600,000. The target defaults to 450.
        activity.training.durationMs = activity.store.prefs.getInt(key + "minutes", 60) * 60_000L;
        activity.training.targetPoints = activity.store.prefs.getInt(key + "target", 450);
        // Without a gym the bonus is always 0, whatever is stored.
        activity.training.bonusPoints = activity.training.gymId.isEmpty() ? 0
                : activity.store.prefs.getInt(key + "bonus", 100);
    }

    /**
     * Settings are locked once training starts. Outside SOLO mode only the gym owner or a demo
     * session may change them.
     */
    void options() {
        if (activity.training.started) {
            activity.notice("Cieľ tréningu", "Dĺžku, cieľ a bonus nastav pred spustením. Počas tréningu môžeš odpočet pozastaviť.");
            return;
        }
        if (!activity.training.mode.equals("SOLO") && !activity.gym.ownerSelected
                && !activity.training.demo) {
            activity.notice("Nastavenia tréningu", "Gymový cieľ nastavuje majiteľ."); return;
        }
        defaults();
        LinearLayout body = activity.column(); activity.padded(body, 16);
        // offline means no gym and no demo. Target and bonus are then disabled, and the bonus is
        // saved as 0.
        boolean offline = activity.training.gymId.isEmpty() && !activity.training.demo;
        EditText minutes = activity.input(body, "Dĺžka • minúty (1–180)",
                String.valueOf(activity.training.durationMs / 60_000L), InputType.TYPE_CLASS_NUMBER);
        EditText target = activity.input(body, "Cieľ • IMPULZY",
                String.valueOf(activity.training.targetPoints), InputType.TYPE_CLASS_NUMBER);
        EditText bonus = activity.input(body, "Bonus za 60 min platného merania",
                String.valueOf(activity.training.bonusPoints), InputType.TYPE_CLASS_NUMBER);
        bonus.setEnabled(!offline); target.setEnabled(!offline);
        body.addView(activity.text(offline ? "Doma si nastavíš čas tréningu. Merajú sa tepy, kalórie a kadencia; body, bonus a postup do úrovní sú vypnuté. Bodované SOLO otvorí majiteľ cez V gyme."
                : "Predvolené: 60 minút, cieľ 450 IMPULZOV, bonus 100 za dokončených 60 minút. Produktívne pásmo dáva približne 400–500 IMPULZOV za hodinu.", 15, 0xFF8C9AA5));
        TextView message = activity.text("", 15, 0xFFFFA060); body.addView(message);
        body.addView(activity.button("Uložiť nastavenia", true, () -> {
            try {
                int durationMinutes = Integer.parseInt(minutes.getText().toString());
                int targetPoints = Integer.parseInt(target.getText().toString());
                int bonusPoints = offline ? 0 : Integer.parseInt(bonus.getText().toString());
                // The target is capped at ten per minute, so 60 minutes allows 1 to 600. Offline
                // mode skips the target check. Parse errors and range errors both end up showing
                // the same hint.
                if (durationMinutes < 1 || durationMinutes > 180 || (!offline && (targetPoints < 1
                        || targetPoints > durationMinutes * 10)) || bonusPoints < 0 || bonusPoints > 1000)
                    throw new IllegalArgumentException();
                String key = prefsKey();
                activity.store.prefs.edit().putInt(key + "minutes", durationMinutes)
                        .putInt(key + "target", targetPoints).putInt(key + "bonus", bonusPoints).apply();
                // Reloads training values from the keys just written. Shared preferences reflect
                // apply immediately in memory, so defaults sees the new values.
                defaults(); if (activity.contentDialog != null) activity.contentDialog.dismiss();
                activity.refresh();
            } catch (Exception invalid) {
                message.setText("Dĺžka 1–180 min, cieľ 1 až 10 × počet minút, bonus 0–1 000.");
            }
        }));
        activity.showContent("Cieľ a čas tréningu", body);
    }

    /**
     * Loads the selected gym's settings row and shows it in a form. Input is validated as in
     * options, plus a reward of at most 200 characters after trimming. The row is upserted on a
     * gym_id conflict and cached locally on success.
     */
    void ownerSettings() {
        String gym = activity.gym.gymId;
        activity.accounts.api("/rest/v1/bradetix_gym_settings?gym_id=eq." + gym + "&select=*",
                "GET", null, (result, error) -> {
            if (error != null) { activity.notice("Nastavenia", error); return; }
            JSONArray rows = GymRewards.rows(result);
            // If there is no row yet, an empty object makes every field show its built-in default.
            JSONObject settings = rows.length() == 0 ? new JSONObject() : rows.optJSONObject(0);
            LinearLayout body = activity.column(); activity.padded(body, 16);
            EditText minutes = activity.input(body, "Predvolená dĺžka • minúty",
                    String.valueOf(settings.optInt("duration_minutes", 60)), InputType.TYPE_CLASS_NUMBER);
            EditText target = activity.input(body, "Cieľ tréningu",
                    String.valueOf(settings.optInt("target_points", 450)), InputType.TYPE_CLASS_NUMBER);
            EditText bonus = activity.input(body, "Bonus za 60 min platného merania",
                    String.valueOf(settings.optInt("workout_bonus", 100)), InputType.TYPE_CLASS_NUMBER);
            EditText reward = activity.input(body, "Odmena pre najlepších v sezóne",
                    settings.optString("season_reward"), InputType.TYPE_CLASS_TEXT);
            TextView message = activity.text("Pozastavenie úbytku pre konkrétneho klienta "
                    + "nájdeš v sezónnom rebríčku. Gratulačné e-maily vyžadujú zapojenú "
                    + "odosielaciu službu.", 15, 0xFF8C9AA5);
            body.addView(message);
            body.addView(activity.button("Uložiť pravidlá gymu", true, () -> {
                try {
                    int durationMinutes = Integer.parseInt(minutes.getText().toString());
                    int targetPoints = Integer.parseInt(target.getText().toString());
                    int bonusPoints = Integer.parseInt(bonus.getText().toString());
                    String seasonReward = reward.getText().toString().trim();
                    if (durationMinutes < 1 || durationMinutes > 180 || targetPoints < 1
                            || targetPoints > durationMinutes * 10 || bonusPoints < 0
                            || bonusPoints > 1000 || seasonReward.length() > 200)
                        throw new IllegalArgumentException();
                    activity.accounts.api("/rest/v1/bradetix_gym_settings?on_conflict=gym_id",
                            "POST", GymHub.json("gym_id", gym, "duration_minutes", durationMinutes,
                                    "target_points", targetPoints, "workout_bonus", bonusPoints,
                                    "season_reward", seasonReward), (saved, saveError) -> {
                        if (saveError != null) message.setText(saveError);
                        else {
                            // The local cache is updated only after the server has accepted the
                            // row, so defaults reads the values the server stored.
                            cacheDefaults(gym, durationMinutes, targetPoints, bonusPoints);
                            message.setText("Pravidlá sú uložené. Platia pre nové tréningy.");
                        }
                    });
                } catch (Exception invalid) {
                    message.setText("Skontroluj dĺžku 1–180 min, dosiahnuteľný cieľ a bonus 0–1 000.");
                }
            }));
            activity.showContent("Tréningy a sezóna", body);
        });
    }

    /**
     * Writes the same gym-prefixed keys that defaults reads when this gym is selected.
     */
    void cacheDefaults(String gym, int minutes, int targetPoints, int bonus) {
        activity.store.prefs.edit().putInt("gym_session_" + gym + "_minutes", minutes)
                .putInt("gym_session_" + gym + "_target", targetPoints)
                .putInt("gym_session_" + gym + "_bonus", bonus).apply();
    }

    /**
     * Refreshes the cached defaults from the server only for an owner with a gym selected, and
     * only before training starts.
     */
    void fetchDefaults() {
        if (activity.training.started || activity.training.gymId.isEmpty()
                || !activity.gym.ownerSelected) return;
        String gym = activity.gym.gymId;
        activity.accounts.api("/rest/v1/bradetix_gym_settings?gym_id=eq." + gym
                        + "&select=duration_minutes,target_points,workout_bonus",
                "GET", null, (result, error) -> {
            // The response is dropped if training started or the selected gym changed while
            // waiting, so stale settings are never applied.
            if (error != null || activity.training.started || !gym.equals(activity.gym.gymId)) return;
            JSONArray rows = GymRewards.rows(result);
            // With no row on the server, the existing cached values are kept.
            if (rows.length() > 0) {
                JSONObject settings = rows.optJSONObject(0);
                cacheDefaults(gym, settings.optInt("duration_minutes", 60),
                        settings.optInt("target_points", 450), settings.optInt("workout_bonus", 100));
                defaults(); activity.refresh();
            }
        });
    }
}
