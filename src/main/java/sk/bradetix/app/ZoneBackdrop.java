/*
 * Paints rounded tile backgrounds in a heart-rate colour with a darker outline, plus dark rounded
 * wells, and maps a heart-rate percentage to one of ten tile colours. Both drawing methods reuse
 * one Paint, so draw ends by restoring fill style for mascotWell, which only changes the colour.
 */
package sk.bradetix.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Shared graphic language for tinted tile backgrounds and dark mascot wells. */
final class ZoneBackdrop {
    /** Tile colours by heart-rate percentage. */
    static final int HR_GRAY_LIGHT = 0xffffffff;
    static final int HR_GRAY_DARK = 0xffd1d5db;
    static final int HR_BLUE_LIGHT = 0xff7ec8ff;
    static final int HR_BLUE_DARK = 0xff1e88e5;
    static final int HR_GREEN_LIGHT = 0xff6ee7b7;
    static final int HR_GREEN_DARK = 0xff22c55e;
    static final int HR_YELLOW = 0xfffacc15;
    static final int HR_ORANGE = 0xfffb923c;
    static final int HR_RED_LIGHT = 0xffff6b7a;
    static final int HR_RED_DARK = 0xffe53935;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    static int colorForPercent(int percent) {
        // Each band's upper bound is inclusive, in 5-point steps: 72 returns HR_GREEN_LIGHT and
        // anything above 95 returns HR_RED_DARK.
        if (percent <= 55) return HR_GRAY_LIGHT;
        if (percent <= 60) return HR_GRAY_DARK;
        if (percent <= 65) return HR_BLUE_LIGHT;
        if (percent <= 70) return HR_BLUE_DARK;
        if (percent <= 75) return HR_GREEN_LIGHT;
        if (percent <= 80) return HR_GREEN_DARK;
        if (percent <= 85) return HR_YELLOW;
        if (percent <= 90) return HR_ORANGE;
        if (percent <= 95) return HR_RED_LIGHT;
        return HR_RED_DARK;
    }

    void draw(Canvas canvas, float width, float height, float radius, int accent,
            boolean enabled) {
        int base = enabled ? accent : HR_GRAY_DARK;
        // Clears any shader left on the shared paint so the flat fill colour shows.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(base);
        canvas.drawRoundRect(1, 1, width - 1, height - 1, radius, radius, paint);
        // The outline is the base darkened to 78% per channel with integer division, e.g. 251
        // becomes 195; Color.rgb makes it opaque.
        int edge = Color.rgb(
                Math.max(0, Color.red(base) * 78 / 100),
                Math.max(0, Color.green(base) * 78 / 100),
                Math.max(0, Color.blue(base) * 78 / 100));
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width scales with the corner radius but is at least 1: radius 20 gives 3.
        paint.setStrokeWidth(Math.max(1, radius * 0.15f));
        paint.setColor(edge);
        canvas.drawRoundRect(1, 1, width - 1, height - 1, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    void mascotWell(Canvas canvas, float left, float top, float right,
            float bottom, float radius) {
        paint.setColor(0xff091015);
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
    }
}
