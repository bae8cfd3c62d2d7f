/*
 * Builds the display-and-controls settings dialog from cards of switches and radio groups, each
 * bound to one key in activity.store.prefs. Every change is written at once with apply() and
 * followed by refresh(), so tiles, solo metrics and the projector redraw while the dialog is still
 * open. show() lays the cards out through columns(), side by side on wide screens and stacked
 * otherwise. Choices for the solo live metric also follow the running solo workout, and dismissing
 * the dialog re-orients and rebuilds the dashboard on workout screens.
 */
package sk.bradetix.app;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

/** Settings UI and display preferences. */
final class DisplaySettings {

    /**
     * Adds a titled, padded panel to parent with 8dp above and below, then heading and help text;
     * callers add their controls to the returned box so they appear under the help text.
     */
    static LinearLayout card(MainActivity activity, LinearLayout parent, String title, String help) {
        LinearLayout box = activity.column();
        box.setTag("settings-card-" + title);
        activity.padded(box, 14);
        box.setBackground(activity.panel(0xff1b232b, 0xff34424e));
        LinearLayout.LayoutParams boxp = new LinearLayout.LayoutParams(-1, -2);
        boxp.setMargins(0, activity.dp(8), 0, activity.dp(8));
        parent.addView(box, boxp);
        TextView heading = activity.text(title, 16, 0xffe6ff00);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(heading);
        TextView description = activity.text(help, 12, 0xff8c9aa5);
        description.setPadding(0, activity.dp(5), 0, activity.dp(10));
        box.addView(description);
        return box;
    }

    /**
     * Redraws everything that reads display preferences; soloMetrics and projector are
     * null-checked because they may be absent.
     */
    static void refresh(MainActivity activity) {
        for (RiderTile tile : activity.tiles) tile.invalidate();
        if (activity.soloMetrics != null) activity.soloMetrics.invalidate();
        if (activity.projector != null) activity.projector.tick();
    }

    /**
     * Builds one switch row bound to a boolean preference and saves every change right away.
     */
    static void toggle(MainActivity activity, LinearLayout parent, String label, String key, boolean fallback) {
        LinearLayout row = activity.row();
        row.setMinimumHeight(activity.dp(52));
        row.setPadding(0, activity.dp(4), 0, activity.dp(4));
        Switch box = new Switch(activity);
        box.setTag(key);
        box.setContentDescription(label);
        // Keys prefixed live_ or video_ (except the show_points ones) fall back to the unprefixed
        // key saved earlier: for "live_show_current" the default is the stored "show_current", or
        // fallback when that is missing too; "live_show_points" uses fallback directly.
        boolean legacy = (key.startsWith("live_") || key.startsWith("video_")) && !key.endsWith("show_points");
        boolean base = legacy ? activity.store.prefs.getBoolean(key.substring(key.indexOf("_") + 1), fallback) : fallback;
        // Set before the listener is attached, so loading the stored state does not write it back
        // or trigger a refresh.
        box.setChecked(activity.store.prefs.getBoolean(key, base));
        box.setThumbTintList(tint());
        row.addView(box, new LinearLayout.LayoutParams(activity.dp(56), activity.dp(48)));
        TextView text = activity.text(label, 14, 0xfff3f6f8);
        text.setPadding(activity.dp(12), 0, 0, 0);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        // Tapping anywhere on the row flips the switch, which fires the change listener below, so
        // both paths persist the value the same way.
        row.setOnClickListener(v -> box.setChecked(!box.isChecked()));
        box.setOnCheckedChangeListener((button, checked) -> {
            activity.store.prefs.edit().putBoolean(key, checked).apply();
            DisplaySettings.refresh(activity);
            if (key.equals("auto_hide")) {
                // The bar must never become inaccessible: disabling auto-hide
                // keeps it visible immediately; enabling starts a fresh timer.
                if (!checked) activity.showDock();
                else activity.scheduleDock();
            }
        });
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * The first matching state wins: checked takes the first colour, and the empty state set
     * matches everything else.
     */
    static ColorStateList tint() {
        return new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{0xffe6ff00, 0xff8c9aa5});
    }

    /**
     * Builds a radio group for a string preference; labels must have at least as many entries as
     * values, and if the stored value matches none of them no button is checked.
     */
    static void choices(MainActivity activity, LinearLayout parent, String key, String[] values, String[] labels, String fallback) {
        RadioGroup group = new RadioGroup(activity);
        group.setTag("choices-" + key);
        String current = activity.store.prefs.getString(key, fallback);
        // When SOLO is open, make the settings reflect the session's own
        // live metric instead of the global preference.
        if (key.equals("solo_live_metric") && activity.screen.equals("SOLO") && !activity.soloVideo() && activity.training.solo != null)
            current = activity.training.solo.primary;
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            RadioButton choice = new RadioButton(activity);
            // RadioGroup keeps its buttons exclusive by view id, so each button needs a unique one
            // before it is checked.
            choice.setId(View.generateViewId());
            choice.setTag(key + ":" + value);
            choice.setText(labels[i]);
            choice.setTextColor(0xfff3f6f8);
            choice.setTextSize(14);
            choice.setGravity(Gravity.CENTER_VERTICAL);
            choice.setButtonTintList(tint());
            choice.setPadding(activity.dp(2), activity.dp(6), activity.dp(6), activity.dp(6));
            choice.setMinHeight(activity.dp(48));
            group.addView(choice, new RadioGroup.LayoutParams(-1, -2));
            choice.setChecked(value.equals(current));
            // A click listener rather than a checked-change listener, so the setChecked above
            // never saves; only a user tap does, and it also updates the open solo session's
            // primary metric.
            choice.setOnClickListener(v -> {
                activity.store.prefs.edit().putString(key, value).apply();
                if (key.equals("solo_live_metric") && activity.screen.equals("SOLO") && !activity.soloVideo() && activity.training.solo != null) activity.training.solo.primary = value;
                DisplaySettings.refresh(activity);
            });
        }
        parent.addView(group, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * On screens under 840dp wide both returned entries are the same layout, so cards meant to sit
     * side by side simply stack in one column.
     */
    static LinearLayout[] columns(MainActivity activity, LinearLayout single) {
        boolean narrow = activity.getResources().getConfiguration().screenWidthDp < 840;
        return narrow ? new LinearLayout[]{single, single} : activity.splitColumns(single);
    }

    static AlertDialog show(MainActivity activity) {
        // Tells the projector to wait while settings are open.
        if (activity.projector != null) activity.projector.waiting();
        LinearLayout body = activity.column();
        activity.padded(body, 16);
        body.addView(activity.text("Nastavenia sa ukladajú ihneď. Každý režim má vlastnú kartu.", 13, 0xff8c9aa5));
        // A one-slot array lets the projector button's lambda reach the dialog, which only exists
        // later; it is filled before show(), so a tap always finds it.
        final AlertDialog[] holder = new AlertDialog[1];
        Button projector = activity.button("Projektor · obraz pre klientov", false, () -> {
            holder[0].dismiss();
            if (activity.projector != null) activity.projector.controls();
        });
        projector.setTag("settings-projector");
        body.addView(projector);
        // LIVE and VIDEO settings are shown in adaptive columns.
        LinearLayout[] live = columns(activity, body);
        for (int part = 0; part < 2; part++) {
            String name = part == 0 ? "LIVE" : "VIDEO";
            // Produces keys such as "live_metric" and "video_show_battery", which go through
            // toggle's legacy fallback to the unprefixed keys.
            String prefix = name.toLowerCase(Locale.ROOT) + "_";
            LinearLayout box = card(activity, live[part], "BRADETIX " + name, "HLAVNÝ ÚDAJ · vždy viditeľný");
            choices(activity, box, prefix + "metric", MetricDisplay.VALUES, MetricDisplay.LABELS, "bpm");
            TextView extras = activity.text("DOPLNKOVÉ ÚDAJE · nezmenia bodovanie", 12, 0xff8c9aa5);
            extras.setPadding(0, activity.dp(12), 0, activity.dp(4));
            box.addView(extras);
            toggle(activity, box, "IMPULZY · body a svetelný rám", prefix + "show_points", true);
            toggle(activity, box, "Aktuálny tep · doplnkové údaje", prefix + "show_current", true);
            toggle(activity, box, "Priemerný tep · doplnkový údaj", prefix + "show_average", true);
            toggle(activity, box, "Batéria pásu", prefix + "show_battery", true);
            toggle(activity, box, "Signál pásu", prefix + "show_signal", true);
        }
        LinearLayout[] solo = columns(activity, body);
        String legacy = activity.store.prefs.getString("hr_display", "both");
        // The older hr_display setting seeds both solo defaults: "percent" stays "percent", and
        // any other value, including its default "both", becomes "bpm".
        String soloDefault = legacy.equals("percent") ? "percent" : "bpm";
        LinearLayout soloLive = card(activity, solo[0], "BRADETIX SOLO LIVE", "Hlavný údaj bez videa. Športové údaje vyberieš aj dotykom počas tréningu.");
        String[] soloValues = MetricDisplay.VALUES;
        String[] soloLabels = MetricDisplay.LABELS;
        // With a solo workout open on the SOLO screen without video, the live choices are limited
        // to what that workout can show: 8 outdoor or 6 indoor values, plus "interval" when
        // intervals exist (e.g. indoor with intervals gives 7).
        if (activity.screen.equals("SOLO") && !activity.soloVideo() && activity.training.solo != null) {
            SoloWorkout workout = activity.training.solo;
            soloValues = workout.outdoor() ? new String[]{"distance", "time", "speed", "pace", "bpm", "percent", "kcal", "average"}
                    : new String[]{"time", "bpm", "percent", "kcal", "average", "cadence"};
            if (workout.intervals != null) { String[] extended = Arrays.copyOf(soloValues, soloValues.length + 1);
                extended[extended.length - 1] = "interval"; soloValues = extended; }
            soloLabels = new String[soloValues.length];
            for (int i = 0; i < soloValues.length; i++) soloLabels[i] = SoloDashboard.title(soloValues[i]);
        }
        choices(activity, soloLive, "solo_live_metric", soloValues, soloLabels, soloDefault);
        choices(activity, card(activity, solo[1], "BRADETIX SOLO VIDEO", "Hlavný údaj vedľa kadencie. RPM zostáva viditeľné."), "solo_video_metric", MetricDisplay.VALUES, MetricDisplay.LABELS, soloDefault);
        LinearLayout shared = card(activity, body, "SPOLOČNÉ PRE SOLO", "Platí pre oba režimy SOLO. Zvolený hlavný údaj zostáva viditeľný.");
        toggle(activity, shared, "Kalórie · doplnkový údaj", "show_calories", true);
        toggle(activity, shared, "IMPULZY · body a svetelný rám", "show_points", true);
        LinearLayout[] setup = columns(activity, body);
        LinearLayout seasonal = card(activity, setup[0], "VZHĽAD A PULZI", "Sezónny doplnok je priamo na Pulzim aj bez animácie.");
        toggle(activity, seasonal, "Animovaný PULZI · úvod aj tréning", "pulzi_motion", true);
        choices(activity, seasonal, "seasonal", new String[]{"off", "auto", "hearts", "easter", "pumpkin", "snow"}, new String[]{"Bez sezónneho doplnku", "Automaticky podľa kalendára", "Valentín · srdce na bruchu", "Veľká noc · uši a vajíčko", "Halloween · tekvicová hlava", "Vianoce · Santa čiapka"}, "off");
        LinearLayout control = card(activity, setup[1], "OVLÁDANIE", "Skrytú lištu zobrazíš dotykom obrazovky.");
        // Its change listener in toggle also shows the dock at once or restarts its timer.
        toggle(activity, control, "Skryť ovládanie po 4 sekundách", "auto_hide", true);
        // Portrait rotation for LIVE is offered only on non-tablet devices.
        if (!activity.tablet()) toggle(activity, control, "LIVE · povoliť otočenie na výšku", "live_rotate", false);
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(body);
        AlertDialog dialog = new StudioDialog(activity).setTitle("Obrazovka a ovládanie")
                .setView(scroller).setPositiveButton("Hotovo", null).create();
        holder[0] = dialog;
        // Runs however the dialog closes, so the workout screen is re-oriented and rebuilt, and
        // the dock shown when auto-hide is off, even after a back press.
        dialog.setOnDismissListener(ignored -> {
            if (activity.workoutScreen()) {
                activity.orient();
                activity.dashboard();
            }
            DisplaySettings.refresh(activity);
            // Restore the dock immediately if auto-hide is disabled.
            if (!activity.store.prefs.getBoolean("auto_hide", true)) activity.showDock();
        });
        dialog.show();
        return dialog;
    }
}
