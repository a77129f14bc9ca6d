/*
 * Forwards a click to onDebouncedClick only when more than intervalMillis (default 2500) has
 * passed since the last forwarded click; reset clears that time.
 */
package app.util;

import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime;
    private long intervalMillis;

    public DebouncedClickListener(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public DebouncedClickListener() {
        this(2500);
    }
    public void reset() { lastClickTime = 0; }

    public abstract void onDebouncedClick(View v);

    @Override
    public final void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        // The comparison is strict, so with the default interval a click exactly 2500 ms after the
        // last forwarded one is dropped.
        if (clickTime - lastClickTime > intervalMillis) {
            lastClickTime = clickTime;
            onDebouncedClick(v);
        }
    }



}
