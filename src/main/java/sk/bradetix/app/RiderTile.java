/*
 * Draws one participant's live tile: the left two thirds hold the selected metric, the secondary
 * metrics, battery, signal and warnings, and the right third holds a mascot well with the level,
 * the points and a progress ring. update stores the frame time, refreshes the spoken description
 * and invalidates. onDraw reads that time for freshness, for the metric values and for the cadence
 * spin. One Paint is shared by every step, so each step sets the style, size, color and alignment
 * it relies on. A tile built with null stats draws only the superclass panel.
 */
package sk.bradetix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Locale;

final class RiderTile extends MascotPanel {
    final Training.Stats stats;
    final int slot;
    final ZoneBackdrop surface = new ZoneBackdrop();
    /**
     * Field initializers run after super(context, activity) returns, so this reads app as the
     * superclass constructor left it.
     */
    final SharedPreferences prefs = app.store.prefs;
    /**
     * Frame time in milliseconds, set by update and read by onDraw and cadenceDial.
     */
    long now;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    RiderTile(Context context, Training.Stats stats, int slot) {
        // Casts the context, so the context must be the MainActivity; any other Context throws
        // ClassCastException.
        this(context, (MainActivity) context, stats, slot);
    }

    RiderTile(Context context, MainActivity activity, Training.Stats stats, int slot) {
        super(context, activity);
        this.stats = stats;
        this.slot = slot;
        // With null stats the tile is an inert placeholder: it is not focusable or clickable and
        // has an empty description.
        setFocusable(stats != null);
        setClickable(stats != null);
        setContentDescription(stats == null ? ""
                : stats.rider.name
                + ", ponuka účastníka; podržím senzory");
    }

    void update(long frameTime) {
        now = frameTime;
        if (stats != null) {
            String rank = "";
            // Rank and whole points are spoken only while the training scores, e.g. ", 2. miesto,
            // 137 bodov"; otherwise only the name and the hint are spoken.
            if (app.training.scores()) {
                rank = ", " + app.training.rank(stats) + ". miesto, "
                        + String.format(Locale.ROOT, "%d bodov",
                        app.training.wholePoints(stats));
            }
            setContentDescription(stats.rider.name + rank
                    + ", ponuka účastníka; podržím senzory");
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (stats == null) return;
        float width = getWidth();
        float height = getHeight();
        // Inset is 9 dp capped at 7 % of the width. For example, at density 2 a 300 px tile gives
        // min(18, 21) = 18, so mainW = 198 - 28.8 = 169.2 px.
        float inset = Math.min(dp(9), width * 0.070f);
        float mainW = width * 0.660f - inset * 1.6f;
        boolean fresh = stats.fresh(now);
        int hrPercent = stats.percent();
        // Stale data switches the accent from the zone color to a neutral gray.
        int accent = fresh ? ZoneBackdrop.colorForPercent(hrPercent) : 0xFFD1D5DB;
        surface.draw(canvas, width, height, dp(10), accent, fresh);
        float bodyTop = height * 0.020f;
        float bodyRight = width * 0.990f;
        float bodyBottom = height * 0.980f;
        float bodyRadius = dp(8);
        surface.mascotWell(canvas, width * 0.660f, bodyTop, bodyRight,
                bodyBottom, bodyRadius);
        String metric = MetricDisplay.selected(app);
        float baseText = Math.min(dp(19), height * 0.135f);
        float mainPadding = inset;
        float mainTextW = mainW;
        // When scoring, a rank pill takes the first quarter of the text width, and the name moves
        // past it with a 4 % gap and keeps 71 % of the width.
        if (app.training.scores()) {
            int rank = app.training.rank(stats);
            float pillW = mainW * 0.250f;
            paint.setColor(0x28FFFFFF);
            canvas.drawRoundRect(inset, height * 0.035f, inset + pillW,
                    height * 0.235f, dp(4), dp(4), paint);
            draw(canvas, rank + ".", inset + pillW * 0.080f, height * 0.19f,
                    Math.min(dp(30), height * 0.19f), 0xFF080B0D, pillW * 0.84f,
                    true, true);
            mainPadding = inset + pillW + mainW * 0.040f;
            mainTextW = mainW * 0.710f;
        }
        draw(canvas, stats.rider.name.toUpperCase(Locale.ROOT), mainPadding,
                height * 0.19f, Math.min(dp(30), height * 0.20f), 0xFF080B0D,
                mainTextW, true, true);
        String value = MetricDisplay.value(metric, stats, now);
        float heroW = mainW * 0.700f;
        float heroY = height * 0.49f;
        draw(canvas, value, inset, heroY, Math.min(dp(80), height * 0.32f),
                0xFF080B0D, heroW, true, true);
        // measureText uses the size the previous draw left on paint, which may already be shrunk.
        // It is capped at heroW because an ellipsized value is drawn no wider than that.
        float unitX = Math.min(heroW, paint.measureText(value)) +
                Math.min(dp(3), mainW * 0.025f);
        draw(canvas, MetricDisplay.unit(metric), inset + unitX, heroY,
                baseText * 0.85f, 0xFF080B0D, mainW - unitX, true, true);
        boolean cadenceMeter = app.screen.equals("VIDEO");
        String bpm = MetricDisplay.value("bpm", stats, now) + " " +
                MetricDisplay.unit("bpm");
        String percent = MetricDisplay.value("percent", stats, now) + " " +
                MetricDisplay.unit("percent");
        String kcal = MetricDisplay.value("kcal", stats, now) + " " +
                MetricDisplay.unit("kcal");
        String average = MetricDisplay.value("average", stats, now) + " " +
                MetricDisplay.unit("average");
        boolean heartControl = enabled("show_current", true);
        boolean averageControl = enabled("show_average", true);
        // The two lines under the main value show the metrics that are not selected.
        String lower;
        float lowerY = height * 0.82f;
        // percent becomes the upper secondary line at 66 % and lower becomes the line at 82 %. For
        // bpm these are percent, then average and kcal. For percent they are bpm, then average and
        // kcal. For kcal they are bpm and percent, then average. Any other metric gives bpm and
        // percent, then kcal. A hidden part becomes an empty string.
        if (metric.equals("bpm")) {
            if (!heartControl) percent = "";
            if (!averageControl) average = "";
            lower = average + (average.isEmpty() ? "" : "   ") + kcal;
        } else if (metric.equals("percent")) {
            if (!heartControl) bpm = "";
            if (!averageControl) average = "";
            lower = average + (average.isEmpty() ? "" : "   ") + kcal;
            percent = bpm;
        } else if (metric.equals("kcal")) {
            lower = "";
            percent = (heartControl ? bpm + "   " + percent : "");
            if (averageControl) lower = average;
        } else {
            lower = kcal;
            percent = (heartControl ? bpm + "   " + percent : "");
        }
        float lowerSize = baseText;
        draw(canvas, percent, inset, height * 0.66f, lowerSize,
                0xFF080B0D, mainW, true, true);
        draw(canvas, lower, inset, lowerY, lowerSize, 0xFF080B0D, mainW, true, true);
        if (cadenceMeter) cadenceDial(canvas, mainW, inset, height, baseText, 0xFF080B0D);
        mascot(canvas, stats, width * 0.660f + width * 0.330f * 0.025f, height * 0.035f,
                width * 0.330f * 0.95f, height * 0.685f);
        // A negative index means the level is unknown and is drawn as "LEVEL ?" in gray. Otherwise
        // the index selects the color and the name and is shown one-based, so index 2 gives "L3 ·
        // ".
        int levelIndex = app.tileProgress.level(stats.rider);
        int levelColor = levelIndex < 0 ? 0xFFC5CED5 :
                Progression.COLORS[levelIndex];
        String levelText = levelIndex < 0 ? "LEVEL ?" :
                "L" + (levelIndex + 1) + " · " + Progression.NAMES[levelIndex];
        draw(canvas, levelText, width * 0.660f + dp(3), height * 0.85f,
                baseText * 0.85f, levelColor, width * 0.330f - dp(6),
                true, true);
        if (enabled("show_points", true)) {
            draw(canvas, app.training.scores() ?
                            app.training.wholePoints(stats) + " bodov" : "0 bodov · DOMA",
                    width * 0.660f + dp(3), height * 0.97f,
                    baseText * 0.85f, 0xFFF3F6F8, width * 0.330f - dp(6), true,
                    true);
        }
        float smallSize = baseText * 0.7f;
        // The battery glyph is a 1.6 by 1 smallSize outline with a filled nub covering the middle
        // 40 % of its height. Style is set back to FILL before draw because draw never sets it.
        if (enabled("show_battery", true)) {
            int iconColor = 0xFF080B0D;
            paint.setColor(iconColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            canvas.drawRect(inset, height * 0.97f - smallSize,
                    inset + smallSize * 1.6f, height * 0.97f, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(inset + smallSize * 1.6f, height * 0.97f - smallSize * 0.70f,
                    inset + smallSize * 1.8f, height * 0.97f - smallSize * 0.30f, paint);
            draw(canvas, stats.battery == null ? "—" : stats.battery + "%",
                    inset + smallSize * 2.1f, height * 0.97f, baseText * 0.9f, iconColor,
                    mainW * 0.48f - smallSize * 2.1f, false, true);
        }
        if (enabled("show_signal", true)) {
            int bars;
            // RSSI above -65 gives 3 bars, above -80 gives 2, and anything lower gives 1, so -70
            // gives 2. Disconnected or no RSSI gives 0.
            if (!stats.connected || stats.rssi == null) bars = 0;
            else bars = stats.rssi > -65 ? 3 : stats.rssi > -80 ? 2 : 1;
            // The signal group starts at 52 % of the text width, just past the battery group's 48
            // %.
            float signalX = inset + mainW * 0.520f;
            int signalColor = 0xFF080B0D;
            // Bars are 0.4 smallSize wide with a 0.7 dp gap and 0.4, 0.7 and 1.0 smallSize tall.
            // Unlit bars use the same dark color at 0x66 alpha.
            for (int bar = 0; bar < 3; bar++) {
                paint.setColor(bar < bars ? signalColor : 0x66080B0D);
                canvas.drawRect(signalX + bar * smallSize * 0.4f, height * 0.97f -
                                smallSize * 0.4f - bar * smallSize * 0.3f, signalX +
                                (bar + 1) * smallSize * 0.4f - dp(0.7f),
                        height * 0.97f, paint);
            }
            draw(canvas, stats.connected && stats.rssi != null ?
                            stats.rssi.toString() : "—", signalX + smallSize * 1.5f,
                    height * 0.97f, baseText * 0.9f, signalColor, mainW * 0.48f - smallSize * 1.5f,
                    false, true);
        }
        // A belt warning outranks "disconnected", which outranks "waiting for a heartbeat". The
        // message shares the 82 % line, starting at 46 % of the text width.
        if (!fresh || stats.rrWarning) {
            String message = stats.rrWarning ? "SKONTROLUJ PÁS" : !stats.connected ? "PÁS ODPOJENÝ" :
                    "ČAKÁM NA TEP";
            draw(canvas, message, inset + mainW * 0.460f, lowerY, baseText * 0.78f,
                        0xFF080B0D, mainW * 0.54f, true, true);
        }
        // Drawn last, over the well, with the same bounds as the well.
        pointRing(canvas, stats, width * 0.660f, height * 0.020f,
                width * 0.990f, height * 0.980f, dp(8));
    }

    // Ring with arcs that spin at the current cadence, plus the RPM value.
    void cadenceDial(Canvas canvas, float width, float left, float height,
            float base, int color) {
        Integer rpm = stats.cadence(now);
        // No dial unless the bike number is positive and a cadence is available.
        if (stats.bikeNumber <= 0 || rpm == null) return;
        float centerX = left + width * 0.860f;
        float centerY = height * 0.510f;
        float radius = Math.min(height * 0.175f, width * 0.145f);
        float stroke = Math.max(dp(1.8f), radius * 0.09f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x55080B0D);
        canvas.drawCircle(centerX, centerY, radius, paint);
        // Revolutions since time zero (rpm / 60 per second) are converted to degrees, taken modulo
        // 360 and negated, so the arcs turn counterclockwise. For example, 90 rpm at now = 1000
        // gives 1.5 turns, 540 mod 360 = 180, so the angle is -180.
        float angle = -(float) ((now / 1000.0 * (rpm / 60.0) * 360.0) % 360.0);
        RectF arc = new RectF(centerX - radius, centerY - radius,
                centerX + radius, centerY + radius);
        paint.setColor(color);
        canvas.drawArc(arc, angle, 118f, false, paint);
        paint.setStrokeWidth(stroke * 0.55f);
        // A thinner 42° arc starts 145° after the 118° main arc.
        canvas.drawArc(arc, angle + 145f, 42f, false, paint);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif-condensed",
                Typeface.BOLD));
        paint.setTextSize(Math.min(dp(30), radius * 0.90f));
        paint.setColor(color);
        canvas.drawText(String.valueOf(rpm), centerX, centerY +
                paint.getTextSize() * 0.20f, paint);
        paint.setTextSize(Math.min(dp(10), radius * 0.30f));
        canvas.drawText("RPM", centerX, centerY + radius * 0.68f, paint);
        // Alignment goes back to LEFT because draw positions text by its left edge.
        paint.setTextAlign(Paint.Align.LEFT);
        // The dial keeps animating by asking for another frame every 40 ms, but only while the app
        // is in the foreground, the tile is shown and the training runs.
        if (app.foreground && isShown() && app.training.running) postInvalidateDelayed(40);
    }

    float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    boolean enabled(String suffix, boolean defaultValue) {
        String screen = app.screen.toLowerCase(Locale.ROOT);
        // The screen-specific key comes first, e.g. "video_show_battery", then the global
        // "show_battery", then the default. show_points skips the global key.
        return prefs.getBoolean(screen + "_" + suffix,
                suffix.equals("show_points") ? defaultValue :
                        prefs.getBoolean(suffix, defaultValue));
    }

    // Shrinks the text to fit (down to 55 % of its size) and ellipsizes what still overflows.
    void draw(Canvas canvas, String value, float x, float baselineY,
            float size, int color, float width, boolean bold, boolean shrink) {
        // A non-positive width draws nothing.
        if (width <= 0) return;
        paint.setTypeface(Typeface.create("sans-serif-condensed",
                bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextSize(size);
        paint.setColor(color);
        // Jumps straight to the proportional size, with a floor of 55 %. For example, size 40
        // measuring 200 px in a width of 150 becomes 149 * 40 / 200 = 29.8.
        if (shrink && paint.measureText(value) > width) {
            float fit = Math.max(size * 0.55f, Math.max(0f, width - 1f) * size /
                    paint.measureText(value));
            paint.setTextSize(fit);
        }
        // Then steps down 0.5 px at a time until the text fits or reaches the floor.
        while (shrink && paint.measureText(value) > width && paint.getTextSize() > size * 0.55f) {
            paint.setTextSize(Math.max(size * 0.55f, paint.getTextSize() - 0.5f));
        }
        // Also reached with shrink false: the text keeps its size and is cut instead.
        if (paint.measureText(value) > width) {
            String ellipsis = "…";
            int fit = paint.breakText(value, true, Math.max(0, width - paint.measureText(ellipsis)), null);
            // Steps back one char so a surrogate pair is never split before the ellipsis.
            if (fit > 0 && Character.isHighSurrogate(value.charAt(fit - 1))) fit--;
            value = value.substring(0, fit) + ellipsis;
        }
        canvas.drawText(value, x, baselineY, paint);
    }
}
