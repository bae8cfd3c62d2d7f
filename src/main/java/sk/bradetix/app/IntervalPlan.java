/*
 * Checks a timed work/rest plan on construction, then maps elapsed milliseconds to a phase, round,
 * time left in that phase and a status label. Each cycle is one work span and one rest span, but
 * no rest follows the last round. So the total counts rounds−1 rests: work 30, rest 10, rounds 3
 * gives (90 + 20) × 1000 = 110000 ms.
 */
package sk.bradetix.app;

final class IntervalPlan {
    final int workSeconds, restSeconds, rounds;
    IntervalPlan(int work, int rest, int rounds) {
        if (work < 1 || work > 3600 || rest < 0 || rest > 3600 || rounds < 1 || rounds > 100)
            throw new IllegalArgumentException("Práca 1–3600 s, oddych 0–3600 s, kolá 1–100.");
        workSeconds = work;
        restSeconds = rest;
        this.rounds = rounds;
    }
    long durationMs() {
        return (workSeconds * (long) rounds + restSeconds * (long) (rounds - 1)) * 1000L;
    }
    /**
     * Even phases are work and odd phases are rest, counted from 0. With 30/10/3, 35000 ms gives
     * 35 / 40 = 0 and 35 ≥ 30, so phase 1 (rest of round 1). Any time at or past the end returns
     * rounds × 2.
     */
    int phase(long ms) {
        long seconds = Math.max(0L, ms) / 1000L;
        if (ms >= durationMs()) return rounds * 2;
        long cycle = workSeconds + restSeconds;
        return (int) (seconds / cycle) * 2 + ((seconds % cycle) >= workSeconds ? 1 : 0);
    }
    int round(long ms) {
        return Math.min(rounds, phase(ms) / 2 + 1);
    }
    /**
     * At 35000 ms with 30/10, the position in the cycle is 35000 and the phase ends at the cycle's
     * end, 40000, so 5000 ms remain.
     */
    long remaining(long ms) {
        if (ms >= durationMs()) return 0;
        long cycle = (workSeconds + restSeconds) * 1000L;
        long position = Math.max(0L, ms) % cycle;
        long phaseEnd = position < workSeconds * 1000L ? workSeconds * 1000L : cycle;
        return phaseEnd - position;
    }
    String label(long ms) {
        if (ms >= durationMs()) return "INTERVALY DOKONČENÉ";
        return (phase(ms) % 2 == 0 ? "CVIČ" : "ODDYCH") + " · " + round(ms) + "/" + rounds + " · " + SoloWorkout.time(remaining(ms) + 999);
    }
}
