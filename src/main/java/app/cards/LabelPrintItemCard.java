/*
 * Shows one label-print row with a checkbox numbered by the row index, the item name and an
 * editable label quantity, and writes edits straight back into the LabelPrintItem. getView reuses
 * or inflates the view and posts bind, which runs after getView has stored the view in the field
 * that bind reads. List rows are recycled, so each field's quantity watcher is kept in a static
 * map; the next bind can then detach it before adding its own. Checkbox changes update selected
 * and are reported through the callback.
 */
package app.cards;

import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import app.callback.BackendApi;
import app.util.PosHelper;
import app.util.TextChangeListener;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.pos.data.LabelPrintItem;

import java.util.HashMap;
import java.util.Map;

public class LabelPrintItemCard implements AbstractCard {
    // Watcher attached to each recycled quantity field, so a rebind can remove the previous one
    private static final Map<AppCompatEditText, TextChangeListener> quantityWatchers = new HashMap<>();

    protected LabelPrintItem labelItem;
    protected int index;
    protected BackendApi.SingleCallback onCheckedChanged;

    protected CheckBox checkBox;
    protected TextView nameText;
    protected AppCompatEditText quantityInput;

    protected boolean selected;

    protected int originalQuantity;

    protected View view;

    public LabelPrintItemCard(LabelPrintItem labelItem, int index, BackendApi.SingleCallback onCheckedChanged) {
        this.labelItem = labelItem;
        this.index = index;
        this.onCheckedChanged = onCheckedChanged;

        // A row starts selected when the item already asks for labels: quantity 3 is selected, 0
        // is not.
        originalQuantity = labelItem.quantity;
        this.selected = originalQuantity > 0;
    }

    /**
     * Forgets every recorded watcher; the watchers are not removed from their fields.
     */
    public static void clearWatchers() {
        quantityWatchers.clear();
    }

    private View bindView(ViewGroup parent, View convertView) {

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_label_print_item, parent, false);
        }

        // Deferred because bind reads the view field, and getView sets that field only after this
        // method returns.
        convertView.post(this::bind);

        return convertView;

    }

    private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only real changes reach the callback; repeating the current state is ignored.
        boolean hasChanged = this.selected != isChecked;
        this.selected = isChecked;

        // Checking a row whose quantity is empty restores the starting quantity. That setText then
        // passes through the watcher into labelItem.
        if (isChecked && TextUtils.isEmpty(quantityInput.getText())) {
            if (originalQuantity > 0) {
                quantityInput.setText(String.valueOf(originalQuantity));
            }
        }

        if (hasChanged) {
            onCheckedChanged.accept(isChecked);
        }
    }

    private void onQuantityChanged() {
        String text = PosHelper.toStringOrEmpty(quantityInput.getText());
        // Empty or non-integer text counts as zero: "12" gives 12, while "1.5" or "" gives 0.
        if (text.isEmpty()) {
            labelItem.quantity = 0;
        } else {
            try {
                labelItem.quantity = Integer.parseInt(text);
            } catch (Exception e) {
                labelItem.quantity = 0;
            }
        }
    }

    private void bind() {
        checkBox = (CheckBox) view.findViewById(R.id.itemIndexCheckbox);
        nameText = (TextView) view.findViewById(R.id.itemNameText);
        quantityInput = (AppCompatEditText) view.findViewById(R.id.quantityText);

        // Detaches the watcher an earlier card left on this recycled field; otherwise edits would
        // keep writing into that card's item.
        TextChangeListener existingQuantityWatcher = quantityWatchers.get(quantityInput);
        if (existingQuantityWatcher != null) {
            quantityInput.removeTextChangedListener(existingQuantityWatcher);
        }
        // Cleared before setChecked below, so binding does not fire onCheckedChanged.
        checkBox.setOnCheckedChangeListener(null);

        // String.valueOf keeps the int from being read as a string resource id.
        checkBox.setText(String.valueOf(index));
        nameText.setText(labelItem.itemName);
        // Set before the new watcher is attached, so this text does not write back into labelItem.
        quantityInput.setText(String.valueOf(labelItem.quantity));
        TextChangeListener quantityWatcher = new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                onQuantityChanged();
            }
        };
        quantityInput.addTextChangedListener(quantityWatcher);
        quantityWatchers.put(quantityInput, quantityWatcher);

        checkBox.setChecked(selected);
        checkBox.setOnCheckedChangeListener(this::onCheckedChanged);
    }

    public int getIndex() {
        return index;
    }

    public LabelPrintItem getLabelItem() {
        return labelItem;
    }

    @Override
    public View getCurrentView() {
        return view;
    }

    @Override
    public View getView(ViewGroup viewGroup, View view) {
        this.view = bindView(viewGroup, view);
        return this.view;
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Changes only the flag; the checkbox shows it at the next bind, and the callback is not
     * called.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
