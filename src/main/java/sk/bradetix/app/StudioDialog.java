/*
 * Builds alert dialogs in the app's dialog style. Item lists close the dialog before passing on
 * the click, and create() styles the window and the buttons when the dialog is shown. Callers use
 * it like a normal AlertDialog.Builder and get the styling by calling create().
 */
package sk.bradetix.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

final class StudioDialog extends AlertDialog.Builder {
    StudioDialog(Context context) { super(context, R.style.BradetixDialog); }
    @Override
    public StudioDialog setItems(CharSequence[] labels, DialogInterface.OnClickListener listener) {
        // The dialog is dismissed first, then the caller's listener runs if one was given; with a
        // null listener a tap only dismisses.
        super.setItems(labels, (dialog, which) -> { dialog.dismiss(); if (listener != null) listener.onClick(dialog, which); });
        return this;
    }
    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        // Styling waits for the show event because getButton returns the button views only once
        // the dialog is showing; a show listener set later on the returned dialog replaces this
        // one.
        dialog.setOnShowListener(shown -> {
            float scale = getContext().getResources().getDisplayMetrics().density;
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xFF151E24);
            background.setCornerRadius(24f * scale);
            // The stroke is one dp truncated to whole pixels, e.g. density 2.75 gives 2 px.
            background.setStroke((int) scale, 0xFF34434B);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(background);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.7f;
                Configuration configuration = getContext().getResources().getConfiguration();
                boolean wide = configuration.smallestScreenWidthDp >= 600;
                // Example: a 400 dp wide phone leaves 368 dp, under the 620 cap, so at density
                // 2.75 the window is 1012 px wide.
                int availableWidth = configuration.screenWidthDp - 32;
                // Phones are capped at 620 dp; tablets use the full available width
                params.width = Math.round((wide ? availableWidth : Math.min(620, availableWidth)) * scale);
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            for (int id : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
                Button button = dialog.getButton(id);
                if (button != null) { button.setAllCaps(false); button.setTextColor(0xFFE6FF00); button.setTextSize(14f); }
            }
        });
        return dialog;
    }

}
