/*
 * Lets the user pick one of several items that share a scanned barcode. A caller builds the launch
 * intent with createIntent, passing a map from Item to quantity. onCreate adds one radio button
 * per entry and records its generated id against the item and quantity. OK returns the checked
 * pair with RESULT_OK. Cancel finishes without setting a result, so the caller gets the default
 * canceled result.
 */
package com.alrirel.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.data.Item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DuplicateBarcodePickerActivity extends AppCompatActivity {
    private RadioGroup itemsRadioGroup;
    /**
     * Raw map from generated view id, boxed as Integer, to a Pair of Item and quantity; it is
     * filled in onCreate and read in confirmSelection.
     */
    private final Map itemsByButtonId = new HashMap<>();

    /**
     * The map is stored as a Serializable extra; onCreate expects Item keys and Double quantity
     * values.
     */
    public static Intent createIntent(Context context, String barcode, HashMap matchingItems) {
        final Intent intent = new Intent(context, DuplicateBarcodePickerActivity.class);
        
        intent.putExtra("MATCHING_ITEMS", matchingItems);
        intent.putExtra("BARCODE", barcode);
        return intent;
    }

    private void onCancelClicked(View view) {
        finish();
    }
    
    private void onOkClicked(View view) {
        confirmSelection();
    }

    private void confirmSelection() {
        int checkedRadioButtonId = itemsRadioGroup.getCheckedRadioButtonId();
        // With nothing checked the id is -1, which has no entry, so a toast asks for a selection
        // and the screen stays open.
        Pair<Item, Double> pair = (Pair) itemsByButtonId.get(checkedRadioButtonId);
        
        if (pair == null) {
            Toast.makeText(this, R.string.select_item, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            
            // The Item goes back as a Parcelable extra and the quantity as a Double extra.
            intent.putExtra("SELECTED_ITEM", (Parcelable) pair.first);
            intent.putExtra("SELECTED_ITEM_QUANTITY", pair.second);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        // Must come before setContentView, since window features cannot be requested after content
        // is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_duplicate_barcode_picker);
        Map<Item, Double> matchingItems = (Map) getIntent().getSerializableExtra("MATCHING_ITEMS");
        String barcode = getIntent().getStringExtra("BARCODE");
        TextView titleTextView = findViewById(R.id.titleTextView);
        
        itemsRadioGroup = findViewById(R.id.itemsRadioGroup);

        Button cancelButton = findViewById(R.id.cancelButton);
        Button okButton = findViewById(R.id.okButton);

        cancelButton.setOnClickListener(view -> onCancelClicked(view));
        okButton.setOnClickListener(view -> onOkClicked(view));
        titleTextView.setText("Multiple items found for barcode " + barcode);
        // A missing map extra throws here, after the listeners are already set up.
        Objects.requireNonNull(matchingItems);
        
        // HashMap iteration order is unspecified, so the buttons may appear in any order.
        for (Map.Entry<Item, Double> entry : matchingItems.entrySet()) {
            final Item item = entry.getKey();
            final Double quantity = entry.getValue();
            final RadioButton radioButton = new RadioButton(this);
            // A fresh unique id per button, so two items never collide in itemsByButtonId.
            final int id = View.generateViewId();

            radioButton.setId(id);
            itemsByButtonId.put(id, new Pair<>(entry.getKey(), entry.getValue()));
            // A null quantity shows the name alone; otherwise it shows the name and quantity, such
            // as "Milk X 2".
            radioButton.setText(item.displayName + (quantity == null ? "" : " X "
                    + PosHelper.formatDecimal(quantity)));
            itemsRadioGroup.addView(radioButton);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }
}
