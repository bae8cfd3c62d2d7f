/*
 * A decorative, non-accessible View that draws a small preview picture for a mode string.
 * Everything is drawn in a fixed 320×160 design space that is scaled uniformly and centred in the
 * view. Over a rounded gradient card and a faint grid, "LIVE" draws a 3×5 grid of coloured tiles
 * and "SOLO LIVE" draws a mock readout of two values. Any other mode draws a play button frame
 * with five coloured bars, placed on both sides for "VIDEO".
 */
package sk.bradetix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

final class StudioArtwork extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final String mode;
    StudioArtwork(Context c, String mode) { super(c); this.mode = mode; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        c.save();
        // The smaller ratio keeps the whole card visible. For example, a 640×200 view gives scale
        // 1.25, a 400×200 card and a left offset of 120.
        float scale = Math.min(w / 320f, h / 160f);
        c.translate((w - 320 * scale) / 2, (h - 160 * scale) / 2);
        c.scale(scale, scale);
        paint.setShader(new LinearGradient(0, 0, 320, 160, new int[]{0xFF213329, 0xFF111A20}, null, Shader.TileMode.CLAMP));
        c.drawRoundRect(0, 0, 320, 160, 20, 20, paint);
        // The shader must be cleared here, or the grid and later shapes would be painted with the
        // card gradient. The one Paint carries its colour, style and typeface from step to step.
        paint.setShader(null); paint.setColor(0xFF344038); paint.setStrokeWidth(.6f);
        for (int x = 10; x < 320; x += 20) c.drawLine(x, 0, x, 160, paint);
        for (int y = 0; y < 160; y += 20) c.drawLine(0, y, 320, y, paint);
        if (mode.equals("LIVE")) {
            for (int i = 0; i < 15; i++) {
                // Tile i sits at column i % 5 and row i / 5. For example, i = 7 gives column 2 and
                // row 1, a tile from (136, 61) to (186, 97), coloured with palette entries 1 to 5.
                int col = i % 5, row = i / 5, color = Training.COLORS[col + 1];
                // setColor also resets alpha, so the faint backing is set to alpha 45 after the
                // colour and the small bar back to 255.
                paint.setColor(color); paint.setAlpha(45); c.drawRoundRect(col * 56 + 24, row * 42 + 19, col * 56 + 74, row * 42 + 55, 6, 6, paint);
                paint.setAlpha(255); c.drawRoundRect(col * 56 + 30, row * 42 + 27, col * 56 + 45, row * 42 + 30, 1, 1, paint);
                paint.setColor(0xFFDCE8DF); c.drawRoundRect(col * 56 + 30, row * 42 + 36, col * 56 + 60, row * 42 + 45, 2, 2, paint);
            }
        } else if (mode.equals("SOLO LIVE")) {
            paint.setColor(0xFF090F13); c.drawRoundRect(24, 18, 296, 143, 12, 12, paint);
            paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            paint.setColor(Training.COLORS[2]); paint.setTextSize(49); c.drawText("72%", 38, 83, paint);
            paint.setColor(0xFFE6FF00); c.drawText("80", 188, 83, paint);
            paint.setTextSize(14); paint.setColor(0xFFF3F6F8);
            c.drawText("HRmax", 40, 107, paint); c.drawText("RPM", 190, 107, paint);
            paint.setColor(0xFF20DB8D); c.drawRoundRect(40, 121, 125, 126, 2, 2, paint);
            c.drawRoundRect(188, 121, 269, 126, 2, 2, paint);
        } else {
            paint.setColor(0xFF090F13); c.drawRoundRect(48, 22, 252, 137, 10, 10, paint);
            paint.setColor(0xFFE6FF00); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); c.drawCircle(150, 78, 25, paint);
            // Style goes back to FILL after the stroked circle so the triangle and bars are
            // filled.
            paint.setStyle(Paint.Style.FILL); Path play = new Path(); play.moveTo(144, 64); play.lineTo(164, 78); play.lineTo(144, 92); play.close(); c.drawPath(play, paint);
            for (int i = 0; i < 5; i++) {
                paint.setColor(Training.COLORS[i + 1]);
                if (mode.equals("VIDEO")) { c.drawRoundRect(10, i * 24 + 22, 40, i * 24 + 42, 4, 4, paint); c.drawRoundRect(263, i * 24 + 22, 308, i * 24 + 42, 4, 4, paint); }
                else { c.drawRoundRect(266, i * 22 + 26, 301, i * 22 + 35, 3, 3, paint); }
            }
        }
        // Undoes the translate and scale saved above so the canvas returns unchanged.
        c.restore();
    }
}
