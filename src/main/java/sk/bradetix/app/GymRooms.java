/*
 * Lets a trainer tablet pick a room of the current gym, edit that room's shared roster of riders
 * with heart-rate sensors, and start a session by scanning for roster sensors and asking the
 * server which ones this tablet may connect. show, add and select handle the room choice, which is
 * persisted in prefs under key(). editRoster reads and saves the roster. start loads it into
 * candidates, then scan and resumeScan run timed scan rounds, results collects matches and
 * allocate claims them. Each server call captures the generation counter, and valid() drops any
 * reply once another request or cancelScan has bumped it.
 */
package sk.bradetix.app;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared allocation of the registered HR sensors to one trainer tablet. */
final class GymRooms {
    final MainActivity activity;
    final GymHub gym;

    /**
     * Id of the chosen room; empty means no room is selected, and editRoster and start then fall
     * back to the room list.
     */
    String roomId = "";
    /**
     * Incremented by each new request and by cancelScan; callbacks and scan timers compare their
     * captured copy with it to detect that they are stale.
     */
    int generation;
    /**
     * True while the scan dialog is active; results ignores discoveries when false, and the
     * dismiss listener uses it to decide whether to stop scanning and release the gym.
     */
    boolean scanning;
    /**
     * Set while an allocate request is outstanding; it blocks a second allocate and a rescan until
     * the reply arrives.
     */
    boolean allocating;
    /**
     * Roster last loaded by start; results and allocate match sensors only against these riders.
     */
    List<Training.Rider> candidates = new ArrayList<>();
    /**
     * Uppercase HR addresses of candidates seen in the current scan round; resumeScan clears it
     * each round.
     */
    final Set<String> visible = new HashSet<>();
    AlertDialog scanDialog;
    TextView scanStatus;
    /**
     * Session mode remembered by start and handed to openRoster after a successful allocation.
     */
    String mode;
    /**
     * Counts scan rounds so that only the timer of the latest round may trigger allocate.
     */
    int scanRound;

    GymRooms(MainActivity activity, GymHub gym) {
        this.activity = activity;
        this.gym = gym;
    }

    /**
     * Combines user id and gym id, so each account and gym pair remembers its own room; the room
     * name is stored under the same key plus "_name".
     */
    String key() {
        return activity.accounts.userId() + "_room_" + gym.gymId;
    }

    /**
     * With nothing stored, roomId becomes empty, and the name falls back to the global "room" pref
     * and then to the default.
     */
    void restore() {
        roomId = activity.store.prefs.getString(key(), "");
        gym.room = activity.store.prefs.getString(key() + "_name",
                activity.store.prefs.getString("room", "Sála 1"));
    }

    /**
     * A reply is accepted only if the activity still exists, the gym has not changed, no newer
     * request has bumped generation, and an owner is still selected.
     */
    boolean valid(String gymId, int snapshot) {
        return !activity.isDestroyed() && gymId.equals(gym.gymId) && snapshot == generation && gym.ownerSelected;
    }

    void show() {
        if (activity.training.started) {
            activity.notice("Miestnosti", "Najprv ukonči tréning na tomto tablete.");
            return;
        }
        String gymId = gym.gymId;
        // Bumping here invalidates pending replies of every earlier request, including roster
        // loads and allocations.
        int snapshot = ++generation;
        activity.accounts.api("/rest/v1/rpc/bradetix_owner_rooms", "POST",
                GymHub.json("gym", gymId), (response, error) -> {
                    if (!valid(gymId, snapshot)) return;
                    if (error != null) {
                        activity.notice("Miestnosti", error);
                        return;
                    }
                    JSONArray rooms = response.optJSONArray("rooms");
                    LinearLayout box = activity.column();
                    activity.padded(box, 16);
                    box.addView(activity.text("Vyber miestnosť tohto tabletu. Viac tabletov môže používať túto istú miestnosť; každý pripojí najviac 20 voľných snímačov.",
                            14, 0xFF8C9AA5));
                    if (rooms != null) {
                        for (int i = 0; i < rooms.length(); i++) {
                            JSONObject room = rooms.optJSONObject(i);
                            if (room != null) {
                                // Each room link marks the current room with a prefix and shows
                                // its assigned-rider count; tapping it calls select.
                                activity.homeLink(box, room.optString("name"),
                                        (room.optString("id").equals(roomId) ? "VYBRANÁ · " : "")
                                                + room.optInt("count") + " priradených účastníkov",
                                        () -> select(room));
                            }
                        }
                    }
                    box.addView(activity.button("+ Pridať ďalšiu miestnosť", true, this::add));
                    // The roster button is offered only when a room is already chosen.
                    if (!roomId.isEmpty()) {
                        box.addView(activity.button("Účastníci miestnosti · " + gym.room, false, this::editRoster));
                    }
                    activity.showContent("Miestnosti · " + gym.gymName, box);
                });
    }

    void add() {
        LinearLayout box = activity.column();
        activity.padded(box, 16);
        EditText name = activity.input(box, "Názov miestnosti", "", InputType.TYPE_CLASS_TEXT);
        name.setTag("room-name");
        AlertDialog dialog = new StudioDialog(activity).setTitle("Pridať miestnosť").setView(box)
                .setPositiveButton("Pridať", null).setNegativeButton("Zrušiť", null).create();
        // The positive button's listener is replaced after the dialog is shown, so failed
        // validation keeps the dialog open instead of letting the button dismiss it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = name.getText().toString().trim();
            // The trimmed name must be 1 to 100 characters.
            if (value.isEmpty() || value.length() > 100) {
                name.setError("Zadaj názov do 100 znakov.");
                return;
            }
            String gymId = gym.gymId;
            int snapshot = ++generation;
            // Disabled so that repeated taps cannot send duplicate creations; it is re-enabled
            // only on error.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // The room-list call with room_name creates a room; the reply carries the updated list
            // and the new room's id under "selected".
            activity.accounts.api("/rest/v1/rpc/bradetix_owner_rooms", "POST",
                    GymHub.json("gym", gymId, "room_name", value), (response, error) -> {
                        if (!valid(gymId, snapshot)) return;
                        if (error != null) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            name.setError(error);
                            return;
                        }
                        dialog.dismiss();
                        JSONArray rooms = response.optJSONArray("rooms");
                        if (rooms != null) {
                            for (int i = 0; i < rooms.length(); i++) {
                                JSONObject room = rooms.optJSONObject(i);
                                // Only the room whose id equals "selected" is chosen; if none
                                // matches, the dialog just closes.
                                if (room != null && room.optString("id").equals(response.optString("selected"))) {
                                    select(room);
                                    activity.notice("Miestnosť vytvorená", "Teraz otvor Účastníci miestnosti a vyber jej klientov so snímačmi. Zoznam sa zdieľa medzi tabletmi.");
                                    return;
                                }
                            }
                        }
                    });
        }));
        dialog.show();
    }

    void select(JSONObject room) {
        if (activity.training.started) {
            activity.notice("Miestnosti", "Najprv ukonči tréning.");
            return;
        }
        // Stops any scan and invalidates pending replies before the gym is released and the
        // sensors are disconnected, so nothing from the previous room stays attached.
        cancelScan();
        gym.release();
        activity.sensors.disconnectAll();
        roomId = room.optString("id");
        gym.room = room.optString("name");
        // Cleared here; allocate later sets it to "room:" plus the room id.
        gym.booking = "";
        activity.store.prefs.edit().putString(key(), roomId).putString(key() + "_name", gym.room).apply();
        activity.message("Vybraná miestnosť: " + gym.room);
        gym.show();
    }

    /**
     * The address is uppercased so stored rosters match the uppercase comparisons in allocate and
     * in the duplicate check; the keys mirror those read by decode.
     */
    static JSONObject encode(Training.Rider rider) {
        return GymHub.json("id", rider.id, "name", rider.name,
                "hr", rider.hrAddress.toUpperCase(Locale.ROOT),
                "cloudId", rider.cloudId, "birthDate", rider.birthDate,
                "age", rider.age, "weight", rider.weight,
                "female", rider.female, "maxHr", rider.maxHr,
                "automaticMaxHr", rider.automaticMaxHr, "loaner", rider.loaner);
    }

    /**
     * Missing fields default to age 35, weight 70, max HR 185, false flags and empty strings;
     * gymId comes from the caller, not from the row.
     */
    static Training.Rider decode(JSONObject row, String gymId) {
        Training.Rider rider = new Training.Rider(row.optString("id"), row.optString("name"));
        rider.hrAddress = row.optString("hr");
        rider.cloudId = row.optString("cloudId");
        rider.birthDate = row.optString("birthDate");
        rider.age = row.optInt("age", 35);
        rider.weight = row.optDouble("weight", 70);
        rider.female = row.optBoolean("female");
        rider.maxHr = row.optInt("maxHr", 185);
        rider.automaticMaxHr = row.optBoolean("automaticMaxHr");
        rider.loaner = row.optBoolean("loaner");
        rider.gymId = gymId;
        return rider;
    }

    /**
     * Reads the "riders" array and skips entries that are not objects; a missing array yields an
     * empty list.
     */
    List<Training.Rider> decodeRows(JSONObject response, String gymId) {
        List<Training.Rider> riders = new ArrayList<>();
        JSONArray rows = response.optJSONArray("riders");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null) {
                    riders.add(decode(row, gymId));
                }
            }
        }
        return riders;
    }

    void editRoster() {
        if (activity.training.started) {
            activity.notice("Miestnosť", "Najprv ukonči tréning.");
            return;
        }
        if (roomId.isEmpty()) {
            show();
            return;
        }
        String gymId = gym.gymId;
        // Captured so that the reply is discarded if another room was selected meanwhile.
        String selectedRoom = roomId;
        int snapshot = ++generation;
        activity.accounts.api("/rest/v1/rpc/bradetix_room_roster", "POST",
                GymHub.json("gym", gymId, "room", selectedRoom), (response, error) -> {
            if (!valid(gymId, snapshot) || !selectedRoom.equals(roomId)) {
                return;
            }
            if (error != null) {
                activity.notice("Účastníci miestnosti", error);
                return;
            }
            List<Training.Rider> assignedRows = decodeRows(response, gymId);
            // Keyed by rider id: server roster first, then eligible gym riders that have an
            // address, whose entry replaces a roster rider's value but keeps its position. Roster
            // [A,B] and eligible [B,C] give choices A, B and C, with A and B checked.
            Map<String, Training.Rider> source = new LinkedHashMap<>();
            Set<String> current = new HashSet<>();
            for (Training.Rider rider : assignedRows) {
                source.put(rider.id, rider);
                current.add(rider.id);
            }
            for (Training.Rider rider : gym.eligible()) {
                if (!rider.hrAddress.isEmpty()) {
                    source.put(rider.id, rider);
                }
            }
            List<Training.Rider> choices = new ArrayList<>(source.values());
            if (choices.isEmpty()) {
                activity.notice("Účastníci miestnosti", "Najprv pridaj klientov do gymu a v Účastníkoch im priraď tepové snímače. Potom ich tu vyber. Uložený zoznam uvidia aj ostatné tablety majiteľa.");
                return;
            }
            String[] labels = new String[choices.size()];
            boolean[] checked = new boolean[choices.size()];
            for (int i = 0; i < choices.size(); i++) {
                Training.Rider rider = choices.get(i);
                labels[i] = rider.name + " · ID " + activity.sensorId(rider.hrAddress);
                checked[i] = current.contains(rider.id);
            }
            AlertDialog dialog = new StudioDialog(activity).setTitle("Účastníci · " + gym.room)
                    .setMultiChoiceItems(labels, checked, (d, which, isChecked) -> checked[which] = isChecked)
                    .setPositiveButton("Uložiť", null).setNegativeButton("Zrušiť", null).create();
            dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                JSONArray riders = new JSONArray();
                Set<String> chosenAddresses = new HashSet<>();
                for (int i = 0; i < choices.size(); i++) {
                    if (checked[i]) {
                        Training.Rider rider = choices.get(i);
                        // Addresses are compared case-insensitively; a second checked rider on an
                        // already chosen sensor aborts the save and names that rider.
                        if (!chosenAddresses.add(rider.hrAddress.toUpperCase(Locale.ROOT))) {
                            activity.notice("Snímač má dvoch klientov", "Skontroluj priradenie pásu pri " + rider.name + ".");
                            return;
                        }
                        riders.put(encode(rider));
                    }
                }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                // Sends the full checked list, which replaces the room's roster; an empty
                // selection sends an empty array.
                activity.accounts.api("/rest/v1/rpc/bradetix_room_roster", "POST",
                        GymHub.json("gym", gymId, "room", selectedRoom, "riders", riders),
                        (saved, saveError) -> {
                            // Uses the snapshot taken when the roster was loaded, so any request
                            // made in between also causes this reply to be dropped.
                            if (!valid(gymId, snapshot) || !selectedRoom.equals(roomId)) {
                                return;
                            }
                            if (saveError != null) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                activity.notice("Účastníci miestnosti", saveError);
                            } else {
                                dialog.dismiss();
                                activity.message("Účastníci miestnosti sú uložení pre všetky tablety.");
                                // Reopens the room list so the updated rider counts are shown.
                                show();
                            }
                        });
            }));
            dialog.show();
        });
    }

    void start(String mode) {
        if (roomId.isEmpty()) {
            show();
            activity.notice("Vyber miestnosť", "Pridaj alebo vyber miestnosť a raz nastav jej účastníkov so snímačmi.");
            return;
        }
        String gymId = gym.gymId;
        String selectedRoom = roomId;
        int snapshot = ++generation;
        this.mode = mode;
        activity.accounts.api("/rest/v1/rpc/bradetix_room_roster", "POST",
                GymHub.json("gym", gymId, "room", selectedRoom), (response, error) -> {
                    if (!valid(gymId, snapshot) || !selectedRoom.equals(roomId)) return;
                    if (error != null) {
                        activity.notice("Miestnosť", error);
                        return;
                    }
                    // Replaced with a fresh server roster on each start, so roster edits made on
                    // other tablets apply.
                    candidates = decodeRows(response, gymId);
                    if (candidates.isEmpty()) {
                        activity.notice("Miestnosť nemá účastníkov", "V Môj gym → Miestnosti → Účastníci miestnosti vyber klientov s priradenými pásmi.");
                        return;
                    }
                    scan();
                });
    }

    void scan() {
        visible.clear();
        scanning = true;
        allocating = false;
        LinearLayout box = activity.column();
        activity.padded(box, 16);
        box.addView(activity.text("Nasaďte a zapnite pásy. Hľadám iba snímače účastníkov miestnosti " + gym.room + ". Pásy iného tabletu preskočím.", 14, 0xFF8C9AA5));
        scanStatus = activity.text("Hľadám dostupné snímače…", 16, 0xFFE6FF00);
        box.addView(scanStatus);
        scanDialog = new StudioDialog(activity).setTitle(gym.room + " · automatické pripojenie").setView(box)
                .setPositiveButton("Pripojiť nájdených", null).setNeutralButton("Hľadať znova", null)
                .setNegativeButton("Zrušiť", null).create();
        scanDialog.setOnShowListener(d -> {
            // Lets the trainer allocate right away instead of waiting for the round timer.
            scanDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> allocate());
            scanDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                if (!allocating) resumeScan();
            });
        });
        // If the dialog closes while scanning is still true, the scan is stopped and the gym
        // released. A successful allocate and cancelScan both clear scanning first, so this path
        // is skipped for them.
        scanDialog.setOnDismissListener(d -> {
            if (scanning) {
                scanning = false;
                activity.sensors.stopScan();
                gym.release();
            }
            scanDialog = null;
            scanStatus = null;
        });
        scanDialog.show();
        // Starts the first round immediately after the dialog appears.
        resumeScan();
    }

    /**
     * Each discovered address is matched case-insensitively against candidates not excluded from
     * training; storing it uppercase in a set counts a sensor reported twice only once. Returns
     * false when no scan is active.
     */
    boolean results(List<Sensors.Found> discovered) {
        if (!scanning) {
            return false;
        }
        for (Sensors.Found found : discovered) {
            for (Training.Rider rider : candidates) {
                if (activity.training.exclusions.contains(rider)) {
                    continue;
                }
                if (rider.hrAddress.equalsIgnoreCase(found.address)) {
                    visible.add(rider.hrAddress.toUpperCase(Locale.ROOT));
                }
            }
        }
        if (scanStatus != null) {
            scanStatus.setText("Nájdených registrovaných snímačov: " + visible.size()
                    + "\nPripojenie sa spustí po dokončení hľadania.");
        }
        return true;
    }

    void allocate() {
        if (!scanning || allocating) {
            return;
        }
        // With nothing found, scanning stays on, so the dialog remains open for another round.
        if (visible.isEmpty()) {
            if (scanStatus != null) {
                scanStatus.setText("Zatiaľ žiadny zapnutý registrovaný pás. Nasaď ho a stlač Hľadať znova. Pásy pripojené k inému tabletu sa tu nemusia ukázať.");
            }
            return;
        }
        allocating = true;
        // Stops the scan while the server decides.
        activity.sensors.stopScan();
        String gymId = gym.gymId;
        String selectedRoom = roomId;
        // The generation is captured without being bumped, so a cancelScan or room change during
        // the request makes the reply be ignored.
        int snapshot = generation;
        JSONArray addresses = new JSONArray();
        for (String address : visible) {
            addresses.put(address);
        }
        // Sends every visible address together with this device's id; the reply's "addresses"
        // lists those granted to this tablet.
        activity.accounts.api("/rest/v1/rpc/bradetix_room_allocate", "POST",
                GymHub.json("gym", gymId, "room", selectedRoom, "device", gym.device,
                        "addresses", addresses), (response, error) -> {
                    // Cleared before the validity check, but only by the reply of the current
                    // generation, so a stale reply does not unlock a newer pending request.
                    if (snapshot == generation) allocating = false;
                    if (!valid(gymId, snapshot) || !scanning) {
                        return;
                    }
                    if (error != null) {
                        if (scanStatus != null) {
                            scanStatus.setText(error + "\nSkús Hľadať znova.");
                        }
                        return;
                    }
                    Set<String> allocated = new HashSet<>();
                    JSONArray claimedRows = response.optJSONArray("addresses");
                    if (claimedRows != null) {
                        for (int i = 0; i < claimedRows.length(); i++) {
                            allocated.add(claimedRows.optString(i));
                        }
                    }
                    // Visible {A,B,C} with server reply {A,C} selects the non-excluded candidates
                    // whose sensors are A and C.
                    List<Training.Rider> selected = new ArrayList<>();
                    for (Training.Rider rider : candidates) {
                        if (!activity.training.exclusions.contains(rider)
                                && allocated.contains(rider.hrAddress.toUpperCase(Locale.ROOT))) {
                            selected.add(rider);
                        }
                    }
                    // When no sensor is granted, the dialog stays in scanning state so the trainer
                    // can search again.
                    if (selected.isEmpty()) {
                        if (scanStatus != null) {
                            scanStatus.setText("Nájdené pásy už používa iný tablet. Tento tablet čaká na ďalších účastníkov.");
                        }
                        return;
                    }
                    // Cleared before the dismiss, so the dismiss listener neither stops scanning
                    // again nor releases the gym.
                    scanning = false;
                    if (scanDialog != null) {
                        scanDialog.dismiss();
                    }
                    gym.booking = "room:" + selectedRoom;
                    gym.leaseWanted = true;
                    // Deadlines use elapsedRealtime, a monotonic clock unaffected by wall-clock
                    // changes: the lease ends 75 s from now and renewal is due after 30 s.
                    gym.leaseDeadline = SystemClock.elapsedRealtime() + 75000;
                    gym.renewAt = SystemClock.elapsedRealtime() + 30000;
                    for (Training.Rider rider : selected) {
                        boolean exists = false;
                        // Riders whose id is already in profiles are left as they are; only new
                        // ones are added before the profiles are saved.
                        for (Training.Rider profile : activity.profiles) {
                            if (profile.id.equals(rider.id)) {
                                exists = true;
                            }
                        }
                        if (!exists) {
                            activity.profiles.add(rider);
                        }
                    }
                    activity.store.saveProfiles(activity.profiles);
                    activity.openRoster(mode, selected);
                    activity.message(gym.room + " · tento tablet: " + selected.size() + " účastníkov. Ďalší tablet pripojí ostatných.");
                });
    }

    void cancelScan() {
        // Invalidates pending replies and round timers. scanning is cleared before the dismiss so
        // the dismiss listener skips releasing the gym.
        generation++;
        scanning = false;
        allocating = false;
        if (scanDialog != null) {
            scanDialog.dismiss();
        }
        activity.sensors.stopScan();
    }

    void resumeScan() {
        if (!scanning || allocating) {
            return;
        }
        // Only sensors seen in this round are allocated, so a sensor switched off since the last
        // round drops out.
        visible.clear();
        int snapshot = generation;
        int round = ++scanRound;
        if (scanStatus != null) {
            scanStatus.setText("Hľadám dostupné snímače…");
        }
        activity.sensors.scan(false);
        activity.handler.postDelayed(() -> {
            // Pressing rescan starts round n+1, so round n's timer finds round != scanRound and
            // does nothing; 15.5 s after a round starts, allocate runs only if nothing newer has
            // begun.
            if (scanning && snapshot == generation && round == scanRound) {
                allocate();
            }
        }, 15500);
    }
}
