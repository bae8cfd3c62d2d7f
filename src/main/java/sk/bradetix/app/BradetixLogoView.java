/*
 * Draws the fixed word BRADETIX as one line of bold italic text. Measuring and drawing both turn
 * the sp size into pixels with the screen's scaled density, so the setters only store a value and
 * ask for layout or a redraw.
 */
package sk.bradetix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

final class BradetixLogoView extends View {
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
  private float sp = 28;
  private int color = 0xffe6ff00;

  BradetixLogoView(Context context) {
    super(context);
    // Decorative; hidden from accessibility services.
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    textPaint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD_ITALIC));
    setContentDescription("BRADETIX");
  }

  /**
   * A new size changes the measured bounds, so this requests layout as well as a redraw. A new
   * colour needs only the redraw.
   */
  void setLogoSize(float value) { sp = value; requestLayout(); invalidate(); }
  void setLogoColor(int value) { color = value; invalidate(); }
  float px() { return sp * getResources().getDisplayMetrics().scaledDensity; }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    textPaint.setTextSize(px());
    int width = Math.round(textPaint.measureText("BRADETIX") + getPaddingLeft() + getPaddingRight());
    // The height is 1.35 times the text size. For example, 28 sp at a scaled density of 2 gives 56
    // px text and a height of 75.6, rounded to 76 px.
    int height = Math.round(px() * 1.35f + getPaddingTop() + getPaddingBottom());
    setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    textPaint.setTextSize(px());
    textPaint.setColor(color);
    Paint.FontMetrics metrics = textPaint.getFontMetrics();
    // The font's top is negative and its bottom positive relative to the baseline, so (height -
    // top - bottom) / 2 puts the middle of the glyph box at the middle of the view.
    float y = (getHeight() - metrics.bottom - metrics.top) / 2f;
    canvas.drawText("BRADETIX", getPaddingLeft(), y, textPaint);
  }
}
