/*
 * Shows a customer-facing view on a secondary display, preferring an overlay window and falling
 * back to a Presentation dialog. onCreate starts a PresentationDisplayTracker with this service as
 * its callback. When the tracker reports a display, onDisplayAvailable inflates the subclass view
 * in a context themed and bound to that display, and adds the view through that display's window
 * manager. If any step of that throws, the subclass is asked for a Presentation instead, which is
 * kept in a static field shared by all instances. onDisplayCleared removes only the overlay, while
 * onDestroy stops the tracker and dismisses any presentation.
 */
package com.alrirel.pos.services;

import android.app.Presentation;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import app.util.PresentationDisplayTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseCustomerDisplayService extends Service implements PresentationDisplayTracker.DisplayCallback {
    private static final Logger logger = LoggerFactory.getLogger(BaseCustomerDisplayService.class);

    private WindowManager windowManager = null;
    private View contentView = null;
    private PresentationDisplayTracker displayManager = null;

    /**
     * Static, so it outlives any one service instance; it is set only in showFallbackPresentation
     * and is cleared on dismissal or in onDestroy.
     */
    private static Presentation sharedPresentation = null;

    // Themed context for the display that hands out that display's window manager
    private Context createThemedContext(Display display) {
        Context displayContext = createDisplayContext(display);
        final WindowManager displayWindowManager = (WindowManager) displayContext.getSystemService(Context.WINDOW_SERVICE);
        // The window manager is fetched once above and returned for every WINDOW_SERVICE lookup,
        // so onDisplayAvailable and the inflated views get that same instance; other services fall
        // through to the wrapped display context.
        return new ContextThemeWrapper(displayContext, getThemeResId()) {
            @Override
            public Object getSystemService(String name) {
                if (Context.WINDOW_SERVICE.equals(name)) {
                    return displayWindowManager;
                }
                return super.getSystemService(name);
            }
        };
    }

    /**
     * Static and compared by identity, so a late dismissal of a replaced presentation does not
     * clear the newer one held in the field.
     */
    private static void onPresentationDismissed(DialogInterface dialog) {
        if (dialog == sharedPresentation) {
            sharedPresentation = null;
        }
    }

    private void showFallbackPresentation(Display display) {
        try {
            // An earlier presentation is dismissed and recreated, even on this display, because
            // createView has just pointed the subclass at the overlay that failed to attach, and
            // only createPresentation points it back at a presentation.
            if (sharedPresentation != null) {
                sharedPresentation.dismiss();
                sharedPresentation = null;
            }

            // With a null display nothing is created and the field stays null, so the show step
            // below is skipped.
            if (display != null) {
                sharedPresentation = createPresentation(this, display);
                sharedPresentation.setOnDismissListener((dialog) -> onPresentationDismissed(dialog));
            }

            if (sharedPresentation != null) {
                sharedPresentation.show();
            }
        } catch (Exception ex) {
            // Failures are only logged; the service keeps running with no customer view.
            logger.warn("Exception occurred when showing customer display. {}", ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void onDisplayAvailable(Display display) {
        try {
            Context displayContext = createThemedContext(display);
            LayoutInflater inflater = LayoutInflater.from(displayContext);
            windowManager = (WindowManager) displayContext.getSystemService(Context.WINDOW_SERVICE);
            contentView = createView(displayContext, inflater);

            // Any exception from building the context, inflating the subclass view or this call
            // leads to the Presentation fallback on the same display.
            windowManager.addView(contentView, createLayoutParams());
        } catch (Exception ex) {
            // Adding the overlay window failed; use a Presentation instead
            showFallbackPresentation(display);
        }
    }

    @Override
    public void onDisplayCleared(boolean displayCloned) {
        // Removal errors are swallowed and contentView is reset either way, so a repeated clear
        // does nothing; the fallback presentation is not touched here.
        if (contentView != null) {
            try {
                windowManager.removeView(contentView);
            } catch (Exception ex) {
            }
        }
        contentView = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service can only be started.
        return null;
    }

    public abstract int getThemeResId();

    protected abstract View createView(Context context, LayoutInflater inflater);

    protected abstract Presentation createPresentation(Context context, Display display);

    /**
     * Full screen, positioned at 0,0, with the toast window type, no flags and opaque pixels;
     * subclasses may override it.
     */
    protected WindowManager.LayoutParams createLayoutParams() {
        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                0,
                0,
                WindowManager.LayoutParams.TYPE_TOAST,
                0,
                PixelFormat.OPAQUE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        displayManager = new PresentationDisplayTracker(this, this);
        displayManager.start();
    }

    @Override
    public void onDestroy() {
        displayManager.stop();
        if (sharedPresentation != null) {
            sharedPresentation.dismiss();
            sharedPresentation = null;
        }
        super.onDestroy();
    }
}
