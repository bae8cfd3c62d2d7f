/*
 * Measures a solo outdoor workout in the background. launch puts the activity's Training into the
 * static session and starts this foreground service, which shows a notification, holds a partial
 * wake lock and posts a one-second tick on the main looper. While the session runs, each tick
 * advances it, records it and subscribes to GPS. Once paused, the tick drops location updates and
 * the wake lock. Fixes pass through onLocationChanged into the session's track. The draft is saved
 * every ten seconds, on pause, when the task is removed and on destroy.
 */
package sk.bradetix.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.Locale;

@SuppressLint("MissingPermission")
public final class GpsWorkoutService extends Service implements LocationListener {
  /**
   * Set in onCreate and cleared in onDestroy, so the static stop can reach the running instance.
   */
  static GpsWorkoutService live;
  /**
   * The workout this service measures; null when none is active.
   */
  static Training session;

  final Handler handler = new Handler(Looper.getMainLooper());
  LocationManager locations;
  PowerManager.WakeLock wake;
  boolean subscribed;
  long notified;
  long saved;

  /**
   * True only when the given object is the current session itself, it has started, and its solo
   * part reports outdoor.
   */
  static boolean active(Training candidate) {
    return session == candidate && candidate.started && candidate.solo != null && candidate.solo.outdoor();
  }

  /**
   * The session must be set before the start call, because onStartCommand stops at once when it is
   * null. If starting throws, the workout is paused and the user gets a notice instead of an
   * unmeasured run.
   */
  static void launch(MainActivity activity) {
    session = activity.training;
    try {
      activity.startForegroundService(new Intent(activity, GpsWorkoutService.class));
    } catch (RuntimeException error) {
      session = null;
      activity.training.pause(SystemClock.elapsedRealtime());
      activity.training.solo.gpsStatus = "GPS sa nepodarilo spustiť";
      activity.notice("GPS", "Meranie sa nespustilo. Povoľ presnú polohu a spusti tréning z otvorenej aplikácie.");
    }
  }

  static void stop(Context context) {
    // Drops location updates immediately rather than waiting for onDestroy.
    if (live != null) live.unsubscribe();
    context.stopService(new Intent(context, GpsWorkoutService.class));
    session = null;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onCreate() {
    super.onCreate();
    live = this;
    locations = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    getSystemService(NotificationManager.class).createNotificationChannel(
      new NotificationChannel("solo_gps", "SOLO tréning GPS", NotificationManager.IMPORTANCE_LOW));
  }

  /**
   * Also receives the notification's pause action as an intent with action pause. After pausing,
   * it still refreshes the foreground notification and restarts the tick, so the paused state
   * shows.
   */
  @Override public int onStartCommand(Intent intent, int flags, int id) {
    if (session == null || session.solo == null || !session.started) { stopSelf(); return START_NOT_STICKY; }
    if (intent != null && "pause".equals(intent.getAction())) {
      session.pause(SystemClock.elapsedRealtime());
      unsubscribe();
      save();
    }
    try {
      // From Android Q the location foreground type is declared so location access keeps working
      // while backgrounded.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        startForeground(911, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      else startForeground(911, notification());
      if (wake == null) {
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bradetix:solo-gps");
        // Not reference counted, so a single release frees it however many acquires came before.
        wake.setReferenceCounted(false);
      }
      // The timeout of 12 × 60 × 60 000 ms bounds the lock to twelve hours.
      if (!wake.isHeld()) wake.acquire(12 * 60 * 60_000L);
      // Removing first keeps a single tick chain even when onStartCommand runs several times.
      handler.removeCallbacks(tick);
      handler.post(tick);
    } catch (RuntimeException error) {
      session.pause(SystemClock.elapsedRealtime());
      session.solo.gpsStatus = "Poloha nie je povolená";
      save();
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  /**
   * Reschedules itself every second on the main thread until the session is gone or not started.
   */
  final Runnable tick = new Runnable() {
    @Override public void run() {
      Training candidate = session;
      if (candidate == null || !candidate.started) { stopSelf(); return; }
      long now = SystemClock.elapsedRealtime();
      if (candidate.running) {
        candidate.tick(now);
        candidate.solo.record(candidate, now);
        SoloTools.tick(GpsWorkoutService.this, candidate);
        // Subscribing here rather than once at start retries after a pause or a failed attempt.
        if (!subscribed) subscribe();
      } else {
        unsubscribe();
        if (wake != null && wake.isHeld()) wake.release();
      }
      // Saves at most every 10 s and refreshes the notification at most every 5 s of elapsed time.
      if (now - saved >= 10_000) { saved = now; save(); }
      if (now - notified >= 5_000) {
        notified = now;
        // Uses id 911, the same as startForeground, so this replaces the foreground notification's
        // text.
        getSystemService(NotificationManager.class).notify(911, notification());
      }
      handler.postDelayed(this, 1_000);
    }
  };

  /**
   * Text joins name, active time, distance in km (5234 m gives "5.23 km"), a pause marker and the
   * interval label.
   */
  Notification notification() {
    Training candidate = session;
    String text = candidate == null ? "Tréning" : candidate.solo.name() + " · "
      + SoloWorkout.time(candidate.activeMs)
      + String.format(Locale.ROOT, " · %.2f km", candidate.solo.track.meters / 1000.0)
      + (candidate.running ? "" : " · PAUZA");
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = new Notification.Builder(this, "solo_gps")
      .setSmallIcon(R.drawable.ic_bradetix)
      .setContentTitle("BRADETIX SOLO")
      .setContentText(text + (candidate != null && candidate.solo.intervals != null
        ? " · " + candidate.solo.intervals.label(candidate.activeMs) : ""))
      .setContentIntent(open)
      .setOngoing(true)
      .setOnlyAlertOnce(true);
    // The pause action is offered only while running; it sends the pause intent handled in
    // onStartCommand.
    if (candidate != null && candidate.running)
      builder.addAction(new Notification.Action.Builder(null, "Pozastaviť",
        PendingIntent.getService(this, 1, new Intent(this, GpsWorkoutService.class).setAction("pause"),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
    return builder.build();
  }

  /**
   * Each early return leaves subscribed false, so the next running tick tries again. A revoked
   * fine-location permission pauses the workout; disabled GPS only sets the status.
   */
  void subscribe() {
    if (session == null) return;
    try {
      if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        session.pause(SystemClock.elapsedRealtime());
        session.solo.gpsStatus = "Presná poloha bola odobratá";
        return;
      }
      if (!locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        session.solo.gpsStatus = "GPS je vypnuté · kilometre sa nemerajú";
        return;
      }
      // Fixes come every 2 s with no minimum distance, on the main looper, the same thread as
      // tick, so the shared fields are not touched concurrently.
      locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2_000, 0, this, Looper.getMainLooper());
      subscribed = true;
      session.solo.gpsStatus = "Hľadám GPS · počkaj na signál";
    } catch (RuntimeException error) {
      session.solo.gpsStatus = "GPS nie je dostupné";
      session.pause(SystemClock.elapsedRealtime());
    }
  }

  void unsubscribe() {
    if (subscribed) {
      locations.removeUpdates(this);
      subscribed = false;
    }
    // Breaking the segment keeps distance from being bridged across the gap in updates.
    if (session != null && session.solo != null) session.solo.track.breakSegment();
  }

  @Override public void onLocationChanged(Location location) {
    Training candidate = session;
    if (candidate == null || candidate.solo == null) return;
    long now = SystemClock.elapsedRealtime();
    // Converts the fix time to elapsed-realtime milliseconds, the same clock as now.
    long at = location.getElapsedRealtimeNanos() / 1_000_000;
    // A missing accuracy is passed as 999 m and a missing speed as -1. The last argument tells
    // whether the activity is bike.
    boolean accepted = candidate.solo.track.accept(location.getLatitude(), location.getLongitude(),
      location.hasAccuracy() ? location.getAccuracy() : 999.0,
      at, now, candidate.running, location.hasSpeed() ? location.getSpeed() : -1.0,
      candidate.solo.activity.equals("bike"));
    candidate.solo.gpsStatus = accepted
      ? "GPS ± " + Math.round(location.getAccuracy()) + " m" : "Slabá presnosť GPS · bod vynechaný";
  }

  @Override public void onProviderDisabled(String provider) {
    if (session != null) {
      session.solo.gpsStatus = "GPS je vypnuté";
      session.solo.track.breakSegment();
    }
  }

  @Override public void onProviderEnabled(String provider) {}
  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

  /**
   * Exceptions are swallowed so a failed save never stops measurement.
   */
  void save() {
    if (session != null) try {
      WorkoutDraft.save(new LocalStore(this), session);
    } catch (Exception ignored) {}
  }

  /**
   * Swiping the app away pauses and saves before stopping.
   */
  @Override public void onTaskRemoved(Intent intent) {
    if (session != null) session.pause(SystemClock.elapsedRealtime());
    save();
    stopSelf();
  }

  /**
   * Pauses and saves before unsubscribe and before clearing session, because both read session.
   */
  @Override public void onDestroy() {
    if (session != null) session.pause(SystemClock.elapsedRealtime());
    save();
    unsubscribe();
    handler.removeCallbacksAndMessages(null);
    if (wake != null && wake.isHeld()) wake.release();
    live = null;
    session = null;
    super.onDestroy();
  }
}
