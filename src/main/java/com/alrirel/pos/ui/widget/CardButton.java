/*
 * Custom view that inflates a card layout into itself, takes its label and card background from
 * XML attributes, and lets setText change the label later.
 */
package com.alrirel.pos.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.flexi.pos.steward.R;

import styleables.StyleableIds;

public class CardButton extends FrameLayout {
    private TextView buttonText;
    /**
     * XML inflation constructor; delegates with no default style attribute.
     */
    public CardButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setText(String text) {
        buttonText.setText(text);
    }

    /**
     * Text comes from attribute index 1 and background colour from index 0, defaulting to
     * receipt_button_background; recycle in finally releases the TypedArray even if reading fails.
     */
    public CardButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_card_button, this);
        setClickable(true);
        buttonText = findViewById(R.id.buttonTextView);
        View cardFrameLayout = findViewById(R.id.cardFrameLayout);
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.cardButtonAttrs, 0, 0);
        try {
            buttonText.setText(attributes.getString(1));
            cardFrameLayout.setBackgroundColor(attributes.getColor(0, getResources().getColor(R.color.receipt_button_background)));
        } finally {
            attributes.recycle();
        }
    }
}
