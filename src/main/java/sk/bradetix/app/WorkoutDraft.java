/*
 * Serialises a running training into one JSON string under the draft key of the store's
 * preferences: the session settings, each rider's statistics, the optional solo data and the
 * exclusion keys.
 */
package sk.bradetix.app;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persists the active training as a draft in the preferences. */
final class WorkoutDraft {
    static void save(LocalStore store, Training training) throws JSONException {
        // Delegates with immediate false, so the write is applied asynchronously and the returned
        // flag is discarded.
        save(store, training, false);
    }

    /** Writes synchronously with commit when immediate is set, otherwise applies asynchronously. */
    static boolean save(LocalStore store, Training training, boolean immediate) throws JSONException {
        // Trainings that are not started, and demo trainings, write nothing and report success.
        if (!training.started || training.demo) return true;
        // JSONObject.put throws JSONException for non-finite doubles, and that exception reaches
        // the caller.
        JSONObject draft = new JSONObject().put("id", training.sessionId).put("mode", training.mode)
            .put("wall", training.startedWall).put("elapsed", training.activeMs)
            .put("limit", training.durationMs).put("target", training.targetPoints)
            .put("bonus", training.bonusPoints).put("gymId", training.gymId)
            .put("actorId", training.actorId).put("scoring", training.scoring);
        JSONArray results = new JSONArray();
        // One object per rider, keyed by the rider id and holding the heart-rate max, age, weight
        // and sex values in use for this training.
        for (Training.Stats stat : training.riders) {
            JSONArray zones = new JSONArray(); for (long zone : stat.zones) zones.put(zone);
            results.put(new JSONObject().put("id", stat.rider.id).put("hrmaxUsed", stat.maxHr())
                .put("ageUsed", stat.age()).put("weightUsed", stat.metrics().weight)
                .put("femaleUsed", stat.metrics().female)
                .put("automaticMaxHr", stat.metrics().automaticMaxHr)
                .put("points", stat.points).put("calories", stat.calories)
                .put("bpmMillis", stat.bpmMillis).put("validMs", stat.validMs)
                .put("max", stat.maximum).put("zones", zones));
        }
        if (training.solo != null) draft.put("solo", training.solo.json());
        draft.put("results", results);
        draft.put("excluded", new JSONArray(training.exclusions.snapshot()));
        SharedPreferences.Editor editor = store.prefs.edit().putString("draft", draft.toString());
        // commit returns whether the write succeeded. apply cannot report failure, so that path
        // returns true.
        if (immediate) return editor.commit();
        editor.apply(); return true;
    }
}
