/*
 * Passes each finished edit of the category field to EditItemActivity.onCategoryEntered as a plain
 * string, and sends the other two text-watcher callbacks to TextWatcherDefaults.
 */
package com.alrirel.pos.ui;

import android.text.Editable;

import app.util.PosHelper;
import app.util.TextChangeListener;
import app.util.TextWatcherDefaults;

class CategoryTextWatcher implements TextChangeListener {
    final EditItemActivity activity;

    CategoryTextWatcher(EditItemActivity activity){
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable charSequence){
        // PosHelper.toStringOrEmpty turns the Editable into a string before the activity compares
        // it with the create-category label. That comparison is what opens the category editor.
        this.activity.onCategoryEntered(PosHelper.toStringOrEmpty(charSequence));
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
