/*
 * Keeps a shared QR-bike session open on the server for the current group training, polls its bike
 * list and connects each rider's assigned cadence sensor under the key rider id plus ":c". A
 * second part lets the gym owner set the bike count and pair a scanned sensor to each bike number.
 * On the session side, begin opens a session and tick, given an elapsedRealtime value, sends
 * keepalives and polls whose replies feed apply; end, or a server-side change, tears the bindings
 * down. A generation counter shared by the callbacks makes replies from an abandoned attempt
 * ignored. Session closes are stored per user in preferences and retried by flushPending, and no
 * new session opens while any remain.
 */
package sk.bradetix.app;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds cloud-assigned QR bikes to local cadence sensors during a group training and manages the
 * owner's bike and cadence sensor setup.
 */
final class CloudBikes {
    final MainActivity activity;
    /**
     * Gym id and server session id of the open session; both are empty when none is open, and an
     * empty session is what begin and tick test for.
     */
    String gym = "", session = "";
    /**
     * User id that started the current open request, compared by tick to detect an account switch.
     */
    String openingOwner = "";
    /**
     * Times on the SystemClock.elapsedRealtime scale: the last accepted poll, and the earliest
     * moments for the next poll, close retry and keepalive.
     */
    long lastSuccess, nextPoll, nextRetry, nextHeartbeat;
    /**
     * wanted means a session should be kept open; opening and busy mark an open or poll request in
     * flight; flushing lets only one close request run at a time.
     */
    boolean wanted, opening, busy, flushing;
    /**
     * Bumped when a session is abandoned or ended; callbacks capture it and do nothing if it
     * changed after their request was sent.
     */
    int generation;
    /**
     * Sensor key (rider id plus ":c") to the sensor address currently connected for that rider.
     */
    final Map<String, String> connected = new HashMap<>();
    /**
     * Sensor key to the time of the last connect attempt, so an unconnected sensor is retried no
     * sooner than 15 s later.
     */
    final Map<String, Long> attempted = new HashMap<>();
    /**
     * Rider id to the server's claim id for that rider's bike, which assign needs to release the
     * bike.
     */
    final Map<String, String> claims = new HashMap<>();

    /**
     * Pairing state: configuring is true only while the scan dialog is open, setupExpanded selects
     * the wider BLE scan, setupCount is the clamped bike count and setupNumber the bike being
     * paired.
     */
    boolean configuring, setupExpanded;
    int setupCount = 12, setupNumber;
    AlertDialog setupDialog;
    ArrayAdapter<String> setupAdapter;
    TextView setupStatus;
    /**
     * Last bike rows from the server, used to look up a bike by number and to find which bike
     * already owns a sensor.
     */
    JSONArray setupRows = new JSONArray();
    /**
     * Scan results in list order; positions in setupAdapter match positions here, and
     * setupSelected holds the address picked from them.
     */
    List<Sensors.Found> setupFound = new ArrayList<>();
    String setupSelected = "";

    CloudBikes(MainActivity activity) { this.activity = activity; }

    /**
     * Sessions apply only to a non-demo, non-solo training in a gym the signed-in user has
     * selected as owner.
     */
    boolean eligible() {
        return !activity.training.demo && !activity.training.mode.equals("SOLO")
                && !activity.training.gymId.isEmpty() && activity.gym.ownerSelected && !activity.accounts.userId().isEmpty();
    }

    void begin() {
        wanted = eligible();
        // Pending closes go out first, and while any remain for this user no new session is
        // requested, so old sessions are closed before a replacement opens.
        flushPending();
        if (!wanted || busy || opening || !session.isEmpty() || hasPending()) return;
        // Local copies of generation, gym and owner let the callback tell whether it still belongs
        // to the current attempt.
        busy = opening = true; String gymId = activity.training.gymId, owner = activity.accounts.userId(); int generation = this.generation;
        openingOwner = owner;
        activity.accounts.api("/rest/v1/rpc/bradetix_shared_bike_session", "POST",
                GymHub.json("gym", gymId, "device", activity.gym.device), (r, error) -> {
            opening = false;
            if (generation != this.generation) {
                // Superseded while opening: queue a close for exactly the session this call returned.
                String opened = r == null ? "" : r.optString("session_id");
                if (error == null && !opened.isEmpty()) queueEnd(owner, gymId, opened);
                return;
            }
            busy = false;
            String id = r == null ? "" : r.optString("session_id");
            if (error == null && !id.isEmpty()) {
                // The keepalive is scheduled 30 s out and nextPoll is zeroed, so the immediate
                // tick polls the bike list at once.
                gym = gymId; session = id; lastSuccess = SystemClock.elapsedRealtime();
                nextHeartbeat = lastSuccess + 30_000; nextPoll = 0; tick(lastSuccess);
            } else {
                // wanted is cleared so tick stops retrying; the user has to connect again.
                wanted = false; activity.message("QR bicykle: reláciu sa nepodarilo otvoriť. Skontroluj internet a skús pripojenie znova.");
            }
        });
    }

    /**
     * Each step is throttled by its own next-time field, so frequent calls send requests only when
     * those times are due.
     */
    void tick(long now) {
        // The account changed while a session was being opened: abandon that open attempt.
        if (opening && !openingOwner.equals(activity.accounts.userId())) { generation++; opening = false; busy = false; wanted = false; }
        // Retries one pending close at most every 15 s.
        if (now >= nextRetry) { nextRetry = now + 15_000; flushPending(); }
        if (session.isEmpty()) {
            // While no session exists but one is wanted, begin is retried every 15 s, which covers
            // begin returning early because a close is still pending.
            if (wanted && now >= nextPoll) { nextPoll = now + 15_000; begin(); }
            return;
        }
        // The session is ended, and its close queued, as soon as the training stops qualifying or
        // switches to another gym.
        if (!eligible() || !gym.equals(activity.training.gymId)) { end(); return; }
        if (now >= nextHeartbeat && !busy) {      // keepalive
            // The keepalive repeats the open call for the same gym and device; it doesn't set
            // busy, so it can overlap a poll.
            nextHeartbeat = now + 30_000; int generation = this.generation; String expected = session;
            activity.accounts.api("/rest/v1/rpc/bradetix_shared_bike_session", "POST",
                    GymHub.json("gym", gym, "device", activity.gym.device), (r, e) -> {
                if (generation != this.generation) return;
                if (e == null && r != null && !expected.equals(r.optString("session_id"))) {
                    // The server returned a different session: drop the local one without closing anything.
                    clearBindings(); session = ""; wanted = false;
                    activity.message("Bicyklová relácia sa zmenila. Pripoj tréning znova.");
                }
            });
        }
        // With polls every 3 s, roughly five missed polls in a row drop all sensor bindings until
        // a poll succeeds again.
        if (now - lastSuccess > 15_000) clearBindings();     // no successful poll for a while
        if (!busy && now >= nextPoll) {
            // busy blocks overlapping polls; another poll may go out 3 s after this one is sent,
            // once the reply has cleared busy.
            busy = true; nextPoll = now + 3_000; int generation = this.generation; String expected = session;
            activity.accounts.api("/rest/v1/rpc/bradetix_web_bikes", "POST", GymHub.json("gym", gym), (r, error) -> {
                if (generation != this.generation) return;
                busy = false;
                // On an error the bindings stay until the 15 s staleness check clears them.
                if (error != null) return;
                if (!expected.equals(r.optString("session_id"))) {
                    // The session ended on the server: disconnect all bikes.
                    clearBindings(); session = ""; gym = ""; wanted = false;
                    activity.message("QR relácia skončila. Bicykle sú odpojené.");
                    return;
                }
                // Only a reply for the same session counts as success and refreshes the staleness
                // clock.
                lastSuccess = SystemClock.elapsedRealtime();
                apply(r.optJSONArray("bikes"));
            });
        }
    }

    /**
     * Reconciles local sensor connections with the server's occupied bikes in two passes: first
     * choose at most one bike row per rider, then bind, rebind or unbind each rider.
     */
    void apply(JSONArray bikes) {
        Map<String, JSONObject> byRider = new HashMap<>(); Set<String> sensors = new HashSet<>();
        if (bikes != null) for (int i = 0; i < bikes.length(); i++) {
            JSONObject b = bikes.optJSONObject(i);
            // Free bikes are skipped; a JSON null id is read as empty so it matches nobody.
            if (b == null || !b.optBoolean("occupied")) continue;
            String member = b.isNull("user_id") ? "" : b.optString("user_id"), guest = b.isNull("guest_key") ? "" : b.optString("guest_key");
            Training.Stats stats = null; int matches = 0;
            // A member row matches riders by cloud id; a guest row matches by local rider id, and
            // only riders without a cloud id.
            for (Training.Stats candidate : activity.training.riders) {
                if ((!member.isEmpty() && member.equals(candidate.rider.cloudId)) || (!guest.isEmpty() && candidate.rider.cloudId.isEmpty() && guest.equals(candidate.rider.id))) { stats = candidate; matches++; }
            }
            String address = b.optString("sensor_address").toUpperCase(Locale.ROOT);
            // A row counts only if it matches exactly one rider and has a MAC-style address such
            // as AA:BB:CC:DD:EE:FF not taken by an earlier row; add runs last, so a rejected row
            // reserves nothing. If two rows match the same rider, the later one replaces the
            // earlier.
            if (matches == 1 && address.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}") && sensors.add(address)) byRider.put(stats.rider.id, b);
        }
        for (Training.Stats stats : activity.training.riders) {
            String key = stats.rider.id + ":c"; JSONObject b = byRider.get(stats.rider.id);
            if (b == null) {
                // Riders without a bike lose any binding or bike number left from earlier polls.
                if (connected.containsKey(key) || stats.bikeNumber > 0) unbind(stats);
                continue;
            }
            String address = b.optString("sensor_address").toUpperCase(Locale.ROOT);
            long now = SystemClock.elapsedRealtime();
            // A new or changed address drops the old connection first; an unchanged address is
            // retried only if cadence isn't connected and the last attempt is over 15 s old, e.g.
            // attempted at 10 000 and now 26 000 gives 16 000 > 15 000, so it retries.
            if (!address.equals(connected.get(key))) {
                unbind(stats); connected.put(key, address); attempted.put(key, now);
                activity.sensors.connect(key, address, true);
            } else if (!stats.cadenceConnected && now - attempted.getOrDefault(key, 0L) > 15_000) {
                attempted.put(key, now); activity.sensors.connect(key, address, true);
            }
            // Bike number and claim are refreshed on each poll even when the connection is
            // unchanged.
            stats.bikeNumber = b.optInt("number");
            claims.put(stats.rider.id, b.optString("claim_id"));
        }
        activity.refresh();
    }

    /**
     * Stops the rider's cadence sensor and parser and resets the cadence fields, so the rider
     * shows no bike and no stale reading.
     */
    void unbind(Training.Stats stats) {
        String key = stats.rider.id + ":c";
        activity.sensors.remove(key); activity.cadenceParsers.remove(key);
        connected.remove(key); attempted.remove(key); claims.remove(stats.rider.id);
        stats.bikeNumber = 0; stats.rpm = null; stats.cadenceAt = -1; stats.cadenceConnected = false;
        stats.cadenceBattery = null; stats.cadenceRssi = null;
    }

    void clearBindings() {
        for (Training.Stats stats : activity.training.riders)
            if (connected.containsKey(stats.rider.id + ":c") || stats.bikeNumber > 0) unbind(stats);
        // The maps are cleared after the loop so entries for riders no longer in the training are
        // dropped too.
        connected.clear(); claims.clear(); attempted.clear();
    }

    /**
     * Gym and session are captured before clearing so the close can be queued; the generation bump
     * makes in-flight polls, keepalives and assign replies ignore their results, and turns an
     * in-flight open into a queued close.
     */
    void end() {
        String closingGym = gym, closingSession = session;
        generation++; busy = wanted = false; session = gym = ""; clearBindings();
        if (!closingSession.isEmpty()) queueEnd(activity.accounts.userId(), closingGym, closingSession);
    }

    /**
     * Pending closes are stored per user as "gym/session" strings under the user id plus
     * "_bike_closes".
     */
    boolean hasPending() {
        return !activity.store.prefs.getStringSet(activity.accounts.userId() + "_bike_closes", Collections.emptySet()).isEmpty();
    }

    void queueEnd(String owner, String gym, String session) {
        // Without a signed-in owner there is no key to store under, so the close is dropped.
        if (owner.isEmpty()) return;
        // The set from getStringSet is copied because Android forbids modifying the returned
        // instance; commit writes synchronously, so the close is on disk before flushPending runs.
        Set<String> pending = new HashSet<>(activity.store.prefs.getStringSet(owner + "_bike_closes", Collections.emptySet()));
        pending.add(gym + "/" + session);
        activity.store.prefs.edit().putStringSet(owner + "_bike_closes", pending).commit();
        flushPending();
    }

    /**
     * Sends at most one close at a time, taking whichever entry the set iterates first; the rest
     * go out on later calls from tick, begin or queueEnd.
     */
    void flushPending() {
        if (flushing || activity.accounts.userId().isEmpty()) return;
        String owner = activity.accounts.userId();
        Set<String> pending = new HashSet<>(activity.store.prefs.getStringSet(owner + "_bike_closes", Collections.emptySet()));
        if (pending.isEmpty()) return;
        String item = pending.iterator().next(); String[] parts = item.split("/");
        if (parts.length != 2) return;
        flushing = true;
        activity.accounts.api("/rest/v1/rpc/bradetix_shared_bike_session", "POST",
                GymHub.json("gym", parts[0], "device", activity.gym.device, "close_session", parts[1]), (r, error) -> {
            flushing = false;
            // The entry is removed only after a successful reply while the same user is still
            // signed in; on error it stays for the next retry.
            if (error != null || !owner.equals(activity.accounts.userId())) return;
            Set<String> stored = new HashSet<>(activity.store.prefs.getStringSet(owner + "_bike_closes", Collections.emptySet()));
            stored.remove(item);
            activity.store.prefs.edit().putStringSet(owner + "_bike_closes", stored).commit();
        });
    }

    /**
     * Fetches a fresh bike list instead of using the last poll, then offers the free bikes and, if
     * the rider holds a claim, an option to release it.
     */
    void assign(Training.Stats stats) {
        if (!eligible()) { activity.notice("QR bicykle", "Vyber skupinový tréning vo svojom gyme."); return; }
        // With no session, begin is started and the user is asked to try again shortly instead of
        // waiting here.
        if (session.isEmpty()) { begin(); activity.notice("QR bicykle", "Pripájam reláciu. Skús priradenie znova o chvíľu. Viac tabletov môže používať spoločnú reláciu."); return; }
        String active = session; int generation = this.generation;
        activity.accounts.api("/rest/v1/rpc/bradetix_web_bikes", "POST", GymHub.json("gym", gym), (r, error) -> {
            if (generation != this.generation || activity.isDestroyed()) return;
            if (error != null) { activity.notice("Bicykle", error); return; }
            // If the server reports a different session, the local one is dropped without queueing
            // a close.
            if (!active.equals(r.optString("session_id"))) {
                clearBindings(); session = ""; wanted = false;
                activity.notice("Bicykle", "Relácia už skončila."); return;
            }
            List<JSONObject> free = new ArrayList<>(); List<CharSequence> options = new ArrayList<>();
            JSONArray rows = r.optJSONArray("bikes");
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject b = rows.optJSONObject(i); if (b.optBoolean("occupied")) continue;
                free.add(b); options.add("Bicykel " + b.optInt("number"));
            }
            String claim = claims.get(stats.rider.id);
            // The release option comes after the free bikes, so with 3 free bikes it has index 3
            // and which >= free.size() selects it.
            if (claim != null) options.add("Uvoľniť môj priradený bicykel");
            if (options.isEmpty()) { activity.notice("Bicykle", "Nie je voľný bicykel. Kadenciometre nastav v Môj gym → Bicykle a kadenciometre."); return; }
            new StudioDialog(activity).setTitle(stats.rider.name + " • bicykel").setItems(options.toArray(new CharSequence[0]), (dialog, which) -> {
                if (generation != this.generation) return;
                if (which >= free.size()) {
                    activity.accounts.api("/rest/v1/rpc/bradetix_web_release_bike", "POST", GymHub.json("claim", claim), (x, e) -> {
                        // Zeroing nextPoll makes the next tick poll at once, so apply picks up the
                        // change.
                        if (e != null) activity.notice("Bicykel", e); else nextPoll = 0;
                    });
                    return;
                }
                JSONObject body = GymHub.json("session", active, "bike", free.get(which).optString("id"));
                try {
                    // Guests are sent by local id and name, members by cloud id, matching how
                    // apply maps rows back to riders.
                    if (stats.rider.cloudId.isEmpty()) body.put("guest", stats.rider.id).put("nickname", stats.rider.name);
                    else body.put("member", stats.rider.cloudId);
                } catch (JSONException ignored) { return; }
                activity.accounts.api("/rest/v1/rpc/bradetix_web_assign_bike", "POST", body, (x, e) -> {
                    if (e != null) activity.notice("Bicykel", e); else { nextPoll = 0; activity.message("Bicykel je priradený."); }
                });
            }).show();
        });
    }

    // ---- Owner bike and cadence sensor setup. ----
    void settings() { settings(null); }
    /**
     * Loads the owner's bike setup; an optional notice reports a change already saved, so a failed
     * reload still tells the owner the change is kept.
     */
    void settings(String notice) {
        if (!activity.gym.ownerSelected || activity.gym.gymId.isEmpty()) { activity.notice("Bicykle", "Najprv vyber gym, ktorý spravuješ."); return; }
        if (activity.training.started) { activity.notice("Bicykle", "Nastavenie bicyklov otvor po ukončení tréningu."); return; }
        String gymId = activity.gym.gymId;
        activity.accounts.api("/rest/v1/rpc/bradetix_owner_bike_setup", "POST", GymHub.json("gym", gymId), (r, error) -> {
            // A reply for a gym no longer selected is dropped.
            if (!gymId.equals(activity.gym.gymId)) return;
            if (error != null) {
                if (notice != null) activity.notice("Uložené", notice + "\n\nZoznam bicyklov sa nepodarilo obnoviť. Otvor ho znova; priradenie už je uložené.");
                else activity.notice("Bicykle", friendly(error));
                return;
            }
            renderSettings(r);
            if (notice != null) activity.notice("Bicykel", notice);
        });
    }
    void renderSettings(JSONObject data) {
        // Bike count is clamped to 1–24, with 12 when missing; e.g. 30 becomes 24 and 0 becomes 1.
        setupCount = Math.max(1, Math.min(24, data.optInt("count", 12)));
        setupRows = data.optJSONArray("bikes"); if (setupRows == null) setupRows = new JSONArray();
        LinearLayout content = activity.column(); activity.padded(content, 16);
        activity.section(content, "BICYKLE A KADENCIOMETRE", setupCount + " bicyklov • každý snímač môže patriť iba jednému bicyklu");
        content.addView(activity.text("Roztoč pedále, otvor konkrétny bicykel a vyber jeho kadenciometer. V tréningu sa potom zobrazuje ako BIKE 1, BIKE 2…", 14, 0xFF8C9AA5));
        content.addView(activity.button("Počet bicyklov • " + setupCount, false, this::changeCount));
        for (int n = 1; n <= setupCount; n++) {
            // Bikes are listed by number from 1 to the count, not in row order; a number without a
            // row shows as unassigned.
            JSONObject row = row(n); int number = n; String address = address(row);
            boolean inUse = row.optBoolean("occupied");
            String subtitle = address.isEmpty() ? "Bez kadenciometra • priradiť" : (inUse ? "POUŽÍVA SA" : "PRIRADENÝ") + " • ID " + activity.sensorId(address);
            activity.homeLink(content, "BIKE " + n, subtitle, () -> bikeMenu(number));
        }
        content.addView(activity.text("Bluetooth názov fyzického snímača sa nemení. BRADETIX ho po priradení označuje číslom bicykla, aby si ho vždy rozoznal.", 13, 0xFF8C9AA5));
        activity.showContent("Bicykle • " + activity.gym.gymName, content);
    }
    /**
     * Linear search by bike number; returning an empty object on a miss lets callers read fields
     * without null checks.
     */
    JSONObject row(int number) {
        for (int i = 0; i < setupRows.length(); i++) { JSONObject row = setupRows.optJSONObject(i); if (row != null && row.optInt("number") == number) return row; }
        return new JSONObject();
    }
    /**
     * A null row or a JSON null address gives an empty string, which callers treat as no sensor.
     */
    static String address(JSONObject row) { return row == null || row.isNull("sensor_address") ? "" : row.optString("sensor_address", ""); }
    /**
     * Bike numbers start at 1, so 0 means the address, compared case-insensitively, belongs to no
     * bike.
     */
    int assignedBike(String address) {
        if (address == null || address.isEmpty()) return 0;
        for (int i = 0; i < setupRows.length(); i++) { JSONObject row = setupRows.optJSONObject(i); if (row != null && address.equalsIgnoreCase(row.optString("sensor_address"))) return row.optInt("number"); }
        return 0;
    }
    void changeCount() {
        LinearLayout content = activity.column(); activity.padded(content, 16);
        EditText count = activity.input(content, "Počet bicyklov 1–24", String.valueOf(setupCount), InputType.TYPE_CLASS_NUMBER);
        AlertDialog dialog = new StudioDialog(activity).setTitle("Počet bicyklov").setView(content).setPositiveButton("Uložiť", null).setNegativeButton("Zrušiť", null).create();
        // The positive button's listener is replaced after show, so a failed check or request
        // keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Unparseable input stays 0 and fails the range check.
            int value = 0; try { value = Integer.parseInt(count.getText().toString().trim()); } catch (Exception ignored) {}
            if (value < 1 || value > 24) { count.setError("Zadaj číslo od 1 do 24"); return; }
            // Disabled while saving to stop duplicate requests; it is re-enabled on error.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            activity.accounts.api("/rest/v1/rpc/bradetix_owner_set_bike_count", "POST", GymHub.json("gym", activity.gym.gymId, "count", value), (r, error) -> {
                // A successful reply carries the new setup and is rendered directly.
                if (error != null) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); count.setError(friendly(error)); }
                else { dialog.dismiss(); renderSettings(r); }
            });
        }));
        dialog.show();
    }
    void bikeMenu(int number) {
        String address = address(row(number));
        // Index meaning depends on the list: with no sensor, index 0 scans; otherwise 0 asks
        // before replacing, 1 scans straight away and 2 releases after confirmation.
        String[] options = address.isEmpty() ? new String[] {"Pridať kadenciometer"} : new String[] {"Pridať kadenciometer", "Zmeniť kadenciometer", "Uvoľniť kadenciometer"};
        new StudioDialog(activity).setTitle("Bicykel " + number + (address.isEmpty() ? " · bez snímača" : " · ID " + activity.sensorId(address))).setItems(options, (d, which) -> {
            if (address.isEmpty() || which == 1) scanBike(number);
            else if (which == 0) new StudioDialog(activity).setTitle("Bicykel " + number + " už má snímač").setMessage("Jeden bicykel používa jeden kadenciometer. Nový snímač nahradí pôvodné priradenie až po potvrdení.").setPositiveButton("Pridať nový", (x,y) -> scanBike(number)).setNegativeButton("Zrušiť", null).show();
            else new StudioDialog(activity).setTitle("Uvoľniť bicykel " + number + "?").setMessage("Kadenciometer sa odpojí od tohto bicykla.").setPositiveButton("Uvoľniť", (x,y) -> saveBike(number, null)).setNegativeButton("Zrušiť", null).show();
        }).show();
    }
    void scanBike(int number) {
        // Opening a second scan stops the first scan and closes its dialog before the state is
        // reset.
        if (configuring) { activity.sensors.stopScan(); if (setupDialog != null) setupDialog.dismiss(); }
        configuring = true; setupNumber = number; setupExpanded = false; setupSelected = ""; setupFound = new ArrayList<>();
        setupAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<>()) {
            @Override public View getView(int position, View view, ViewGroup parent) {
                view = super.getView(position, view, parent); TextView text = (TextView) view;
                text.setTextColor(0xFFF3F6F8); text.setTextSize(14); text.setMinHeight(activity.dp(72)); text.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
                // Highlights the row whose address equals the selection; the bounds check covers
                // the list and the adapter being briefly out of step.
                text.setBackgroundColor(position < setupFound.size() && setupSelected.equalsIgnoreCase(setupFound.get(position).address) ? 0xFF304137 : 0);
                return text;
            }
        };
        LinearLayout content = activity.column(); activity.padded(content, 16);
        content.addView(activity.text("Roztoč pedále na BIKE " + number + ", vyber jeho kadenciometer a potvrď priradenie.", 14, 0xFF8C9AA5));
        setupStatus = activity.text("Pripravujem hľadanie…", 14, 0xFFE6FF00); content.addView(setupStatus);
        // Tapping a row only selects it; nothing is saved until the assign button.
        ListView list = new ListView(activity); list.setAdapter(setupAdapter); list.setOnItemClickListener((p,v,i,id) -> { if (i < setupFound.size()) { setupSelected = setupFound.get(i).address; setupAdapter.notifyDataSetChanged(); setupStatus.setText("Vybraný ID " + activity.sensorId(setupSelected)); } });
        TextView empty = activity.text("Zatiaľ žiadny kadenciometer.\nRoztoč pedále alebo skús Ďalšie BLE.", 14, 0xFF8C9AA5); empty.setGravity(android.view.Gravity.CENTER); list.setEmptyView(empty);
        FrameLayout holder = new FrameLayout(activity); holder.addView(list, new FrameLayout.LayoutParams(-1, -1)); holder.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        // -1 means match parent; the list area is 300 dp on tablets and 220 dp otherwise.
        content.addView(holder, new LinearLayout.LayoutParams(-1, activity.dp(activity.tablet() ? 300 : 220)));
        setupDialog = new StudioDialog(activity).setTitle("BIKE " + number + " • kadenciometer").setView(content).setPositiveButton("Priradiť", null).setNeutralButton("Ďalšie BLE", null).setNegativeButton("Zrušiť", null).create();
        setupDialog.setOnShowListener(d -> {
            // Buttons are rebound after show so assigning can validate without closing the dialog;
            // the neutral button toggles normal and expanded scanning and restarts the scan.
            setupDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> confirmBike());
            setupDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> { setupExpanded = !setupExpanded; setupDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(setupExpanded ? "Bežné hľadanie" : "Ďalšie BLE"); activity.sensors.scan(true, setupExpanded); });
        });
        // Dismissing stops scanning and clears configuring, so consumeScanResults and onMessage
        // ignore later scan events.
        setupDialog.setOnDismissListener(d -> { activity.sensors.stopScan(); configuring = false; setupAdapter = null; setupStatus = null; setupDialog = null; });
        // Scanning starts only after the dialog is shown.
        setupDialog.show(); activity.sensors.scan(true);
    }
    void confirmBike() {
        if (setupSelected.isEmpty()) { if (setupStatus != null) setupStatus.setText("Najprv vyber kadenciometer zo zoznamu."); return; }
        int occupiedBy = assignedBike(setupSelected);
        // A sensor on another bike must be released there first; saving it again to the same bike
        // is allowed.
        if (occupiedBy > 0 && occupiedBy != setupNumber) { activity.notice("Snímač je už priradený", "Tento kadenciometer patrí k BIKE " + occupiedBy + ". Najprv ho tam uvoľni."); return; }
        saveBike(setupNumber, setupSelected);
    }
    void saveBike(int number, String address) {
        // A null address is sent as JSON null, which releases the bike's sensor.
        activity.accounts.api("/rest/v1/rpc/bradetix_web_set_bike", "POST", GymHub.json("gym", activity.gym.gymId, "number", number, "address", address == null ? JSONObject.NULL : address), (r, error) -> {
            if (error != null) { activity.notice("BIKE " + number, friendly(error)); return; }
            // On success the scan dialog closes and the setup is reloaded with a confirmation.
            if (setupDialog != null) setupDialog.dismiss();
            settings(address == null ? "Kadenciometer bol uvoľnený z bicykla " + number + "." : "Kadenciometer je priradený k bicyklu " + number + ".\nID " + activity.sensorId(address));
        });
    }
    /**
     * Returns true to take scan results while the pairing dialog is open, false otherwise.
     */
    boolean consumeScanResults(List<Sensors.Found> found) {
        if (!configuring) return false;
        // setupFound is replaced even without an adapter, keeping positions aligned with the
        // adapter when one exists.
        setupFound = found;
        if (setupAdapter != null) {
            setupAdapter.clear();
            for (Sensors.Found item : found) {
                int bike = assignedBike(item.address);
                // Each line shows whether the sensor already belongs to a bike, then its name,
                // short ID and signal strength.
                String prefix = bike > 0 ? "BIKE " + bike + " • PRIRADENÝ" : "VOĽNÝ • ID " + activity.sensorId(item.address);
                setupAdapter.add(prefix + "\n" + item.name + " • ID " + activity.sensorId(item.address) + " • " + item.rssi + " dBm");
            }
            setupAdapter.notifyDataSetChanged();
        }
        return true;
    }
    void onMessage(String message) { if (configuring && setupStatus != null) setupStatus.setText(message); }
    /**
     * Restarts scanning with the current expanded setting, only while pairing.
     */
    void resumeScan() { if (configuring) activity.sensors.scan(true, setupExpanded); }
    /**
     * Maps known server error codes found in the message to Slovak text; any other message is
     * shown unchanged.
     */
    String friendly(String error) {
        if (error == null) return "Neznáma chyba.";
        if (error.contains("session_active")) return "Najprv ukonči aktívny tréning na tablete.";
        if (error.contains("bike_sensor_in_use")) return "Tento kadenciometer už patrí k inému bicyklu.";
        if (error.contains("gym_owner_required")) return "Toto môže meniť iba majiteľ gymu.";
        if (error.contains("invalid_bike_count")) return "Počet bicyklov musí byť od 1 do 24.";
        return error;
    }
}
