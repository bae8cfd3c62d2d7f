/*
 * Holds season scoring constants and the balance decay formula.
 */
package sk.bradetix.app;

final class SeasonRules {
    static final int HOME_CAP = 0;
    /**
     * 0.1% of the value rounded to 3 decimals, capped at 20: 500 becomes 499.5.
     */
    static double decay(double value) { return Math.max(0, value - Math.min(20, Math.round(value * .001 * 1000d) / 1000d)); }
    static double homeCredit(double scored, long elapsed, boolean firstSession) { return 0; }
}
