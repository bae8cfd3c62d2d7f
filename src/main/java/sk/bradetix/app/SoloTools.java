/*
 * Builds the dialogs for a solo workout's interval timer and its set journal, plays a tone when
 * the interval phase changes, and formats both as summary text. Every entry point reads and
 * changes the SoloWorkout held in training.solo. intervals() and edit() build forms from field()
 * rows and attach the save handler only after show(), so a rejected value leaves the dialog open
 * with an error on a field. tick() relies on solo.lastIntervalPhase, which intervals() resets to
 * -1. journal() lists solo.sets and hands each row to edit(), which writes the set back,
 * checkpoints and reopens journal().
 */
package sk.bradetix.app;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class SoloTools {
    /**
     * Adds a label row and then a single-line input to root, and returns the input. With number
     * set, the keyboard also allows a decimal point, even for fields whose text is later read with
     * Integer.parseInt.
     */
    static EditText field(MainActivity a, LinearLayout root, String label, String value, boolean number) {
        root.addView(a.text(label, 16, 0xFFF3F6F8));
        EditText edit = new EditText(a);
        edit.setTextColor(0xFFF3F6F8);
        edit.setSingleLine(true);
        edit.setText(value);
        if (number) edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        root.addView(edit);
        return edit;
    }

    /**
     * While the training is running, this only shows the current plan read-only, because the plan
     * is fixed once the workout starts. Otherwise it opens a form prefilled from the existing
     * plan, or 40 s work, 20 s rest and 8 rounds when there is none.
     */
    static void intervals(MainActivity a) {
        SoloWorkout solo = a.training.solo;
        if (solo == null) return;
        if (a.training.started) {
            a.notice("Intervaly", solo.intervals == null ? "Intervaly nastav pred spustením tréningu." :
                    solo.intervals.label(a.training.activeMs) + "\nNastavenie sa počas tréningu nemení. Pauza zastaví aj interval.");
            return;
        }
        LinearLayout root = a.column();
        a.padded(root, 20);
        IntervalPlan current = solo.intervals;
        EditText work = field(a, root, "Čas cvičenia (sekundy)", current == null ? "40" : "" + current.workSeconds, true);
        EditText rest = field(a, root, "Oddych medzi kolami (sekundy)", current == null ? "20" : "" + current.restSeconds, true);
        EditText rounds = field(a, root, "Počet kôl", current == null ? "8" : "" + current.rounds, true);
        root.addView(a.text("Po poslednom kole sa intervaly dokončia. Celý tréning ukončíš ručne. Zvuk používa hlasitosť médií.", 14, 0xFF8C9AA5));
        CheckBox sound = new CheckBox(a);
        sound.setText("Zvuk pri zmene fázy");
        sound.setTextColor(0xFFF3F6F8);
        sound.setChecked(solo.intervalSound);
        root.addView(sound);
        ScrollView sv = new ScrollView(a); sv.addView(root);
        // A one-slot array lets the click lambda below reach the dialog that is created in the
        // same statement.
        final AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = new StudioDialog(a).setTitle("SOLO · intervaly").setView(sv)
                .setPositiveButton("Uložiť", null)
                .setNeutralButton("Bez intervalov", (d, i) -> {
                    solo.intervals = null;
                    // Removing the plan also stops "interval" from being the primary view, falling
                    // back to "time".
                    if (solo.primary.equals("interval")) solo.primary = "time";
                    a.refresh();
                })
                .setNegativeButton("Späť", null).create();
        dialog[0].show();
        // getButton returns a button only after show(). Replacing the listener here stops the
        // dialog from closing by itself on a failed save.
        dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // NumberFormatException is a subclass of IllegalArgumentException, so unparseable
                // text is caught below along with anything IntervalPlan rejects.
                solo.intervals = new IntervalPlan(Integer.parseInt(work.getText().toString()),
                        Integer.parseInt(rest.getText().toString()), Integer.parseInt(rounds.getText().toString()));
                solo.intervalSound = sound.isChecked();
                solo.primary = "interval";
                // Resetting to -1 makes tick() record the next phase it sees without sounding a
                // tone.
                solo.lastIntervalPhase = -1;
                a.hideKeyboard();
                dialog[0].dismiss();
                a.refresh();
            } catch (IllegalArgumentException e) { work.setError("Práca 1–3600 s, oddych 0–3600 s, kolá 1–100; celé čísla."); }
        });
    }

    /**
     * Called repeatedly, it sounds a tone only when the phase index from the plan differs from the
     * last one stored. The first phase after a reset or a new plan is only stored.
     */
    static void tick(Context c, Training training) {
        SoloWorkout solo = training.solo;
        if (solo == null || solo.intervals == null || !training.running) return;
        int phase = solo.intervals.phase(training.activeMs);
        if (phase == solo.lastIntervalPhase) return;
        boolean firstDrawnPhase = solo.lastIntervalPhase < 0;
        solo.lastIntervalPhase = phase;
        if (firstDrawnPhase || !solo.intervalSound) return;
        try {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 85);
            // A phase index of at least twice the round count gets the acknowledge tone and every
            // other change gets a beep. With 8 rounds, phase 16 or higher plays the acknowledge
            // tone.
            tone.startTone(phase >= solo.intervals.rounds * 2 ? ToneGenerator.TONE_PROP_ACK
                    : ToneGenerator.TONE_PROP_BEEP, 250);
            // The generator is released 400 ms later, after the 250 ms tone has finished, so each
            // change frees its own native player.
            new Handler(Looper.getMainLooper()).postDelayed(tone::release, 400);
        } catch (RuntimeException ignored) {}
    }

    static void journal(MainActivity a) {
        // Once a finished session has an id, the journal button opens the latest saved history
        // instead of the live editor.
        if (!a.training.started && a.training.sessionId != null) {
            SoloHistory.latest(a);
            return;
        }
        SoloWorkout solo = a.training.solo;
        if (solo == null) return;
        LinearLayout root = a.column();
        a.padded(root, 18);
        root.addView(a.text("Zapíš každú dokončenú sériu. Záťaž 0 kg znamená vlastnú váhu. Záznamy sa uložia s tréningom do Histórie SOLO.", 15, 0xFF8C9AA5));
        // Index -1 tells edit() to append a new set.
        root.addView(a.smallButton("+ Pridať sériu", () -> edit(a, -1)));
        if (solo.sets.length() == 0) root.addView(a.text("Zatiaľ žiadne série.", 18, 0xFFF3F6F8));
        for (int i = 0; i < solo.sets.length(); i++) {
            JSONObject s = solo.sets.optJSONObject(i);
            // Entries that are not objects are skipped, but numbering still follows the array
            // index, so a skipped slot leaves a gap.
            if (s == null) continue;
            final int index = i;
            root.addView(a.smallButton((i + 1) + ". " + setLabel(s), () -> new StudioDialog(a).setTitle(s.optString("exercise"))
                    .setItems(new String[]{"Upraviť sériu", "Zopakovať sériu", "Odstrániť sériu"}, (d, which) -> {
                        if (which == 0) edit(a, index);
                        else if (which == 1) edit(a, index, true);
                        else new StudioDialog(a).setTitle("Odstrániť sériu?")
                                .setPositiveButton("Odstrániť", (d2, w2) -> { solo.sets.remove(index); a.checkpoint(); journal(a); })
                                .setNegativeButton("Späť", null).show();
                    }).show()));
        }
        a.showContent("Denník · počet sérií: " + solo.sets.length(), root);
    }

    /**
     * Formats one set with a root-locale decimal point, e.g. exercise "Drep", reps 8, kg 62.5
     * gives "Drep · 8 × 62.5 kg". A missing kg counts as 0.
     */
    static String setLabel(JSONObject s) {
        return s.optString("exercise") + " · " + s.optInt("reps") + " × " + String.format(Locale.ROOT, "%.1f kg", s.optDouble("kg", 0));
    }

    static void edit(MainActivity a, int index) { edit(a, index, false); }

    /**
     * Index -1 creates a set. A valid index with copy false replaces that set in place. With copy
     * true, the old set only prefills the form and the result is appended as a new set.
     */
    static void edit(MainActivity a, int index, boolean copy) {
        SoloWorkout solo = a.training.solo;
        JSONObject old = index >= 0 ? solo.sets.optJSONObject(index) : null;
        LinearLayout root = a.column();
        a.padded(root, 20);
        EditText exercise = field(a, root, "Cvik", old == null ? "" : old.optString("exercise"), false);
        EditText reps = field(a, root, "Počet opakovaní", old == null ? "10" : "" + old.optInt("reps"), true);
        EditText kg = field(a, root, "Záťaž (kg)", old == null ? "0" : "" + old.optDouble("kg", 0), true);
        EditText note = field(a, root, "Poznámka (nepovinná)", old == null ? "" : old.optString("note"), false);
        ScrollView sv = new ScrollView(a); sv.addView(root);
        final AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = new StudioDialog(a).setTitle(old == null || copy ? "Nová séria" : "Upraviť sériu").setView(sv)
                .setPositiveButton("Uložiť sériu", null).setNegativeButton("Späť", null).create();
        dialog[0].show();
        dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                String cvik = exercise.getText().toString().trim(), poznamka = note.getText().toString().trim();
                int opakovania = Integer.parseInt(reps.getText().toString());
                // Commas are turned into points so a decimal comma such as "12,5" parses as 12.5.
                double zataz = Double.parseDouble(kg.getText().toString().replace(',', '.'));
                if (cvik.isEmpty() || cvik.length() > 100) { exercise.setError("Zadaj názov cviku (max. 100 znakov)."); return; }
                if (opakovania < 1 || opakovania > 1000) { reps.setError("Zadaj 1–1000 opakovaní."); return; }
                // Double.parseDouble accepts "NaN" and "Infinity", which the finite check rejects
                // before the range check.
                if (!Double.isFinite(zataz) || zataz < 0 || zataz > 2000) { kg.setError("Zadaj záťaž 0–2000 kg."); return; }
                if (poznamka.length() > 500) { note.setError("Maximálne 500 znakov."); return; }
                JSONObject item = new JSONObject().put("exercise", cvik).put("reps", opakovania).put("kg", zataz).put("note", poznamka)
                        .put("elapsed", old != null && !copy ? old.optLong("elapsed") : a.training.activeMs);
                if (index >= 0 && !copy) solo.sets.put(index, item);
                else solo.sets.put(item);
                a.checkpoint();
                a.hideKeyboard();
                dialog[0].dismiss();
                journal(a);
            } catch (NumberFormatException e) { reps.setError("Opakovania: celé číslo. Záťaž: číslo v kg."); }
            catch (JSONException e) { a.notice("Denník", "Sériu sa nepodarilo uložiť."); }
        });
    }

    /**
     * Returns an empty string when there is no plan and no sets. Otherwise each block starts with
     * a newline so it can be appended straight after other text, and a non-empty note gets its own
     * line under its set.
     */
    static String summary(SoloWorkout solo) {
        StringBuilder b = new StringBuilder();
        if (solo.intervals != null) b.append("\nIntervaly: ").append(solo.intervals.rounds).append(" kôl · ").append(solo.intervals.workSeconds)
                .append(" s / ").append(solo.intervals.restSeconds).append(" s oddych\n");
        if (solo.sets.length() > 0) {
            b.append("\nDenník posilňovania\n");
            for (int i = 0; i < solo.sets.length(); i++) {
                JSONObject s = solo.sets.optJSONObject(i);
                if (s == null) continue;
                b.append(i + 1).append(". ").append(setLabel(s)).append("\n");
                if (!s.optString("note").isEmpty()) b.append(s.optString("note")).append("\n");
            }
        }
        return b.toString();
    }
}
