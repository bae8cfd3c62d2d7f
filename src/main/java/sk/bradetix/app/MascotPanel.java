/*
 * Provides subclass views with two drawing helpers: a progress ring that traces the fractional
 * part of a rider's points around a rounded rectangle, and an animated mascot. The fields
 * ringSession, whole and flashUntil persist between pointRing calls. They let it notice when the
 * whole-point count rises during a running session and show a short "+1" flash. Both helpers keep
 * themselves animating by posting a redraw 40 ms later, and stop doing so once their conditions
 * fail.
 */
package sk.bradetix.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.time.LocalDate;
import java.util.Locale;
import java.util.Objects;

abstract class MascotPanel extends View {
  final MainActivity app;
  private final PulziArtwork mascot = new PulziArtwork();
  private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Path ring = new Path(), segment = new Path();
  private final PathMeasure measure = new PathMeasure();
  /**
   * Session id that the cached whole count belongs to; when the training's session id differs, the
   * count is reseeded.
   */
  private String ringSession;
  /**
   * Last seen whole-point count, starting at -1 before any session is seen; the flash fires only
   * when a new count exceeds this one.
   */
  private int whole = -1;
  /**
   * Elapsed-realtime deadline until which the "+1" flash is drawn; 0 means no flash.
   */
  private long flashUntil;

  MascotPanel(Context context, MainActivity activity) {
    super(context);
    app = activity;
  }

  /**
   * Draws a dimmed full outline plus a bright arc for the fractional part of the points. It
   * returns early when scoring is off or the screen's show-points setting is off. Screens other
   * than SOLO default to true, as their own switch in DisplaySettings does.
   */
  void pointRing(Canvas canvas, Training.Stats stats, float left, float top, float right, float bottom, float radius) {
    if (!app.training.scores() || !app.store.prefs.getBoolean(
        app.screen.equals("SOLO") ? "show_points" : app.screen.toLowerCase(Locale.ROOT) + "_show_points",
        !app.screen.equals("SOLO") || app.store.prefs.getBoolean("show_points", true))) return;
    long now = SystemClock.elapsedRealtime();
    // The small epsilon absorbs floating error, so 2.9999999999 counts as 3 complete points rather
    // than 2.
    int complete = (int) Math.floor(stats.points + 1e-8);
    // On a new session the count is seeded without flashing, so points already earned do not
    // trigger "+1".
    if (!Objects.equals(ringSession, app.training.sessionId)) {
      ringSession = app.training.sessionId;
      whole = complete;
      flashUntil = 0;
    }
    // A rise only flashes while training runs; e.g. whole 2 and complete 3 give a flash lasting
    // 650 ms from now.
    if (whole >= 0 && complete > whole && app.training.running) flashUntil = now + 650;
    whole = complete;
    int level = app.tileProgress.level(stats.rider);
    // A negative level uses a fixed neutral color, while other levels index Progression.COLORS.
    int accent = level < 0 ? 0xff8c9aa5 : Progression.COLORS[Math.max(0, level)];
    ring.reset();
    ring.addRoundRect(left, top, right, bottom, radius, radius, Path.Direction.CW);
    // The path is measured as closed, so getLength is the full perimeter that the arc fraction is
    // taken of.
    measure.setPath(ring, true);
    ringPaint.setStyle(Paint.Style.STROKE);
    // Stroke is 1.4 dp but never thinner than 1.5 px.
    ringPaint.setStrokeWidth(Math.max(1.5f, 1.4f * getResources().getDisplayMetrics().density));
    ringPaint.setColor(accent);
    ringPaint.setAlpha(45);
    canvas.drawPath(ring, ringPaint);
    // Only the part above the whole number fills the arc; e.g. 2.25 points draws a segment a
    // quarter of the perimeter long.
    double fraction = stats.points - Math.floor(stats.points);
    segment.reset();
    measure.getSegment(0, (float) (measure.getLength() * fraction), segment, true);
    ringPaint.setAlpha(255);
    canvas.drawPath(segment, ringPaint);
    // During the flash the whole outline is redrawn at alpha 160 and "+1" is centred near the top
    // edge.
    if (now < flashUntil) {
      ringPaint.setAlpha(160);
      canvas.drawPath(ring, ringPaint);
      ringPaint.setStyle(Paint.Style.FILL);
      ringPaint.setAlpha(255);
      // Text size is 13% of the box height, capped at 18 dp.
      ringPaint.setTextSize(Math.min((bottom - top) * .13f, app.dp(18)));
      ringPaint.setTypeface(Typeface.DEFAULT_BOLD);
      ringPaint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText("+1", (left + right) / 2, top + ringPaint.getTextSize() * 1.3f, ringPaint);
    }
    // Redraws every 40 ms while running in the foreground, so the arc tracks points and the flash
    // expires on time.
    if (app.foreground && isShown() && app.training.running) postInvalidateDelayed(40);
  }

  boolean mascotMoving() {
    // Motion needs the app foreground, the view attached, shown and window-visible, the
    // "pulzi_motion" preference (default true), and system animators enabled.
    return app.foreground && isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE
        && app.store.prefs.getBoolean("pulzi_motion", true)
        && ValueAnimator.areAnimatorsEnabled();
  }

  void mascot(Canvas canvas, Training.Stats stats, float left, float top, float width, float height) {
    int level = app.tileProgress.level(stats.rider);
    mascot.setResting(app.tileProgress.resting(stats));
    // A negative level is clamped to 0 for the artwork, unlike the ring, which switches to its
    // neutral color.
    mascot.setLevel(getResources(), Math.max(0, level));
    boolean moving = mascotMoving();
    // Phase cycles from 0 to 1 every 3200 ms, e.g. 1600 ms into a cycle gives 0.5; a still mascot
    // always uses 0.
    float phase = moving ? (SystemClock.elapsedRealtime() % 3200) / 3200f : 0f;
    // Translating inside save/restore lets the artwork draw in local coordinates without shifting
    // later drawing.
    canvas.save();
    canvas.translate(left, top);
    mascot.draw(canvas, width, height, phase, moving,
        SeasonalTheme.resolve(app.store.prefs.getString("seasonal", "off"), LocalDate.now()));
    canvas.restore();
    if (moving) postInvalidateDelayed(40);
  }

}
