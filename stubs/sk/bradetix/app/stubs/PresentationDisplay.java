package sk.bradetix.app.stubs;

import android.view.Display;

import org.robolectric.shadows.ShadowDisplayManager;

/**
 * Stands in for a projector or TV on HDMI: an external display (1280x720, landscape) that Android
 * lists in DisplayManager.DISPLAY_CATEGORY_PRESENTATION, added and removed through Robolectric's
 * ShadowDisplayManager so display listeners hear about it.
 */
public final class PresentationDisplay {
    private PresentationDisplay() {}

    /** Plugs the display in and gives its display id. */
    public static int connect() {
        return ShadowDisplayManager.addDisplay("w1280dp-h720dp-land-mdpi", Display.TYPE_EXTERNAL);
    }

    /** Unplugs the display. */
    public static void disconnect(int displayId) { ShadowDisplayManager.removeDisplay(displayId); }
}
