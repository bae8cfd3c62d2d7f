package sk.bradetix.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowLocationManager;

/**
 * Stands in for the GPS receiver outdoors: a walked, run or ridden route of waypoints. While the
 * device's location is on and an app listens to the GPS provider, it moves along the route at a
 * steady speed and delivers a fix every 2 s of app time (accuracy 5 m, with speed and bearing)
 * through Robolectric's ShadowLocationManager. Past the last waypoint it stands still.
 */
public final class GpsRoute {
    final double[][] points;
    final double speed;
    final Handler handler = new Handler(Looper.getMainLooper());
    LocationManager manager;
    double travelled;
    long last = -1;

    /** points as {latitude, longitude} pairs; speed in m/s. */
    public GpsRoute(double speedMps, double[]... points) {
        this.points = points;
        this.speed = speedMps;
    }

    /** A loop of about 1.2 km on the paths of Sad Janka Kráľa in Bratislava, run at 3 m/s. */
    public static GpsRoute park() {
        return new GpsRoute(3.0, new double[]{48.13620, 17.11280}, new double[]{48.13400, 17.11290},
                new double[]{48.13300, 17.11520}, new double[]{48.13320, 17.11890}, new double[]{48.13560, 17.11930},
                new double[]{48.13650, 17.11600}, new double[]{48.13620, 17.11280});
    }

    /** Turns the device's location on and starts the receiver. */
    public GpsRoute start(Context context) {
        manager = context.getSystemService(LocationManager.class);
        ShadowLocationManager shadow = shadowOf(manager);
        shadow.setLocationEnabled(true);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        handler.postDelayed(this::fix, 2_000);
        return this;
    }

    void fix() {
        long now = SystemClock.elapsedRealtime();
        ShadowLocationManager shadow = shadowOf(manager);
        boolean listened = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !shadow.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
        if (!listened) last = -1;
        else {
            if (last >= 0) travelled += speed * (now - last) / 1000.0;
            last = now;
            shadow.simulateLocation(at(travelled, now));
        }
        handler.postDelayed(this::fix, 2_000);
    }

    // The point the given distance along the route, with the speed and bearing of its leg.
    Location at(double distance, long now) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        double left = distance;
        double[] from = points[points.length - 1], to = from;
        boolean moving = false;
        for (int i = 1; i < points.length; i++) {
            float[] leg = new float[2];
            Location.distanceBetween(points[i - 1][0], points[i - 1][1], points[i][0], points[i][1], leg);
            if (left <= leg[0]) {
                double part = leg[0] == 0 ? 0 : left / leg[0];
                from = points[i - 1];
                to = points[i];
                location.setLatitude(from[0] + (to[0] - from[0]) * part);
                location.setLongitude(from[1] + (to[1] - from[1]) * part);
                location.setBearing(leg[1]);
                moving = true;
                break;
            }
            left -= leg[0];
        }
        if (!moving) {
            location.setLatitude(to[0]);
            location.setLongitude(to[1]);
        }
        location.setSpeed(moving ? (float) speed : 0f);
        location.setAccuracy(5f);
        location.setAltitude(140);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(now * 1_000_000L);
        return location;
    }
}
