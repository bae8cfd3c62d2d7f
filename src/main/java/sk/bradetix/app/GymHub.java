/*
 * Runs the gym side of the app. It works out whether a signed-in account is a gym owner or a
 * client, lets owners create, choose and rename gyms and handle membership requests, and lets
 * clients ask to join with a join code or a QR scan. Most actions call cloud.api and then rebuild
 * a screen or dialog in the callback. The chosen gym and the cached role are saved in the
 * activity's shared preferences under keys that start with the user id. A sensor lease is handled
 * separately: connect reserves the riders' heart-rate straps for this device, tick renews the
 * lease or pauses training when it lapses, and release drops it, while the generation counter
 * makes late server answers harmless.
 */
package sk.bradetix.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GymHub {
    /**
     * The helpers are built once from the host activity; rewards and rooms get this hub so they
     * can read its gym and room state.
     */
    final MainActivity activity; final AccountClient cloud; final GymRewards rewards; final GymRooms rooms;
    /**
     * Stable id for this install, sent with every lease request so the server can tell tablets
     * apart.
     */
    final String device;
    /**
     * Empty strings mean "none". gymId and gymName come from preferences for the current user, and
     * booking, when set, replaces the manual session key in lease requests.
     */
    String gymId = "", gymName = "", room = "", booking = "";
    /**
     * leaseWanted means a lease should be held, leasing means a lease request is in flight, and
     * creatingOwnerGym stops show() from posting the pending gym twice while a creation request is
     * still open.
     */
    boolean ownerSelected, leaseWanted, leasing, creatingOwnerGym;
    /**
     * Both times use the SystemClock.elapsedRealtime clock. A leaseDeadline of 0 means no lease
     * has succeeded since the last release. generation is raised on release or expiry so older
     * lease answers are dropped.
     */
    long leaseDeadline, renewAt; int generation;
    /**
     * Connection callbacks that arrived while a lease request was already in flight; they run
     * after a follow-up lease succeeds.
     */
    final List<Runnable> pendingConnections = new ArrayList<>();

    GymHub(MainActivity host) {
        activity = host; cloud = activity.accounts; rewards = new GymRewards(activity, this);
        rooms = new GymRooms(activity, this);
        // A missing id is replaced by a random UUID and written back, so later constructions reuse
        // the same value.
        String saved = activity.store.prefs.getString("device_id", "");
        device = saved.isEmpty() ? UUID.randomUUID().toString() : saved;
        activity.store.prefs.edit().putString("device_id", device).apply();
        restore();
    }

    void restore() {
        // Owner mode is always cleared here, so after a restore only an explicit select() turns it
        // on again.
        ownerSelected = false; rewards.resetSync();
        String user = cloud.userId();
        // Keys are prefixed with the user id, so each account on the device keeps its own gym;
        // signed out, the prefix is the empty id.
        gymId = activity.store.prefs.getString(user + "_gym", "");
        gymName = activity.store.prefs.getString(user + "_gym_name", "");
        rooms.restore();
    }
    void rememberOwnerSetup(String email, String gym, String selectedRoom) {
        String address = email.trim().toLowerCase(Locale.ROOT);
        activity.store.prefs.edit().putString("pending_owner_gym_" + address, gym)
                .putString("pending_owner_room_" + address, selectedRoom).apply();
    }
    /**
     * Builds the preference key for the signed-in email, matching the keys written by
     * rememberOwnerSetup.
     */
    String pendingKey(String prefix) { return prefix + cloud.email().trim().toLowerCase(Locale.ROOT); }
    /**
     * Returns "" when signed out. A cached "owner" always wins. Otherwise the server metadata
     * value wins if it is exactly "owner" or "client", and failing that the cached value is used.
     * Example: cached "client" with metadata "owner" gives "owner"; cached "" with no metadata
     * gives "".
     */
    String accountRole() {
        if (cloud.userId().isEmpty()) return "";
        String cached = activity.store.prefs.getString(cloud.userId() + "_account_role", "");
        if (cached.equals("owner")) return cached;
        JSONObject user = cloud.session.optJSONObject("user");
        JSONObject metadata = user == null ? null : user.optJSONObject("user_metadata");
        String serverRole = metadata == null ? "" : metadata.optString("account_role");
        return serverRole.equals("owner") || serverRole.equals("client") ? serverRole : cached;
    }
    /**
     * True for any signed-in account whose role is not "owner", including one whose role is still
     * unknown ("").
     */
    boolean clientMode() { return !cloud.userId().isEmpty() && !accountRole().equals("owner"); }
    void clientHome() {
        release(); ownerSelected = false; activity.home();
    }
    void openForAccount() {
        // Reloads the stored gym before deciding, so show() or home starts from this account's
        // saved state.
        restore();
        if (accountRole().equals("owner")) { show(); return; }
        // Asks only whether at least one gym lists this user as owner; one row is enough.
        String query = "/rest/v1/bradetix_gyms?owner_id=eq." + cloud.userId() + "&select=id&limit=1";
        cloud.api(query, "GET", null, (response, error) -> {
            if (activity.isDestroyed()) return;
            JSONArray rows = response == null ? null : response.optJSONArray("rows");
            // A request error counts as not owning a gym here, but no role is cached for it.
            boolean owner = error == null && rows != null && rows.length() > 0;
            // The answer is cached as the role, so the next accountRole() call skips the query for
            // owners.
            if (error == null) activity.store.prefs.edit().putString(cloud.userId() + "_account_role", owner ? "owner" : "client").apply();
            if (owner) show(); else clientHome();
        });
    }

    void show() {
        // Gym management is blocked while a training session is running.
        if (activity.training.started) { activity.notice("Gym", "Najprv ukonči aktuálny tréning."); return; }
        // Only an explicit "client" role is refused; an unknown role ("") still reaches the owner
        // screen.
        if (!cloud.userId().isEmpty() && accountRole().equals("client")) {
            activity.notice("Účet klienta",
                    "Tento účet je klientsky. Správa gymu je dostupná iba účtu majiteľa."); return;
        }
        activity.screen = "GYM"; activity.orient(); activity.base("MÔJ GYM");
        LinearLayout content = activity.scrollContent(activity.widthDp());
        activity.section(content, "TVÔJ KLUB, TVOJI ĽUDIA", "Účet SOLO nie je automaticky členom gymu.");
        if (cloud.userId().isEmpty()) {
            content.addView(activity.text("Prihlás sa do účtu majiteľa alebo si vytvor samostatný účet majiteľa.", 16, 0xff8c9aa5));
            content.addView(activity.button("Prihlásiť sa", true, () -> activity.accountScreen(false)));
            content.addView(activity.button("Vytvoriť účet majiteľa", false, () -> activity.accountScreen(true, true)));
            return;
        }
        // The create button is added before the list loads, so an owner can add a gym even if the
        // request fails.
        LinearLayout actions = activity.row(); actions.addView(activity.button("+ Vytvoriť gym", true, this::create)); content.addView(actions);
        TextView status = activity.text("Načítavam tvoje gymy…", 14, 0xff8c9aa5); content.addView(status);
        cloud.api("/rest/v1/bradetix_gyms?owner_id=eq." + cloud.userId() + "&select=id,name,join_code&order=created_at", "GET", null, (response, error) -> {
            // The response may arrive after the user has left the screen, so it is dropped unless
            // the GYM screen is still showing.
            if (activity.isDestroyed() || !activity.screen.equals("GYM")) return;
            if (error != null) { status.setText(error); return; }
            JSONArray rows = response.optJSONArray("rows");
            if (rows == null || rows.length() == 0) {
                // No gym yet: finish the gym setup remembered at owner registration.
                String pendingGym = activity.store.prefs.getString(pendingKey("pending_owner_gym_"), "");
                status.setText("DOKONČI NASTAVENIE SVOJHO GYMU");
                // The pending gym is created only if a name was stored for this email and no
                // creation is already running, so calling show() again during the request does not
                // send a second POST.
                if (!pendingGym.isEmpty() && !creatingOwnerGym) {
                    creatingOwnerGym = true;
                    String pendingRoom = activity.store.prefs.getString(
                            pendingKey("pending_owner_room_"), "Sála 1");
                    status.setText("Vytváram gym " + pendingGym + "…");
                    cloud.api("/rest/v1/bradetix_gyms", "POST", json("name", pendingGym),
                            (created, creationError) -> {
                                creatingOwnerGym = false;
                                if (creationError != null) { status.setText(creationError); return; }
                                // After a successful creation the pending keys are removed so the
                                // gym is not created again, and the onboarding flag is set for the
                                // next pass.
                                room = pendingRoom; activity.store.prefs.edit().putString("room", room)
                                        .remove(pendingKey("pending_owner_gym_"))
                                        .remove(pendingKey("pending_owner_room_"))
                                        .putBoolean(cloud.userId() +
                                        "_owner_onboarding", true).apply();
                                // Calls show() again. The fresh list now has one row, so the
                                // single-gym branch selects it and reads the onboarding flag.
                                show();
                            });
                }
                return;
            }
            // With exactly one gym the owner goes straight to its screen. The onboarding flag is
            // read and cleared at once, so its notice appears only after the first creation.
            if (rows.length() == 1) {
                JSONObject gym = rows.optJSONObject(0);
                boolean onboarding = activity.store.prefs.getBoolean(cloud.userId() + "_owner_onboarding", false);
                activity.store.prefs.edit().remove(cloud.userId() + "_owner_onboarding").apply();
                select(gym);
                if (onboarding) activity.notice("Gym je vytvorený", "Teraz dokonči nastavenie miestnosti, bicyklov, tréningov, bodov, sezóny a pozvánky pre klientov.");
                return;
            }
            status.setText("VYBER GYM");
            // With several gyms each one becomes a link, and the gym matching the stored gymId is
            // marked as selected with its room.
            for (int i = 0; i < rows.length(); i++) {
                JSONObject gym = rows.optJSONObject(i);
                activity.homeLink(content, gym.optString("name"),
                        gym.optString("id").equals(gymId) ? "Vybraný gym • " + room : "Spravovať klientov a tréningy",
                        () -> select(gym));
            }
        });
    }

    void create() {
        LinearLayout content = activity.column(); activity.padded(content, 16);
        EditText name = activity.input(content, "Názov gymu", "", InputType.TYPE_CLASS_TEXT);
        new StudioDialog(activity).setTitle("Nový gym").setView(content).setPositiveButton("Vytvoriť", (d, w) -> {
            String value = name.getText().toString().trim();
            // Names must be 1 to 100 characters after trimming; an invalid name shows a notice and
            // nothing is sent.
            if (value.isEmpty() || value.length() > 100) { activity.notice("Gym", "Zadaj názov do 100 znakov."); return; }
            cloud.api("/rest/v1/bradetix_gyms", "POST", json("name", value), (response, error) -> {
                // On success show() reloads the list, which selects the gym directly if it is the
                // owner's only one.
                if (error != null) activity.notice("Gym", error); else show();
            });
        }).setNegativeButton("Zrušiť", null).show();
    }

    void select(JSONObject gym) {
        // release() runs first so any sensor lease held for the previous gym is handed back before
        // gymId changes. rooms.restore() runs after the new gymId is set.
        release(); ownerSelected = true; gymId = gym.optString("id"); gymName = gym.optString("name"); rooms.restore();
        // The owner UI flag is stored with the gym so the choice survives a restart for this user.
        activity.store.prefs.edit().putString(cloud.userId() + "_gym", gymId)
                .putString(cloud.userId() + "_gym_name", gymName)
                .putBoolean(cloud.userId() + "_owner_ui", true).apply();
        activity.screen = "GYM"; activity.orient(); activity.base("MAJITEĽ • " + gymName);
        LinearLayout content = activity.scrollContent(activity.widthDp());
        activity.section(content, gymName, room + " • majiteľské prostredie");
        activity.section(content, "PROFIL A PERSONALIZÁCIA",
                "Názov gymu a miestnosť tohto zariadenia.");
        activity.homeLink(content, "Názov gymu", gymName, () -> gymProfile(gym));
        activity.section(content, "ĽUDIA A PRÍSTUP", "Klienti patria pod tvoj gym a členstvo schvaľuješ ty.");
        activity.homeLink(content, "Členovia a žiadosti", "Schváliť, zamietnuť alebo načítať športový profil",
                this::members);
        activity.homeLink(content, "Pridať lokálnych klientov",
                "Priradiť uložené profily k tomuto gymu", this::localMembers);
        activity.homeLink(content, "QR pozvánka do gymu",
                "Klient naskenuje kód a ty schváliš členstvo", () -> showInvite(gym.optString("join_code")));
        activity.section(content, "PRIESTOR A TECHNIKA",
                "Nastavenie tabletu, bicyklov a kadenciometrov.");
        activity.homeLink(content, "Miestnosti · vybrať alebo pridať", room, rooms::show);
        activity.homeLink(content, "Účastníci miestnosti", room + " · spoločný zoznam pre tablety",
                rooms::editRoster);
        activity.homeLink(content, "Bicykle a kadenciometre",
                "Nastaviť 1–24 bicyklov a priradiť snímače", activity.bikes::settings);
        activity.section(content, "TRÉNINGY, BODY A SEZÓNA",
                "Pravidlá, ciele, odmeny a PULZI.");
        activity.homeLink(content, "Tréningy a sezóna", "Čas • cieľ • bonus • sezónna odmena", activity.seasons::ownerSettings);
        activity.homeLink(content, "20 úrovní PULZIHO", "Nastaviť bodové hranice pre tento gym", rewards::settings);
        activity.homeLink(content, "Ciele a bonusy",
                "Nastaviť cieľ • potvrdiť odovzdanie odmeny", rewards::ownerGoals);
        activity.homeLink(content, "Sezóna a archív",
                "Kompletný rebríček • prestávka pri chorobe",
                () -> activity.seasons.board(gymId, gymName, null));
        content.addView(activity.button("Otvoriť tréningové štúdio", true, activity::home));
        // The join code from the server row is shown as selectable text, so it can be copied
        // without the QR dialog.
        TextView code = activity.text("6-MIESTNY KÓD GYMU\n" + gym.optString("join_code"), 16, 0xffe6ff00);
        code.setTextIsSelectable(true); activity.padded(code, 16); content.addView(code);
        content.addView(activity.text("Kód klient vloží do svojho PULZONU. Žiadosť musíš následne schváliť. Pri dvoch tabletoch vyber rovnaký gym a miestnosť. Každý tablet automaticky pripojí najviac 20 voľných registrovaných pásov. Zdieľanie miestností a rezervácia pásov vyžadujú internet.",
                14, 0xff8c9aa5));
    }

    void gymProfile(JSONObject gym) {
        LinearLayout content = activity.column();
        activity.padded(content, 16);
        EditText name = activity.input(content, "Názov gymu", gymName, InputType.TYPE_CLASS_TEXT);
        new StudioDialog(activity).setTitle("Profil gymu").setView(content)
                .setPositiveButton("Uložiť", (dialog, which) -> {
                    String value = name.getText().toString().trim();
                    if (value.isEmpty() || value.length() > 100) {
                        activity.notice("Profil gymu", "Zadaj názov do 100 znakov."); return;
                    }
                    // Only the gym whose id equals the current gymId is renamed.
                    cloud.api("/rest/v1/bradetix_gyms?id=eq." + gymId, "PATCH", json("name", value),
                            (response, error) -> {
                                if (error != null) activity.notice("Profil gymu", error);
                                else {
                                    gymName = value;
                                    activity.store.prefs.edit()
                                            .putString(cloud.userId() + "_gym_name", gymName).apply();
                                    // The cached row object is updated so select(gym) redraws the
                                    // owner screen with the new name; select also saves the name
                                    // again and runs release().
                                    try { gym.put("name", gymName); } catch (JSONException ignored) { }
                                    select(gym);
                                }
                            });
                }).setNegativeButton("Zrušiť", null).show();
    }
    void chooseRoom() { rooms.show(); }

    /**
     * Opens the join screen with an empty code field.
     */
    void join() { join(""); }
    void join(String presetCode) {
        // Membership requests need an account, so a signed-out user is sent to sign-in first.
        if (cloud.userId().isEmpty()) {
            activity.accountScreen(false);
            activity.notice("Gym", "Najprv sa prihlás do svojho účtu, potom naskenuj QR alebo vlož kód gymu.");
            return;
        }
        activity.screen = "JOIN_GYM"; activity.orient(); activity.base("PRIPOJIŤ SA KU GYMU");
        LinearLayout content = activity.scrollContent(activity.widthDp());
        LinearLayout[] columns = activity.splitColumns(content);
        activity.section(columns[0], "TVOJ GYM JE NA DOSAH", "QR kód iba pripraví žiadosť. Členstvo schvaľuje majiteľ.");
        // The scan result is not handled here; it comes back through the activity once
        // IntentIntegrator returns.
        columns[0].addView(activity.button("Naskenovať QR gymu", true, () ->
                new IntentIntegrator(activity).setDesiredBarcodeFormats("QR_CODE")
                        .setPrompt("BRADETIX • naskenuj QR kód svojho gymu")
                        .setBeepEnabled(false).setOrientationLocked(false).initiateScan()));
        String suggestedName = "";
        // Pre-fills the nickname from a local profile linked to this account; if several match,
        // the last one wins.
        for (Training.Rider rider : activity.profiles) {
            if (rider.cloudId.equals(cloud.userId())) suggestedName = rider.name;
        }
        EditText codeInput = activity.input(columns[1], "6-miestny kód gymu alebo BRADETIX QR",
                presetCode, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        EditText nickInput = activity.input(columns[1], "Meno alebo prezývka", suggestedName,
                InputType.TYPE_CLASS_TEXT);
        TextView info = activity.text("Členstvom umožníš majiteľovi používať tvoj športový profil pri tréningu a spravovať gymové body a odmeny.",
                15, 0xff8c9aa5);
        columns[1].addView(info);
        // A Java local cannot be used inside its own initializer, so the button is created with a
        // no-op action and the real listener, which disables and re-enables this same button, is
        // attached afterwards.
        Button send = activity.button("Požiadať o členstvo", true, () -> { });
        columns[1].addView(send);
        send.setOnClickListener(ignored -> {
            try {
                // GymInvite.code extracts the code from the text. Any exception it throws, or the
                // empty or over-64-character nickname check below, ends in the same catch message.
                String code = GymInvite.code(codeInput.getText().toString());
                String nick = nickInput.getText().toString().trim();
                if (nick.isEmpty() || nick.length() > 64) throw new IllegalArgumentException();
                // Disabled while the request runs, so repeated taps cannot send duplicate
                // requests; the callback enables it again whether the request succeeded or not.
                send.setEnabled(false);
                cloud.api("/rest/v1/rpc/bradetix_request_membership_short", "POST",
                        json("join_code", code, "nickname", nick), (response, error) -> {
                            send.setEnabled(true);
                            if (error != null) info.setText(error);
                            else {
                                activity.home();
                                activity.notice("Členstvo", response.optString("gym") + " • "
                                        + status(response.optString("status")));
                            }
                        });
            } catch (Exception e) { info.setText("Skontroluj 6-miestny kód gymu a meno."); }
        });
    }

    void showInvite(String code) {
        try {
            LinearLayout content = activity.column();
            activity.padded(content, 20); content.setGravity(Gravity.CENTER);
            ImageView image = new ImageView(activity);
            // Encodes the invite link, not just the code, as a 720×720 QR bitmap; the view then
            // scales it to 320 dp on tablets or 230 dp otherwise.
            image.setImageBitmap(new BarcodeEncoder().encodeBitmap(
                    GymInvite.link(code), BarcodeFormat.QR_CODE, 720, 720));
            content.addView(image, new LinearLayout.LayoutParams(
                    activity.dp(activity.tablet() ? 320 : 230), activity.dp(activity.tablet() ? 320 : 230)));
            activity.section(content, gymName, "V PULZONE otvor Pripojiť sa ku gymu → Naskenovať QR.");
            TextView fallback = activity.text(code, 16, 0xfff3f6f8);
            fallback.setTextIsSelectable(true); content.addView(fallback);
            content.addView(activity.button("Kopírovať pozývací kód", false, () -> {
                ((ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("BRADETIX pozvánka", code));
                activity.message("Kód skopírovaný");
            }));
            activity.showContent("Pozvánka do gymu", content);
        } catch (Exception e) { activity.notice("QR kód", "Kód sa nepodarilo zobraziť."); }
    }
    /**
     * Lists the signed-in user's memberships as one "gym • status" line each, or a placeholder
     * text when there are none.
     */
    void memberships() {
        cloud.api("/rest/v1/bradetix_memberships?user_id=eq." + cloud.userId() + "&select=gym_name,status", "GET", null, (response, error) -> {
            if (error != null) { activity.notice("Členstvá", error); return; }
            JSONArray rows = response.optJSONArray("rows"); StringBuilder text = new StringBuilder();
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                text.append(row.optString("gym_name")).append(" • ").append(status(row.optString("status"))).append('\n');
            }
            activity.notice("Moje členstvá", text.length() == 0 ? "Zatiaľ nemáš žiadne členstvo." : text.toString());
        });
    }

    void members() {
        // The gym id is copied into a local, so the dialog actions and follow-up requests keep
        // using the gym that was open when the list was loaded, even if gymId changes later.
        String gym = gymId;
        cloud.api("/rest/v1/bradetix_memberships?gym_id=eq." + gym + "&select=user_id,display_name,status&order=created_at", "GET", null, (response, error) -> {
            if (error != null) { activity.notice("Členovia", error); return; }
            LinearLayout content = activity.column(); activity.padded(content, 16);
            JSONArray rows = response.optJSONArray("rows");
            if (rows == null || rows.length() == 0) content.addView(activity.text("Zatiaľ nie sú žiadne žiadosti.", 15, 0xff8c9aa5));
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                activity.homeLink(content, row.optString("display_name"), status(row.optString("status")), () ->
                        new StudioDialog(activity).setTitle(row.optString("display_name"))
                                .setItems(new String[] { "Schváliť členstvo",
                                        "Načítať športový profil",
                                        "Zamietnuť členstvo" }, (dialog, which) -> {
                                    // Item 1 only imports the profile; items 0 and 2 update the
                                    // membership status to approved and rejected.
                                    if (which == 1) {
                                        importMember(gym, row.optString("user_id"));
                                        return;
                                    }
                                    String newStatus = which == 0 ? "approved" : "rejected";
                                    cloud.api("/rest/v1/bradetix_memberships?gym_id=eq." + gym + "&user_id=eq." + row.optString("user_id"), "PATCH", json("status", newStatus), (ignored, updateError) -> {
                                        if (updateError != null) activity.notice("Členstvo", updateError);
                                        else { if (which == 2) for (Training.Rider rider : activity.profiles) if (rider.cloudId.equals(row.optString("user_id")) && rider.gymId.equals(gym)) rider.gymId = ""; activity.store.saveProfiles(activity.profiles); members(); }
                                    });
                                }).show());
            }
            activity.showContent("Členovia gymu", content);
        });
    }

    void importMember(String gym, String user) {
        cloud.api("/rest/v1/bradetix_profiles_current?user_id=eq." + user + "&select=*", "GET", null, (response, error) -> {
            if (error != null) { activity.notice("Profil", error); return; }
            JSONArray rows = response.optJSONArray("rows");
            // Exactly one current-profile row is required; zero rows are reported as not yet
            // approved or an incomplete profile.
            if (rows == null || rows.length() != 1) {
                activity.notice("Profil", "Najprv schváľ členstvo. Klient musí mať vyplnený športový profil.");
                return;
            }
            try {
                JSONObject profile = rows.getJSONObject(0);
                Training.Rider target = null;
                // Reuses a local profile already linked to this account, so importing twice
                // updates it rather than adding a copy.
                for (Training.Rider rider : activity.profiles) {
                    if (rider.cloudId.equals(user)) target = rider;
                }
                boolean created = target == null;
                // New riders get the id "account:" plus the user id.
                if (target == null) target = new Training.Rider("account:" + user,
                        profile.getString("display_name"));
                target.name = profile.getString("display_name");
                target.cloudId = user; target.gymId = gym;
                target.birthDate = profile.getString("birth_date");
                // Age is computed from the birth date at import time, so it is not kept in step
                // automatically afterwards.
                target.age = ProfileRules.age(target.birthDate, LocalDate.now()); target.weight = profile.getDouble("weight_kg");
                target.female = profile.getString("sex").equals("female");
                // A missing hrmax_mode counts as "manual"; only "auto" switches on automatic
                // maximum heart rate.
                target.automaticMaxHr = "auto".equals(profile.optString("hrmax_mode", "manual"));
                target.maxHr = ProfileRules.maximum(target.birthDate, target.automaticMaxHr,
                        profile.getInt("max_hr"), LocalDate.now());
                // A new rider is added only after every field parsed. A missing required field
                // raises a JSONException and skips the add.
                if (created) activity.profiles.add(target);
                // A failed save is turned into an exception so the user sees the failure notice
                // instead of the success message.
                if (!activity.store.saveProfiles(activity.profiles)) throw new IllegalStateException();
                activity.notice("Profil", target.name
                        + " je pripravený v Účastníkoch. Priraď mu pás.");
            } catch (Exception e) {
                activity.notice("Profil", "Profil nie je kompletný alebo sa ho nepodarilo uložiť.");
            }
        });
    }


    /**
     * Only profiles not linked to an account are offered, and each starts checked if it already
     * belongs to the current gym.
     */
    void localMembers() {
        List<Training.Rider> locals = new ArrayList<>();
        for (Training.Rider rider : activity.profiles) if (rider.cloudId.isEmpty()) locals.add(rider);
        String[] names = new String[locals.size()];
        boolean[] selected = new boolean[locals.size()];
        for (int i = 0; i < locals.size(); i++) {
            names[i] = locals.get(i).name;
            selected[i] = gymId.equals(locals.get(i).gymId);
        }
        new StudioDialog(activity).setTitle("Klienti gymu • " + gymName)
                .setMultiChoiceItems(names, selected, (dialog, which, checked) -> selected[which] = checked)
                .setPositiveButton("Uložiť", (dialog, which) -> {
                    // Checked profiles move to this gym. Unchecked ones are cleared only if they
                    // were in this gym, so a profile belonging to another gym stays there.
                    // Example: unchecked A in this gym becomes "", unchecked B in gym X keeps X.
                    for (int i = 0; i < locals.size(); i++) {
                        if (selected[i]) locals.get(i).gymId = gymId;
                        else if (locals.get(i).gymId.equals(gymId)) locals.get(i).gymId = "";
                    }
                    activity.store.saveProfiles(activity.profiles);
                }).setNegativeButton("Zrušiť", null).show();
    }

    /**
     * With no gym selected only unlinked local profiles qualify; with a gym, any profile whose
     * gymId matches qualifies.
     */
    List<Training.Rider> eligible() {
        List<Training.Rider> result = new ArrayList<>();
        for (Training.Rider rider : activity.profiles) if (gymId.isEmpty() ? rider.cloudId.isEmpty() : gymId.equals(rider.gymId)) result.add(rider);
        return result;
    }

    /**
     * Runs the callback once the straps are leased. Demo training, or training without a gym,
     * needs no lease and runs it at once.
     */
    void connect(Runnable runnable) {
        if (activity.training.demo || activity.training.gymId.isEmpty()) { runnable.run(); return; }
        // Only one lease request is in flight at a time; later callers wait in the queue.
        if (leasing) { pendingConnections.add(runnable); return; }
        leaseWanted = true; leasing = true; int requestGeneration = generation; JSONArray addresses = new JSONArray();
        // Only riders with a known heart-rate address are sent, read at the moment of the request.
        for (Training.Stats stats : activity.training.riders) if (!stats.rider.hrAddress.isEmpty()) addresses.put(stats.rider.hrAddress);
        // The session key is the booking when one is set, otherwise "manual:" plus this device id.
        cloud.api("/rest/v1/rpc/bradetix_lease_sensors", "POST", json("gym", gymId, "device", device, "session_key", booking.isEmpty() ? "manual:" + device : booking, "room", room, "addresses", addresses, "release", false), (response, error) -> {
            // Ignore answers to a lease request made before the last release.
            if (requestGeneration != generation) return; leasing = false;
            // On error the queue is dropped. If no lease has ever succeeded (deadline 0) the wish
            // is cancelled and a dialog is shown; during a renewal only a short message appears
            // and the lease stays wanted so tick can retry.
            if (error != null) { pendingConnections.clear(); if (leaseDeadline == 0) leaseWanted = false; activity.message(error); if (leaseDeadline == 0) activity.notice("Pripojenie pásov", error); return; }
            // A success holds the straps for 75 s and schedules renewal after 30 s, both measured
            // from the answer's arrival.
            leaseDeadline = SystemClock.elapsedRealtime() + 75000; renewAt = SystemClock.elapsedRealtime() + 30000;
            // Callbacks queued during the request may involve riders added since, so another lease
            // request is made, which reads the riders again; then the original and the queued
            // callbacks run in order.
            if (!pendingConnections.isEmpty()) { List<Runnable> queued = new ArrayList<>(pendingConnections); pendingConnections.clear(); connect(() -> { runnable.run(); for (Runnable later : queued) later.run(); }); }
            else runnable.run();
        });
    }

    /**
     * Sensor data counts only in demo, without a gym, or while a wanted lease has not reached its
     * deadline.
     */
    boolean canMeasure() {
        return activity.training.demo || activity.training.gymId.isEmpty()
                || (leaseWanted && leaseDeadline > SystemClock.elapsedRealtime());
    }

    /**
     * now must come from SystemClock.elapsedRealtime, the clock used to set the deadlines.
     */
    void tick(long now) {
        if (!leaseWanted || gymId.isEmpty()) return;
        // Expiry wins over renewal. Raising generation discards any answer still in flight, and
        // the riders' sensors are disconnected. Example: a lease granted at 0 s, failing renewals
        // at 30, 45 and 60 s, expires at 75 s.
        if (now >= leaseDeadline && leaseDeadline > 0) {
            generation++; leasing = false; pendingConnections.clear(); leaseWanted = false;
            if (activity.training.running) activity.pauseTraining();
            activity.sensors.disconnectAll();
            activity.notice("Tréning pozastavený", "Nepodarilo sa obnoviť rezerváciu pásov. Skontroluj internet a pripoj senzory znova.");
        } else if (now >= renewAt && !leasing) { renewAt = now + 15000; connect(() -> { }); }
    }

    void release() {
        // Stops room scanning and the bikes, and raises generation so pending lease answers are
        // ignored. Resetting the deadlines to 0 marks that no lease is held.
        rooms.cancelScan(); if (activity.bikes != null) activity.bikes.end(); generation++; pendingConnections.clear(); leasing = false; leaseWanted = false;
        leaseDeadline = 0; renewAt = 0;
        // The server is told to free this device's straps only when a gym and account are known;
        // the reply is ignored.
        if (!gymId.isEmpty() && !cloud.userId().isEmpty()) cloud.api("/rest/v1/rpc/bradetix_lease_sensors", "POST", json("gym", gymId, "device", device, "session_key", "release", "room", room, "addresses", new JSONArray(), "release", true), (ignored, error) -> { });
    }

    void close() { release(); }
    /**
     * Takes alternating key and value arguments; keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException on the last key. A JSONException is rethrown as
     * IllegalArgumentException.
     */
    static JSONObject json(Object... values) { JSONObject object = new JSONObject(); try { for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]); } catch (JSONException error) { throw new IllegalArgumentException(error); } return object; }
    /**
     * Any value other than "approved" or "rejected", including an empty one, is shown as waiting
     * for approval.
     */
    static String status(String value) { return value.equals("approved") ? "Schválený" : value.equals("rejected") ? "Zamietnutý" : "Čaká na schválenie"; }
}
