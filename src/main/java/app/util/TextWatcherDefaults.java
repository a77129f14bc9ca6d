/*
 * Empty no-op handlers that TextChangeListener's default methods call, so implementers override
 * only the TextWatcher callbacks they need.
 */
package app.util;

import android.text.Editable;

public abstract class TextWatcherDefaults {

    public static void afterTextChanged(TextChangeListener listener, Editable editable) {}

    public static void beforeTextChanged(TextChangeListener listener, CharSequence s, int start, int count, int after) {}

    public static void onTextChanged(TextChangeListener listener, CharSequence s, int start, int before, int count) {}
}
