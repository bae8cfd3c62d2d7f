/*
 * Shows the PULZI artwork in a view and runs its looping animation: a linear animator moves phase
 * from 0 to 1 every 3.2 seconds, and each update triggers a redraw that passes the phase to the
 * artwork. Every attach, visibility, focus and preference callback goes through syncMotion. It
 * starts the loop only when all its conditions hold, and otherwise cancels the loop and resets the
 * phase. Each draw also works out the seasonal theme from the stored preference and today's date.
 */
package sk.bradetix.app;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.time.LocalDate;

final class PulziView extends View implements SharedPreferences.OnSharedPreferenceChangeListener {
  static final String MOTION_KEY = "pulzi_motion";
  private final PulziArtwork art = new PulziArtwork();
  private final SharedPreferences prefs;
  private final ValueAnimator motion;
  private boolean motionAllowed = true;
  /**
   * The current animation position, from 0 to 1. It is reset to 0 whenever motion stops, so the
   * still frame is always the same.
   */
  float phase;

  PulziView(MainActivity context) {
    super(context);
    prefs = context.store.prefs;
    setPoints(context.homeMascotPoints());
    setTag("pulzi-mascot");
    setContentDescription("PULZI, maskot BRADETIX");
    // This is decorative, and keeping it out of the accessibility tree prevents talkback from walking
    // a repeating drawing it cannot understand.
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    motion = ValueAnimator.ofFloat(0f, 1f);
    motion.setDuration(3200);
    motion.setRepeatCount(ValueAnimator.INFINITE);
    motion.setInterpolator(new LinearInterpolator());
    motion.addUpdateListener(animator -> { phase = (float) animator.getAnimatedValue(); invalidate(); });
  }

  boolean isMotionRunning() { return motion.isRunning(); }
  void setMotionAllowed(boolean allowed) { motionAllowed = allowed; syncMotion(); }
  void setPoints(double points) { setLevel(Progression.level(points)); }
  /**
   * The pose must be set before the level. A change of pose clears the artwork's cached level, so
   * the setLevel call that follows reloads the bitmap even when the level number is the same.
   */
  void setResting(boolean value, int level) {
    art.setResting(value);
    setLevel(level);
  }
  void setLevel(int level) { art.setLevel(getResources(), level); invalidate(); }

  private boolean portraitTablet() {
    // The mascot stays still on portrait tablets.
    Configuration configuration = getResources().getConfiguration();
    return configuration.smallestScreenWidthDp >= 600
        && configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
  }

  private void syncMotion() {
    // motion and prefs stay null until the constructor assigns them, so a call that arrives before
    // then does nothing.
    if (motion == null || prefs == null) return;
    // Every condition must hold: the caller allows motion, the device is not a portrait tablet,
    // the view is attached and shown, its window is visible and focused, the stored preference is
    // on (default true), and system animators are enabled.
    boolean shouldAnimate = motionAllowed && !portraitTablet() && isAttachedToWindow() && isShown()
        && getWindowVisibility() == VISIBLE && hasWindowFocus()
        && prefs.getBoolean(MOTION_KEY, true) && ValueAnimator.areAnimatorsEnabled();
    if (shouldAnimate) {
      // Checking isStarted stops repeated callbacks from restarting a running loop at phase 0.
      if (!motion.isStarted()) motion.start();
    } else {
      stopMotion();
    }
  }

  private void stopMotion() {
    if (motion == null) return;
    motion.cancel();
    phase = 0f;
    invalidate();
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The listener is registered only while the view is attached. The matching unregister happens
    // on detach.
    prefs.registerOnSharedPreferenceChangeListener(this);
    syncMotion();
  }

  @Override protected void onDetachedFromWindow() {
    prefs.unregisterOnSharedPreferenceChangeListener(this);
    stopMotion();
    super.onDetachedFromWindow();
  }

  @Override protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    syncMotion();
  }

  @Override protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    syncMotion();
  }

  @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    syncMotion();
  }

  @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    if (MOTION_KEY.equals(key)) syncMotion();
    // onDraw reads the seasonal preference on every frame, so a change here needs only a redraw.
    if ("seasonal".equals(key)) invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The artwork is told whether the animator is actually running, not what the preference says.
    // A stopped loop therefore draws the polish sweep at its fixed position.
    art.draw(canvas, getWidth(), getHeight(), phase, isMotionRunning(),
        SeasonalTheme.resolve(prefs.getString("seasonal", "off"), LocalDate.now()));
  }
}
