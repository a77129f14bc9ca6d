/*
 * Rebuilds the activity's category dropdown whenever the menu field's text changes, because the
 * category list depends on the selected menu. The before and on-change callbacks go to
 * TextWatcherDefaults.
 */
package com.alrirel.pos.ui;

import android.text.Editable;

import app.util.TextChangeListener;
import app.util.TextWatcherDefaults;

class MenuTextWatcher implements TextChangeListener {
    final EditItemActivity activity;

    MenuTextWatcher(EditItemActivity activity){
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable charSequence){
        // The new text is not passed on; refreshCategoryOptions reads the menu field itself.
        this.activity.refreshCategoryOptions();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){
        TextWatcherDefaults.beforeTextChanged(this, s, start, count, after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count){
        TextWatcherDefaults.onTextChanged(this, s, start, before, count);
    }
}
