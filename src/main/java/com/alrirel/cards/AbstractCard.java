package com.alrirel.cards;

import android.view.View;
import android.view.ViewGroup;

/**
 * Represents a card
 */
public interface AbstractCard {

    /**
     * CardAdapter passes its recycled view here, and that view may be null.
     */
    View getView(ViewGroup parent, View convertView);

    /**
     * Get the current view of the card.
     */
    View getCurrentView();
}
