/*
 * An autocomplete field that shows its suggestion dropdown as soon as it gains focus, even with no
 * text typed, and hides the soft keyboard once a suggestion is picked. enoughToFilter returning
 * true lets filtering run at zero characters, and a focus gain posts showDropdownAndFilter so it
 * runs after the focus handling returns.
 */
package com.alrirel.pos.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstantAutoComplete extends AppCompatAutoCompleteTextView {

    private static final Logger logger = LoggerFactory.getLogger(InstantAutoComplete.class);

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupItemClickListener();
    }

    private void setupItemClickListener() {
        // This listener is replaced if callers set their own item click listener later.
        setOnItemClickListener(this::hideSoftInput);
    }

    private void hideSoftInput(AdapterView<?> parent, View view, int position, long id) {
        try {
            //  Hide keyboard when an item is clicked
            InputMethodManager inputManager = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
        } catch (Exception e) {
            logger.warn("Exception occurred when hiding soft input. " + e.getLocalizedMessage(), e);
        }
    }

    private void showDropdownAndFilter() {
        try {
            showDropDown();
            if (getFilter() != null) {
                // Re-filters against the current text so the list matches what is typed. getFilter
                // is null when no filterable adapter is set.
                performFiltering(getText(), 0);
            }
        } catch (Exception e) {
            logger.warn("Exception occurred when focusing. " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            // Posting defers the dropdown until the current focus change has finished.
            post(this::showDropdownAndFilter);
        }
    }
}
