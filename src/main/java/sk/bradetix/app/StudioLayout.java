/*
 * Sizes and places its children as a 16:9 video band with side panels. onMeasure computes all
 * geometry into fields that onLayout then reads, so layout depends on a preceding measure pass. In
 * solo mode child 0 is the video and the others are side panels; in group mode child 1 is the
 * video between two side panels. The tablet group variant also makes child 3 a full-width top row
 * above the band, and both are anchored to the bottom.
 */
package sk.bradetix.app;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

final class StudioLayout extends LinearLayout {
    final boolean group;
    /**
     * When non-null it forces tablet or phone layout; null defers to the smallest screen width,
     * where 600 dp or more counts as tablet.
     */
    final Boolean tabletOverride;
    int videoWidth, bandHeight, sideWidth, gap;
    int topHeight;
    int contentHeight;
    int reservedBelow;

    boolean tabletLayout() {
        return tabletOverride != null ? tabletOverride : getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    boolean tabletGroup() { return group && tabletLayout(); }

    StudioLayout(Context context, boolean group) {
        super(context);
        this.group = group;
        tabletOverride = null;
    }

    StudioLayout(Context context, boolean group, boolean tabletOverride) {
        super(context);
        this.group = group;
        this.tabletOverride = tabletOverride;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        // Applies only to non-exact heights, and the result never drops below 9 px.
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.EXACTLY) height = Math.max(9, height - reservedBelow);
        float scale = getResources().getDisplayMetrics().density;
        gap = Math.round(8f * scale);
        boolean tablet = tabletLayout();
        if (tabletGroup()) {
            int panel = Math.round(width * 0.17f);
            int available = height - gap * 6;
            // Row height is the smaller of one seventh of the usable height and a fifth of the
            // band that fits a 16:9 video between two 17% panels. Example: width 2000, height
            // 1200, gap 16 gives min(157, 132) = 132, so the band is 724 high, the video 1287 wide
            // and each side 340.
            int row = Math.max(1, Math.min(available / 7, ((width - panel * 2 - gap * 2) * 9 / 16 - gap * 4) / 5));
            int panels = row * 5 + gap * 4;
            bandHeight = panels;
            videoWidth = panels * 16 / 9;
            sideWidth = (width - videoWidth - gap * 2) / 2;
            topHeight = row * 2 + gap;
            contentHeight = topHeight + gap + bandHeight;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(i == 3 ? width : (i == 1 ? videoWidth : sideWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(i == 3 ? topHeight : bandHeight, MeasureSpec.EXACTLY));
            }
            int used = MeasureSpec.getMode(heightSpec) != MeasureSpec.EXACTLY ? contentHeight : height;
            setMeasuredDimension(width, used);
            return;
        }

        int side;
        if (tablet) {
            side = group ? Math.round(Math.max(180 * scale, width * 0.14f)) : Math.round(Math.max(224 * scale, width * 0.20f));
        } else {
            side = (int) (width * (group ? 0.18f : 0.23f));
        }
        // For solo screens this overrides both branches above: the side panel is 24% of the width,
        // capped at 320 dp.
        if (!group) side = Math.min(Math.round(320 * scale), Math.round(width * 0.24f));
        // The video takes what the panels and gaps leave, limited to 16:9 of the height. Example
        // solo: width 2400, height 1000, density 3 gives side 576, gap 24 and min(1800, 1777) =
        // 1777.
        videoWidth = Math.max(16, Math.min(width - side * (group ? 2 : 1) - gap * (group ? 2 : 1), height * 16 / 9));
        bandHeight = tablet ? Math.max(9, videoWidth * 9 / 16) : Math.max(9, height);
        sideWidth = group ? (width - videoWidth - gap * 2) / 2 : side;

        for (int i = 0; i < getChildCount(); i++) {
            boolean wide = group ? i == 1 : i == 0;
            getChildAt(i).measure(
                MeasureSpec.makeMeasureSpec(wide ? videoWidth : sideWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(bandHeight, MeasureSpec.EXACTLY));
        }
        int used = MeasureSpec.getMode(heightSpec) != MeasureSpec.EXACTLY ? bandHeight : height;
        setMeasuredDimension(width, used);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (tabletGroup()) {
            // Top row and band sit at the bottom edge, so spare height ends up above them.
            int y = getHeight() - contentHeight + topHeight + gap;
            int x = 0;
            for (int i = 0; i < Math.min(3, getChildCount()); i++) {
                View child = getChildAt(i);
                child.layout(x, y, x + child.getMeasuredWidth(), y + bandHeight);
                x += child.getMeasuredWidth() + gap;
            }
            if (getChildCount() > 3) {
                int topRowY = getHeight() - contentHeight;
                getChildAt(3).layout(0, topRowY, getWidth(), topRowY + topHeight);
            }
            return;
        }
        // Solo content is centred horizontally (11 px in the example above); group content starts
        // at the left edge. Both are centred vertically.
        int x = group ? 0 : (getWidth() - videoWidth - gap - sideWidth) / 2;
        int y = (getHeight() - bandHeight) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + bandHeight);
            x += child.getMeasuredWidth() + gap;
        }
    }
}
