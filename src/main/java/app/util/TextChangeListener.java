package app.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Eliminates the need to implement unused functions when using TextWatcher by assigning default
 * behaviors in TextWatcherDefaults which can be overridden by implementing this Interface.
 */
public interface TextChangeListener extends TextWatcher {

    /**
     * Implementers override only the callbacks they need. Any callback left alone forwards to
     * TextWatcherDefaults, which does nothing.
     */
    default void afterTextChanged(Editable editable) {
        TextWatcherDefaults.afterTextChanged(this, editable);
    }

    default void beforeTextChanged(CharSequence s, int start, int count, int after) {
        TextWatcherDefaults.beforeTextChanged(this, s, start, count, after);
    }

    default void onTextChanged(CharSequence s, int start, int before, int count) {
        TextWatcherDefaults.onTextChanged(this, s, start, before, count);
    }
}
