/*
 * Static heart-rate formulas: an age-based estimated maximum, percent of that maximum, a four-band
 * zone, and calorie burn per minute. Age is clamped to 12–100 for the maximum, so it stays between
 * 120 and 208.
 */
package sk.bradetix.app;

/** Shared heart-rate formulas. */
public final class HeartRateMetrics {
    private HeartRateMetrics() {
    }

    public enum Zone {
        BLUE,
        GREEN,
        ORANGE,
        RED
    }

    /**
     * Age 30 gives 190, and age 5 is clamped to 12, giving 208.
     */
    public static double estimatedMaxHeartRate(int age) {
        return 220.0 - Math.max(12, Math.min(100, age));
    }

    public static int percentOfEstimatedMax(int bpm, int age) {
        if (bpm <= 0) {
            return 0;
        }
        return (int) Math.round(bpm * 100.0 / estimatedMaxHeartRate(age));
    }

    /**
     * Age 40 gives a maximum of 180, so 120 bpm is a ratio of 0.667, which is GREEN; 0 bpm falls
     * in BLUE.
     */
    public static Zone zoneFor(int bpm, int age) {
        double ratio = bpm / estimatedMaxHeartRate(age);
        if (ratio < 0.60) {
            return Zone.BLUE;
        }
        if (ratio < 0.72) {
            return Zone.GREEN;
        }
        if (ratio < 0.85) {
            return Zone.ORANGE;
        }
        return Zone.RED;
    }

    /** Energy expenditure in kcal per minute from heart rate, age, weight and sex. */
    public static double caloriesPerMinute(int bpm, int age, double weightKg, boolean female) {
        // Inputs outside these ranges give 0, and a negative result is clamped to 0; dividing by
        // 4.184 converts kJ to kcal.
        if (bpm < 30 || bpm > 240 || age < 12 || age > 100 || weightKg < 30 || weightKg > 250) {
            return 0;
        }
        double kcalPerMinute = female
                ? (-20.4022 + 0.4472 * bpm - 0.1263 * weightKg + 0.074 * age) / 4.184
                : (-55.0969 + 0.6309 * bpm + 0.1988 * weightKg + 0.2017 * age) / 4.184;
        return Math.max(0, kcalPerMinute);
    }
}
