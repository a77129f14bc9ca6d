/*
 * Tracks the first presentation-category display and reports changes to a DisplayCallback. start
 * runs one update and then registers for display events, and each added, changed or removed event
 * reruns that same update. The update compares the current first presentation display with the
 * remembered one by display ID. A switch to a different display is reported as a clear followed by
 * an availability call. stop reports a clear with notify false, forgets the display and
 * unregisters.
 */
package app.util;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

public class PresentationDisplayTracker implements DisplayManager.DisplayListener {
    public interface DisplayCallback {
        void onDisplayAvailable(Display d);
        void onDisplayCleared(boolean notify);
    }

    private Display presentationDisplay = null;
    private DisplayManager displayManager;
    private DisplayCallback callback;
    /**
     * True until the first update ends, so a first update that finds no presentation display still
     * calls onDisplayCleared(true) and the callback learns the empty state at start.
     */
    private boolean firstUpdate = true;
    private boolean enabled = true;

    public PresentationDisplayTracker(Context context, DisplayCallback callback) {
        this.callback = callback;
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    private void updateDisplay() {
        if (!isEnabled()) return;

        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (displays.length == 0) {
            if (presentationDisplay != null || firstUpdate) {
                callback.onDisplayCleared(true);
                presentationDisplay = null;
            }
        }
        else {
            // Only the first presentation display is used
            Display newDisplay = displays[0];
            if (newDisplay != null && newDisplay.isValid()) {
                if (presentationDisplay == null) {
                    callback.onDisplayAvailable(newDisplay);
                    presentationDisplay = newDisplay;
                }
                else if (presentationDisplay.getDisplayId() != newDisplay.getDisplayId()) {
                    callback.onDisplayCleared(true);
                    callback.onDisplayAvailable(newDisplay);
                    presentationDisplay = newDisplay;
                }
            }
            else if (presentationDisplay != null) {
                callback.onDisplayCleared(true);
                presentationDisplay = null;
            }
        }

        firstUpdate = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void stop() {
        callback.onDisplayCleared(false);
        presentationDisplay = null;
        displayManager.unregisterDisplayListener(this);
    }

    /**
     * Updating before registering reports the current state at once instead of waiting for a
     * display event.
     */
    public void start() {
        updateDisplay();
        displayManager.registerDisplayListener(this, null);
    }

    @Override
    public void onDisplayAdded(int displayId) {
        updateDisplay();
    }

    @Override
    public void onDisplayChanged(int displayId) {
        updateDisplay();
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        updateDisplay();
    }

}
