/*
 * Accumulates outdoor distance from GPS fixes while rejecting implausible ones. accept() filters
 * each fix, measures its displacement from an anchor point and only adds distance and a stored
 * point for real movement; drift while standing still moves the anchor without adding distance.
 * Points flagged start mark where the track restarts after a gap or speed spike, which
 * breakSegment() forces. The stored list is thinned by add() to stay bounded.
 */
package sk.bradetix.app;

import java.util.ArrayList;
import java.util.List;

/** Outdoor distance state with stationary-drift and speed-spike defenses. */
final class GpsTrack {
    /**
     * start marks the first point of a new track segment, so drawn tracks are not joined across a
     * gap.
     */
    static final class Point {
        final double lat; final double lon; final long time; final boolean start;
        Point(double lat, double lon, long time, boolean start) {
            this.lat = lat; this.lon = lon; this.time = time; this.start = start;
        }
    }

    final List<Point> points = new ArrayList<>();
    /**
     * meters is total distance, speed the latest speed in m/s, and accuracy that of the last fix
     * that passed the first filter.
     */
    double meters, maxSpeed, speed, accuracy;
    /**
     * -1 means no fix yet; accept() rejects any fix not newer than this, which drops duplicates
     * and out-of-order fixes.
     */
    long lastFix = -1;
    /**
     * Distances and implied speeds are measured from this point, not from the last raw fix.
     */
    private Point anchor;
    private boolean segment = true;

    /**
     * After this, the next accepted fix becomes a fresh anchor flagged start, and currentSpeed()
     * reports 0 until then.
     */
    void breakSegment() {
        anchor = null;
        segment = true;
        speed = 0;
        lastFix = -1;
    }

    /** Accept one GPS fix only when coordinates, age, freshness, and speed are plausible. */
    boolean accept(double latitude, double longitude, double accuracyMeters, long time, long now,
                   boolean hasSpeed, double reportedMps, boolean generalizing) {
        // Rejects fixes without speed, with out-of-range coordinates, with accuracy outside (0,
        // 25] m, older than 10 s, more than 1 s in the future, or not newer than the last one.
        if (!hasSpeed || !Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90 || Math.abs(longitude) > 180
                || !Double.isFinite(accuracyMeters) || accuracyMeters <= 0
                || accuracyMeters > 25 || now - time > 10_000 || time > now + 1_000
                || time <= lastFix) return false;
        accuracy = accuracyMeters;
        // Speed ceiling in m/s: 35 when generalizing, otherwise 12.
        double limit = generalizing ? 35 : 12;
        // No anchor, or more than 30 s since it, restarts the track at this fix without adding any
        // distance.
        if (anchor == null || time - anchor.time > 30_000) {
            anchor = new Point(latitude, longitude, time, true);
            add(anchor);
            lastFix = time;
            speed = 0;
            segment = false;
            return true;
        }
        double elapsed = (time - anchor.time) / 1_000.0;
        if (elapsed <= 0) return false;
        double distance = GpsTrack.distance(anchor.lat, anchor.lon, latitude, longitude);
        double implied = distance / elapsed;
        // E.g. 100 m in 5 s implies 20 m/s, above 12, so the fix is dropped and the segment
        // broken; the next fix starts a new segment.
        if (implied > limit || reportedMps > limit) {
            breakSegment();
            return false;
        }
        lastFix = time;
        // Reported near-zero speed is treated as conclusive. Allow a little
        // displacement only to tolerate Android's stated accuracy error term.
        if (reportedMps >= 0 && reportedMps < 0.4 && distance <= accuracyMeters) {
            speed = 0;
            // The anchor follows the drifting position but no point is stored and no distance is
            // added.
            anchor = new Point(latitude, longitude, time, false); // keep drift bounded
            return true;
        }
        // Movements under max(3 m, half the accuracy) are ignored without moving the anchor, e.g.
        // at 10 m accuracy the bar is 5 m, so small steps add up from the anchor until they pass
        // it.
        if (distance < Math.max(3, accuracyMeters * 0.5)) {
            speed = 0;
            return true;
        }
        meters += distance;
        // A reported speed is preferred; a negative one falls back to the implied speed from the
        // anchor.
        speed = reportedMps >= 0 ? reportedMps : implied;
        maxSpeed = Math.max(maxSpeed, speed);
        anchor = new Point(latitude, longitude, time, segment);
        add(anchor);
        segment = false;
        return true;
    }

    /**
     * At 12,000 points the list keeps even indices, every start point and the point just before
     * each start, which roughly halves it while keeping segment boundaries; e.g. 12,000 points
     * with no starts shrink to 6,000, then the new point makes 6,001.
     */
    void add(Point point) {
        if (points.size() >= 12_000) { // keep full workouts bounded on-device
            List<Point> kept = new ArrayList<>();
            for (int i = 0; i < points.size(); i++) {
                if (i % 2 == 0 || points.get(i).start
                        || (i + 1 < points.size() && points.get(i + 1).start)) kept.add(points.get(i));
            }
            points.clear(); points.addAll(kept);
        }
        points.add(point);
    }

    /**
     * Speed goes to 0 once the last accepted fix is over 10 s old, or when there is none.
     */
    double currentSpeed(long now) { return lastFix >= 0 && now - lastFix <= 10_000 ? speed : 0; }

    /**
     * Haversine great-circle distance in metres using a mean Earth diameter of 12,742 km; the min
     * and max clamps keep rounding errors from pushing the square roots out of range.
     */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 12_742_000 * Math.atan2(Math.sqrt(Math.min(1, a)), Math.sqrt(Math.max(0, 1 - a)));
    }
}
