/*
 * Maps a point total to one of 20 levels through an ascending threshold table, and pairs each
 * level with a color and a display name. It also gives the progress within the current level as a
 * 0–1 fraction, and works with three-month seasons that begin at calendar quarters. A caller may
 * pass its own thresholds, but any table that fails valid() is replaced by the built-in
 * THRESHOLDS.
 */
package sk.bradetix.app;

import java.time.LocalDate;
import java.time.ZoneId;

final class Progression {
    static final int[] THRESHOLDS = {0, 250, 600, 1_000, 1_500, 2_000, 2_500, 3_000, 3_500, 4_000, 4_500, 5_000, 5_500, 6_000, 6_500, 7_000, 7_500, 8_000, 9_000, 10_000};
    static final int[] PALETTE = {0xFFEEF3F8, 0xFF38B8FF, 0xFF39E5D4, 0xFF30DF98, 0xFFE6FF00, 0xFFFF9745, 0xFFFF5268, 0xFFBE82FF, 0xFFFF60C8, 0xFFFFD271};
    static final String[] COLOR_NAMES = {"PERLA", "AZÚR", "TYRKYS", "SMARAGD", "NEÓN", "JANTÁR", "RUBÍN", "AMETYST", "MAGENTA", "ZLATO"};
    static final int[] COLORS = new int[20];
    static final String[] NAMES = new String[20];

    static {
        // Každá farba palety pokrýva dve úrovne; nepárna úroveň je jej lesklá verzia.
        for (int level = 0; level < COLORS.length; level++) {
            COLORS[level] = PALETTE[level / 2];
            NAMES[level] = COLOR_NAMES[level / 2] + (level % 2 == 1 ? " • LESK" : "");
        }
    }

    /**
     * Accepts only a table with exactly 20 entries that starts at 0, rises strictly and stays at
     * or below 10,000,000, so level() can always index COLORS and NAMES.
     */
    static boolean valid(int[] values) {
        if (values == null || values.length != THRESHOLDS.length || values[0] != 0) return false;
        for (int i = 1; i < values.length; i++) {
            if (values[i] <= values[i - 1] || values[i] > 10_000_000) return false;
        }
        return true;
    }

    static int level(double points) {
        return level(points, THRESHOLDS);
    }

    static int level(double points, int[] thresholds) {
        if (!valid(thresholds)) thresholds = THRESHOLDS;
        if (!Double.isFinite(points)) return 0;
        int result = 0;
        // Keeps the highest index whose threshold is reached. With the default table, 700 points
        // gives level 2 (600 ≤ 700 < 1000). Negative points stay at level 0.
        for (int i = 1; i < thresholds.length; i++) if (points >= thresholds[i]) result = i;
        return result;
    }

    static float fraction(double points) {
        return fraction(points, THRESHOLDS);
    }

    static float fraction(double points, int[] thresholds) {
        if (!valid(thresholds)) thresholds = THRESHOLDS;
        if (!Double.isFinite(points)) return 0f;
        int level = level(points, thresholds);
        if (level == thresholds.length - 1) return 1f;
        // With the default table, 700 points gives (700 − 600) / (1000 − 600) = 0.25. Negative
        // points clamp to 0, and the top level returns 1 above.
        return (float) Math.max(0, Math.min(1, (points - thresholds[level]) / (thresholds[level + 1] - thresholds[level])));
    }

    static LocalDate quarterStart(LocalDate date) {
        // Maps a month to the first month of its quarter. August (8) gives (7 / 3) * 3 + 1 = 7,
        // which is 1 July.
        return LocalDate.of(date.getYear(), ((date.getMonthValue() - 1) / 3) * 3 + 1, 1);
    }

    /**
     * The interval is half-open, [start, start + 3 months), measured from local midnight in the
     * given zone, so a timestamp at the next season's first instant falls outside.
     */
    static boolean contains(long timestamp, LocalDate start, ZoneId zone) {
        long seasonStart = start.atStartOfDay(zone).toInstant().toEpochMilli();
        long seasonEnd = start.plusMonths(3).atStartOfDay(zone).toInstant().toEpochMilli();
        return timestamp >= seasonStart && timestamp < seasonEnd;
    }

    static String seasonName(LocalDate start) {
        // A start in July gives (6 / 3) + 1 = 3, so the name is "SEZÓNA 3 / year".
        return "SEZÓNA " + (((start.getMonthValue() - 1) / 3) + 1) + " / " + start.getYear();
    }
}
