/*
 * Text watcher that, after each edit of the menu field, asks the owning inventory activity to
 * rebuild its category dropdown. The before and on callbacks do no work of their own and pass
 * straight through to the shared default handlers.
 */
package com.alrirel.pos.ui;

import android.text.Editable;

import app.util.TextChangeListener;
import app.util.TextWatcherDefaults;

final class CategoryRefreshWatcher implements TextChangeListener {
    final InventoryAddActivity activity;

    CategoryRefreshWatcher(InventoryAddActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.refreshCategories();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        TextWatcherDefaults.beforeTextChanged(this, s, start, count, after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        TextWatcherDefaults.onTextChanged(this, s, start, before, count);
    }
}
