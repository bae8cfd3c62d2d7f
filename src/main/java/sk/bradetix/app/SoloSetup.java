/*
 * Runs the dialog flow that sets up a solo workout. choose picks the activity and a valid primary
 * metric and stores it in app.pendingSolo. goals then asks for an optional time or distance goal
 * and calls next only once a goal is settled. locationReady gates a start on fine location, an
 * enabled GPS provider and, from API 33, a one-time notification request. It returns false
 * whenever it had to ask. metric changes the primary metric of the running solo workout.
 */
package sk.bradetix.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;

import java.util.Arrays;

final class SoloSetup {
    static void choose(MainActivity app, Runnable next) {
        app.contentDialog = new StudioDialog(app).setTitle("SOLO · vyber aktivitu")
                .setItems(SoloWorkout.NAMES, (d, which) -> {
                    SoloWorkout workout = new SoloWorkout();
                    workout.activity = SoloWorkout.IDS[which];
                    // The saved live metric is reused, with distance as the outdoor default and
                    // time as the indoor one.
                    workout.primary = app.store.prefs.getString("solo_live_metric", workout.outdoor() ? "distance" : "time");
                    // Falls back to the default when the saved metric is interval, or is distance,
                    // speed or pace on an indoor activity.
                    if (workout.primary.equals("interval") || (!workout.outdoor() && Arrays.asList("distance", "speed", "pace").contains(workout.primary)))
                        workout.primary = workout.outdoor() ? "distance" : "time";
                    app.pendingSolo = workout;
                    goals(app, workout, next);
                })
                .setNeutralButton("História SOLO", (d, which) -> SoloHistory.show(app))
                .setNegativeButton("Späť", null)
                .create();
        app.contentDialog.show();
    }

    /**
     * Item index maps to 0 none, 1 time and 2 distance. Indoor activities list only two items, so
     * mode 2 arises only outdoors.
     */
    static void goals(MainActivity app, SoloWorkout workout, Runnable next) {
        String[] goals = workout.outdoor() ? new String[]{"Bez cieľa", "Cieľ času", "Cieľ vzdialenosti"} : new String[]{"Bez cieľa", "Cieľ času"};
        new StudioDialog(app).setTitle(workout.name() + " · cieľ").setItems(goals, (d, mode) -> {
            if (mode == 0) {
                workout.goalMs = 0;
                workout.goalMeters = 0;
                next.run();
                return;
            }
            EditText input = new EditText(app);
            input.setTextColor(0xFFF3F6F8);
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            input.setHint(mode == 1 ? "Minúty, napr. 30" : "Kilometre, napr. 5");
            input.setHintTextColor(0xFF8C9AA5);
            input.setSingleLine();
            app.padded(input, 20);
            // The positive listener is null here and replaced after show(), so invalid input keeps
            // the dialog open. getButton returns the button only once the dialog is shown.
            AlertDialog dialog = new StudioDialog(app).setTitle(mode == 1 ? "Čas v minútach" : "Vzdialenosť v km")
                    .setView(input).setPositiveButton("Potvrdiť", null).setNegativeButton("Späť", null).create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                try {
                    // A comma is accepted as the decimal separator, so "2,5" parses as 2.5.
                    double value = Double.parseDouble(input.getText().toString().trim().replace(',', '.'));
                    // Allowed ranges are (0, 1440] minutes and (0, 1000] km. Values out of range
                    // reuse the parse-error path to show the hint.
                    if (!Double.isFinite(value) || value <= 0 || value > (mode == 1 ? 1440 : 1000))
                        throw new NumberFormatException();
                    // Only the chosen goal is non-zero. 30 minutes gives 1,800,000 ms, and 5 km
                    // gives 5000 m.
                    workout.goalMs = mode == 1 ? Math.round(value * 60000) : 0;
                    workout.goalMeters = mode == 2 ? value * 1000 : 0;
                    dialog.dismiss();
                    app.hideKeyboard();
                    next.run();
                } catch (NumberFormatException e) {
                    input.setError(mode == 1 ? "Zadaj 1 až 1440 minút" : "Zadaj vzdialenosť do 1000 km");
                }
            });
        }).setNegativeButton("Späť", null).show();
    }

    /**
     * Returns true only when everything is ready. Each false branch starts a permission request or
     * dialog, and request codes 71 and 72 tell these requests apart.
     */
    static boolean locationReady(MainActivity app) {
        if (app.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            app.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 71);
            return false;
        }
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new StudioDialog(app).setTitle("Zapni GPS")
                    .setMessage("Na meranie kilometrov a trasy zapni polohu zariadenia. Potom znovu stlač Spustiť tréning.")
                    .setPositiveButton("Nastavenia polohy", (d, which) -> app.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .setNegativeButton("Späť", null).show();
            return false;
        }
        // The flag is stored before asking, so notifications are requested at most once and later
        // starts pass this check even after a denial.
        if (Build.VERSION.SDK_INT >= 33 && app.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && !app.store.prefs.getBoolean("gps_notification_asked", false)) {
            app.store.prefs.edit().putBoolean("gps_notification_asked", true).apply();
            app.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 72);
            return false;
        }
        return true;
    }

    /**
     * Offered metrics depend on outdoor or indoor, and interval is appended only when the workout
     * has intervals.
     */
    static void metric(MainActivity app) {
        SoloWorkout workout = app.training.solo;
        String[] supported = workout.outdoor() ?
                new String[]{"distance", "time", "speed", "pace", "bpm", "percent", "kcal", "average"} :
                new String[]{"time", "bpm", "percent", "kcal", "average", "cadence"};
        if (workout.intervals != null) supported = Arrays.copyOf(supported, supported.length + 1);
        if (workout.intervals != null) supported[supported.length - 1] = "interval";
        String[] labels = new String[supported.length];
        for (int i = 0; i < supported.length; i++) labels[i] = SoloDashboard.title(supported[i]);
        // An effectively final copy for the lambda, since supported may be reassigned above.
        String[] values = supported;
        new StudioDialog(app).setTitle("Hlavný údaj SOLO").setItems(labels, (d, which) -> {
            workout.primary = values[which];
            // Refreshes the activity so the new primary metric is shown.
            app.refresh();
        }).show();
    }

}
