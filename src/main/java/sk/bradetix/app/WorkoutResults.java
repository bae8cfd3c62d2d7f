/*
 * Turns a finished Training into an ordered, read-only list of per-rider result rows, and times
 * the podium video sequence over them. The constructor copies each rider's stats, sorts by whole
 * points and assigns shared places. winners, hasRank, stage and stageOffset only read those ranks,
 * so stage and stageOffset must agree on where each segment starts.
 */
package sk.bradetix.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.ToIntFunction;

/** Immutable summary rules shared by the score list and result views.
 *  Rankings order by the whole-point total and equal places share the same number. */
final class WorkoutResults {
    static final long FIRST_PLACE_VIDEO_MS = 5000;
    static final long SECOND_PLACE_VIDEO_MS = 4000;
    static final long THIRD_PLACE_VIDEO_MS = 4000;

    final long duration, date;
    final String mode, sessionId;
    final boolean demo, scored;
    final List<Entry> rows;

    static final class Entry {
        /**
         * Not final because the constructor sets it after sorting; 0 means unranked, either no
         * valid time or an unscored session.
         */
        int rank;
        final String id, name, email;
        final boolean emailReports;
        final int level, bonus, average, maximum;
        final double points, kcal;
        final long validMs;
        final long[] zones;

        Entry(Training.Stats stats, int level, int bonus) {
            id = stats.rider.id;
            name = stats.rider.name;
            email = stats.rider.email;
            emailReports = stats.rider.emailReports;
            this.level = level;
            this.bonus = bonus;
            average = stats.average();
            maximum = stats.maximum;
            points = stats.points;
            kcal = stats.calories;
            validMs = stats.validMs;
            // Cloned so the row keeps its own zone array instead of sharing the one held by the
            // stats.
            zones = stats.zones.clone();
        }
    }

    WorkoutResults(Training training, ToIntFunction<Training.Rider> levelOf) {
        duration = training.activeMs;
        date = training.startedWall;
        mode = training.mode;
        sessionId = training.sessionId;
        demo = training.demo;
        scored = training.scores();

        List<Entry> entries = new ArrayList<>();
        for (Training.Stats stats : training.riders)
            entries.add(new Entry(stats, levelOf.applyAsInt(stats.rider),
                    training.bonus(stats)));
        // Rows without valid time get Long.MIN_VALUE, so after reversing they sink to the end.
        // reversed covers only the points key, so equal whole points fall back to ascending name,
        // then id.
        entries.sort(Comparator.comparingLong((Entry row) -> row.validMs > 0
                        ? whole(row.points) : Long.MIN_VALUE)
                .reversed()
                .thenComparing(row -> row.name)
                .thenComparing(row -> row.id));

        int rank = 0;
        long previous = Long.MIN_VALUE;
        for (int index = 0; index < entries.size(); index++) {
            Entry row = entries.get(index);
            if (row.validMs <= 0 || !scored) {
                row.rank = 0;
                continue;
            }
            long points = whole(row.points);
            // Competition ranking: a new score takes its 1-based position and equal scores keep
            // the earlier place, e.g. whole points 120, 120, 95 give ranks 1, 1, 3.
            if (points != previous) rank = index + 1;
            row.rank = rank;
            previous = points;
        }
        rows = Collections.unmodifiableList(entries);
    }

    List<Entry> winners(boolean firstOnly) {
        List<Entry> result = new ArrayList<>();
        for (Entry row : rows)
            if (row.points > 0 && (firstOnly ? row.rank == 1
                    : row.rank == 2 || row.rank == 3)) result.add(row);
        return result;
    }

    boolean hasRank(int targetRank) {
        for (Entry row : rows) if (row.rank == targetRank && row.points > 0) return true;
        return false;
    }

    static long whole(double points) {
        // The epsilon absorbs floating error before flooring: 12.9999999999 counts as 13, 12.7 as
        // 12, and negatives clamp to 0.
        return Math.max(0, (long) Math.floor(points + 1.0e-9));
    }

    static String number(double points) {
        return String.format(Locale.getDefault(), "%,d", whole(points));
    }

    /** First place shows for 5 s, then second place for 4 s if present, then third place
     *  for 4 s if present. Without a first-place winner the sequence is skipped entirely. */
    int stage(long poseMs) {
        // Returns 3, meaning the sequence is over, at once when no rank-1 row has points.
        if (winners(true).isEmpty()) return 3;
        if (poseMs < FIRST_PLACE_VIDEO_MS) return 0;
        // Third place follows first directly when there is no second place. With ranks 2 and 3
        // present: 0–4999 ms gives 0, 5000–8999 gives 1, 9000–12999 gives 2, later 3.
        long thirdStart = FIRST_PLACE_VIDEO_MS;
        if (hasRank(2)) {
            thirdStart = FIRST_PLACE_VIDEO_MS + SECOND_PLACE_VIDEO_MS;
            if (poseMs < thirdStart) return 1;
        }
        if (hasRank(3) && poseMs < thirdStart + THIRD_PLACE_VIDEO_MS) return 2;
        return 3;
    }

    long stageOffset(int stage, long poseMs) {
        // Elapsed time inside the current stage, clamped at 0; thirdStart must match stage, and
        // stage 3 has no offset.
        if (stage == 0) return Math.max(0, poseMs);
        if (stage == 1) return Math.max(0, poseMs - FIRST_PLACE_VIDEO_MS);
        long thirdStart = hasRank(2) ? FIRST_PLACE_VIDEO_MS + SECOND_PLACE_VIDEO_MS
                : FIRST_PLACE_VIDEO_MS;
        if (stage == 2) return Math.max(0, poseMs - thirdStart);
        return 0;
    }
}
