/*
 * Collects a numeric quantity through an on-screen NumericKeyboard, optionally in one of two
 * units, and returns it to the caller. createIntent packs the title, message, optional start
 * value, a barcode flag, a unit type and an opaque Parcelable, which is handed back unchanged in
 * the result. Done on the keyboard calls finishWithValue, which parses the text, converts the
 * smaller unit to the larger one and returns VALUE. Hardware key-ups are buffered in typedInput,
 * and Enter submits the buffer as a scanned code. When barcodes are accepted, that submit finishes
 * with the current value plus NEXT_BARCODE; otherwise it only plays a tone.
 */
package com.alrirel.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.ui.widget.NumericKeyboard;

public class QuantityPickerActivity extends AppCompatActivity {
    private NumericKeyboard keyboard;
    private View unit1Button;
    private View unit2Button;
    private TextView unit1TextView;
    private TextView unit2TextView;
    /**
     * Holds the text of the chosen unit button. finishWithValue compares it with literal unit
     * names, so the button labels set in onCreate must match them.
     */
    private String selectedUnit;
    private String unitType;

    private boolean readBarcodes = false;
    /**
     * Collects printable characters from hardware key events until Enter.
     */
    private String typedInput = "";

    /**
     * VALUE is added only when non-null, so onCreate can tell a missing value apart by using
     * hasExtra.
     */
    public static Intent createIntent(Context context, String title, String message,
            Double value, boolean readBarcodes, /*Weight, Volume or Length*/String unitType,
            Parcelable contextData) {
        Intent intent = new Intent(context, QuantityPickerActivity.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("READ_BARCODES", readBarcodes);
        intent.putExtra("UNIT_TYPE", unitType);
        intent.putExtra("MESSAGE", message);

        if (value != null) {
            intent.putExtra("VALUE", value);
        }

        intent.putExtra("CONTEXT_DATA", contextData);

        return intent;
    }

    private void bindUnitListeners() {
        unit1Button.setOnClickListener(this::onUnit1Click);
        unit2Button.setOnClickListener(this::onUnit2Click);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PosHelper.setOrientation(this, true);

        PosHelper.logOnCreate(this);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_quantity_picker);

        keyboard = findViewById(R.id.keyboard);
        unit1Button = findViewById(R.id.unit1Button);
        unit2Button = findViewById(R.id.unit2Button);
        unit1TextView = findViewById(R.id.unit1TextView);
        unit2TextView = findViewById(R.id.unit2TextView);

        EditText numberText = findViewById(R.id.numberText);
        TextView titleTextView = findViewById(R.id.titleTextView);
        TextView messageTextView = findViewById(R.id.messageTextView);

        readBarcodes = getIntent().getBooleanExtra("READ_BARCODES", false);
        unitType = getIntent().getStringExtra("UNIT_TYPE");

        titleTextView.setText(getIntent().getStringExtra("TITLE"));

        String message = getIntent().getStringExtra("MESSAGE");

        messageTextView.setText(PosHelper.toStringOrEmpty(message));
        messageTextView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);

        // The field and the keyboard get the same formatted text and both are marked fully
        // selected.
        if (getIntent().hasExtra("VALUE")) {
            String quantity = PosHelper
                    .formatDecimal(getIntent().getDoubleExtra("VALUE", 0));

            numberText.setText(quantity);
            numberText.selectAll();

            keyboard.setText(quantity);
            keyboard.setAllSelected(true);
        }

        // The keyboard's text is what gets submitted, and numberText only mirrors it. onClose
        // finishes without setting a result.
        keyboard.setEventListener(new NumericKeyboard.KeyboardListener() {
            @Override
            public void onDone() {
                finishWithValue(false, null);
            }

            @Override
            public void onTextChanged(String text) {
                numberText.setText(text);
            }

            @Override
            public void onClose() {
                finish();
            }
        });

        // The larger unit is selected by default. Any other unitType, including null, hides the
        // picker and leaves selectedUnit null, so no conversion happens.
        if ("Weight".equals(unitType)) {
            selectedUnit = "kg";
            unit1TextView.setText("kg");
            unit2TextView.setText("g");
        }
        else if ("Volume".equals(unitType)) {
            selectedUnit = "liters";
            unit1TextView.setText("liters");
            unit2TextView.setText("ml");
        }
        else if ("Length".equals(unitType)) {
            selectedUnit = "meters";
            unit1TextView.setText("meters");
            unit2TextView.setText("cm");
        }
        else {
            findViewById(R.id.unitPicker).setVisibility(View.GONE);
        }

        updateUnitHighlight();

        bindUnitListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PosHelper.logOnDestroy(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_TAB) {
            // ignore tab
            return true;
        }

        // Enter ends a buffered scan. The buffer is cleared before submitting, and Enter with an
        // empty buffer falls through to default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER && !TextUtils.isEmpty(this.typedInput)) {
            String barcode = this.typedInput;
            this.typedInput = "";

            submitInput(barcode.trim());

            return true;
        }

        // getUnicodeChar returns 0 for keys with no character, and 0 is an ISO control character,
        // so such keys fall through to the reset branch.
        char aChar = (char)event.getUnicodeChar();
        Character.UnicodeBlock block = Character.UnicodeBlock.of(aChar);

        // Printable characters build up in the buffer. Other keys reset it, except left and right
        // Shift, so shifted characters within a scan keep the buffer intact.
        if (!Character.isISOControl(aChar) && block != null && block != Character.UnicodeBlock.SPECIALS) {
            this.typedInput += aChar;
            return true;
        }
        else if (keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT) {
            this.typedInput = "";
        }

        // Keys that are neither buffered nor Enter with input reach the default handling.
        return super.onKeyUp(keyCode, event);
    }

    private int getSelectedBackgroundColor(boolean isSelected) {
        return getResources().getColor(isSelected ?
                R.color.theme_primary_light : android.R.color.background_light);
    }

    private int getSelectedTextColor(boolean isSelected) {
        return getResources().getColor(isSelected ?
                android.R.color.background_light : android.R.color.background_dark);
    }

    private void onUnit1Click(View view) {
        this.selectedUnit = PosHelper.toStringOrEmpty(unit1TextView.getText());
        updateUnitHighlight();
    }

    private void onUnit2Click(View view) {
        this.selectedUnit = PosHelper.toStringOrEmpty(unit2TextView.getText());
        updateUnitHighlight();
    }

    /**
     * When barcodes are not accepted, the scan is rejected with a tone and the screen stays open;
     * the buffer has already been cleared.
     */
    private void submitInput(String input) {
        if (readBarcodes) {
            finishWithValue(true, input);
        }
        else {
            PosHelper.playBarcodeNotFoundTone();
        }
    }

    /**
     * A trailing decimal dot is dropped first, so "2." becomes "2". Empty or unparsable text shows
     * a toast, plays a tone if a scan triggered it, and keeps the screen open. Smaller units are
     * divided into base units: 250 g gives 0.25, 500 ml gives 0.5, and 150 cm gives 1.5.
     */
    private void finishWithValue(boolean closeFromBarcodeInput, String barcode) {
        String text = keyboard.getText();

        if (text.endsWith(getResources().getString(R.string.decimal_dot))) {
            text = PosHelper.removeTrailingChar(text);
        }

        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, R.string.enter_value, Toast.LENGTH_SHORT).show();

            if (closeFromBarcodeInput) {
                PosHelper.playBarcodeNotFoundTone();
            }
            return;
        }

        double value;
        try {
            value = Double.parseDouble(text);
        }
        catch (Exception e) {
            Toast.makeText(this, "Incorrect value", Toast.LENGTH_SHORT).show();

            if (closeFromBarcodeInput) {
                PosHelper.playBarcodeNotFoundTone();
            }

            return;
        }

        if ("Weight".equals(this.unitType)) {
            if ("g".equals(this.selectedUnit)) {
                value = value / 1000;
            }
        }
        else if ("Volume".equals(this.unitType)) {
            if ("ml".equals(this.selectedUnit)) {
                value = value / 1000;
            }
        }
        else if ("Length".equals(this.unitType)) {
            if ("cm".equals(this.selectedUnit)) {
                value = value / 100;
            }
        }

        Intent intent = new Intent();

        // The cast selects the Parcelable overload of putExtra for the generic getParcelableExtra
        // result.
        intent.putExtra("CONTEXT_DATA", (Parcelable) getIntent().getParcelableExtra("CONTEXT_DATA"));
        intent.putExtra("VALUE", value);

        // Only a non-empty scanned code is passed back as NEXT_BARCODE; keyboard submits pass null
        // and add nothing.
        if (!TextUtils.isEmpty(barcode)) {
            intent.putExtra("NEXT_BARCODE", barcode);
        }

        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Compares selectedUnit with each label; when the picker is hidden and selectedUnit is null,
     * neither button is highlighted.
     */
    private void updateUnitHighlight() {
        boolean unit1Selected = TextUtils.equals(this.selectedUnit, unit1TextView.getText());
        boolean unit2Selected = TextUtils.equals(this.selectedUnit, unit2TextView.getText());

        this.unit1Button.setBackgroundColor(getSelectedBackgroundColor(unit1Selected));
        this.unit2Button.setBackgroundColor(getSelectedBackgroundColor(unit2Selected));

        this.unit1TextView.setTextColor(getSelectedTextColor(unit1Selected));
        this.unit2TextView.setTextColor(getSelectedTextColor(unit2Selected));
    }
}
