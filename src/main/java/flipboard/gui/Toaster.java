/*
 * Shows toasts. The static helpers post a one-off long or short toast through FlipboardManager's
 * runOnUiThread. An instance keeps the last toast it showed, so each new message cancels the
 * previous one instead of queuing behind it.
 */
package flipboard.gui;

import android.content.Context;
import android.widget.Toast;

import flipboard.service.FlipboardManager;

/**
 * A toast bound to one context; the statics show one-off error or success toasts.
 */
public class Toaster extends Toast {

    private final Context context;
    private Toast current;

    public Toaster(Context context) {
        // The superclass gets the application context when there is one; the toasts actually shown
        // are made from the context kept here.
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        this.context = context;
    }

    public static void showError(final Context context, final String message) {
        FlipboardManager.getInstance().runOnUiThread(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    public static void showSuccess(final Context context, final String message) {
        FlipboardManager.getInstance().runOnUiThread(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    /** Shows {@code message} for {@code duration} (Toast.LENGTH_SHORT or LENGTH_LONG). */
    public void show(int duration, String message) {
        if (current != null) {
            current.cancel();
        }
        // Example: showMessage('a') followed by showError('b') cancels 'a' and shows 'b' for the
        // long duration.
        current = Toast.makeText(context, message, duration);
        current.show();
    }

    @Override
    public void setGravity(int gravity, int xOffset, int yOffset) {
        super.setGravity(gravity, xOffset, yOffset);
        if (current != null) {
            current.setGravity(gravity, xOffset, yOffset);
        }
    }

    public void showMessage(String message) {
        show(Toast.LENGTH_SHORT, message);
    }

    public void showError(String message) {
        show(Toast.LENGTH_LONG, message);
    }
}
