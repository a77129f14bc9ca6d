/*
 * An on-screen number pad that builds a decimal string key by key and reports each change, and
 * each done and close press, to a single KeyboardListener. The allSelected flag acts like selected
 * text: while it is set, the next digit, dot or backspace clears the text first instead of editing
 * it. setText and setAllSelected change state without notifying the listener.
 */
package com.alrirel.pos.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.util.PosHelper;

import com.flexi.pos.steward.R;

public class NumericKeyboard extends LinearLayout {

    private KeyboardListener listener;
    /**
     * Starts empty and is appended to in place; it stays non-null unless setText is given null.
     */
    private String text = "";
    private boolean allSelected = false;

    public NumericKeyboard(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initButtons(context);
    }

    /**
     * With no listener, edits still accumulate silently.
     */
    private void notifyTextChanged() {
        if (this.listener != null) {
            this.listener.onTextChanged(this.text);
        }
    }

    private void initButtons(Context context) {
        // Inflating with this as root attaches the keys, so the returned view is this layout
        // itself.
        View view = LayoutInflater.from(context).inflate(R.layout.numeric_keyboard, this);
        view.findViewById(R.id.button0).setOnClickListener(this::onNumberClicked);
        view.findViewById(R.id.button1).setOnClickListener(this::onNumberClicked);
        view.findViewById(R.id.button2).setOnClickListener(this::onNumberClicked);
        view.findViewById(R.id.button3).setOnClickListener(this::onNumberClicked);
        view.findViewById(R.id.button4).setOnClickListener(this::onNumberClicked);
        view.findViewById(R.id.button5).setOnClickListener(this::onNumberClicked);
        view.findViewById(R.id.button6).setOnClickListener(this::onNumberClicked);
        view.findViewById(R.id.button7).setOnClickListener(this::onNumberClicked);
        view.findViewById(R.id.button8).setOnClickListener(this::onNumberClicked);
        view.findViewById(R.id.button9).setOnClickListener(this::onNumberClicked);
        view.findViewById(R.id.dotButton).setOnClickListener(this::onDotClicked);
        view.findViewById(R.id.backspaceButton).setOnClickListener(this::onBackspaceClicked);
        view.findViewById(R.id.doneButton).setOnClickListener(this::onDoneClicked);
        view.findViewById(R.id.closeButton).setOnClickListener(this::onCloseClicked);
    }

    private void onDotClicked(View v) {

        // With text "12.5" selected, a dot press clears the text, then appends the separator,
        // giving just the separator.
        if (allSelected) {
            allSelected = false;
            text = "";
        }

        String dot = getResources().getString(R.string.decimal_dot);
        // Only one separator is allowed; a second press changes nothing and sends no notification.
        if (!this.text.contains(dot)) {
            this.text += dot;
            notifyTextChanged();
        }
    }

    private void onBackspaceClicked(View v) {
        // On empty text nothing changes and no notification is sent, but the selection flag is
        // still cleared below.
        if (this.text.length() > 0) {
            // With "250" selected, backspace gives "" instead of "25".
            if (allSelected) {
                this.text = "";
            } else {
                this.text = PosHelper.removeTrailingChar(this.text);
            }
            notifyTextChanged();
        }

        allSelected = false;
    }

    private void onDoneClicked(View v) {
        if (this.listener != null) {
            this.listener.onDone();
        }
    }

    private void onCloseClicked(View v) {
        if (this.listener != null) {
            this.listener.onClose();
        }
    }

    private void onNumberClicked(View v) {
        String tag = PosHelper.toStringOrEmpty(v.getTag());
        // Only views tagged "number_button" count; the digit appended is the button's own label,
        // so "12" plus the 3 key gives "123".
        if (TextUtils.equals(tag, "number_button")) {
            if (allSelected) {
                this.text = "";
                allSelected = false;
            }
            this.text += ((TextView) v).getText();
            notifyTextChanged();
        }
    }

    public String getText() {
        return this.text;
    }

    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
    }

    public void setEventListener(KeyboardListener listener) {
        this.listener = listener;
    }

    /**
     * Does not notify and leaves allSelected as it is.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Receives each text change plus the done and close presses.
     */
    public interface KeyboardListener {
        void onTextChanged(String text);

        void onDone();

        void onClose();
    }

}
