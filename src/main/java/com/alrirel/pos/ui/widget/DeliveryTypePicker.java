/*
 * Fragment that shows up to eight buttons labelled with delivery types and tracks which one is
 * selected. The list and selection can be set before or after the view exists: before, they are
 * only stored. Once the labels are bound, every change re-runs the label, visibility and colour
 * refreshes in that order, because the colours compare the selection against label text. A button
 * click reads its label into selectedType, repaints and notifies the listener. The list and
 * selection are saved in the instance state and restored when the view is recreated.
 */
package com.alrirel.pos.ui.widget;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.PosHelper;

import com.flexi.pos.steward.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeliveryTypePicker extends Fragment {
    private static final Logger LOG = LoggerFactory.getLogger(DeliveryTypePicker.class);

    private View typeButton1;
    private View typeButton2;
    private View typeButton3;
    private View typeButton4;
    private View typeButton5;
    private View typeButton6;
    private View typeButton7;
    private View typeButton8;

    private View separator2;
    private View separator3;
    private View separator4;
    private View separator5;
    private View separator6;
    private View separator7;
    private View separator8;

    private TextView typeLabel1;
    private TextView typeLabel2;
    private TextView typeLabel3;
    private TextView typeLabel4;
    private TextView typeLabel5;
    private TextView typeLabel6;
    private TextView typeLabel7;
    private TextView typeLabel8;

    private DeliveryTypeListener listener;
    /**
     * Holds the label string of the chosen type; after setDeliveryTypes it may name a type missing
     * from the new list, in which case no button is highlighted.
     */
    private String selectedType;
    /**
     * Replaced by a copy on each set; entries past the eighth get no button, and elements are read
     * back as CharSequence or String.
     */
    private ArrayList deliveryTypes = new ArrayList();

    /**
     * Button n is shown when the list has at least n entries, and separator n follows button n.
     * The exception is separator2, which is also shown when exactly one type exists. A count of 0
     * hides everything, 1 shows button1 and separator2, and 3 shows buttons 1 to 3 and separators
     * 2 and 3.
     */
    private void updateButtonVisibility() {
        final int itemCount = deliveryTypes.size();
        typeButton1.setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
        typeButton2.setVisibility(itemCount > 1 ? View.VISIBLE : View.GONE);
        separator2.setVisibility(itemCount == 1 ? View.VISIBLE : typeButton2.getVisibility());
        typeButton3.setVisibility(itemCount > 2 ? View.VISIBLE : View.GONE);
        separator3.setVisibility(typeButton3.getVisibility());
        typeButton4.setVisibility(itemCount > 3 ? View.VISIBLE : View.GONE);
        separator4.setVisibility(typeButton4.getVisibility());
        typeButton5.setVisibility(itemCount > 4 ? View.VISIBLE : View.GONE);
        separator5.setVisibility(typeButton5.getVisibility());
        typeButton6.setVisibility(itemCount > 5 ? View.VISIBLE : View.GONE);
        separator6.setVisibility(typeButton6.getVisibility());
        typeButton7.setVisibility(itemCount > 6 ? View.VISIBLE : View.GONE);
        separator7.setVisibility(typeButton7.getVisibility());
        typeButton8.setVisibility(itemCount > 7 ? View.VISIBLE : View.GONE);
        separator8.setVisibility(typeButton8.getVisibility());
    }

    /**
     * A button counts as selected when its label text equals selectedType. Every button is
     * repainted on each call, so the previous highlight disappears without tracking the old
     * choice; duplicate labels would all be highlighted.
     */
    private void updateButtonColors() {
        final boolean type1Selected = TextUtils.equals(selectedType, typeLabel1.getText()),
                type2Selected = TextUtils.equals(selectedType, typeLabel2.getText()),
                type3Selected = TextUtils.equals(selectedType, typeLabel3.getText()),
                type4Selected = TextUtils.equals(selectedType, typeLabel4.getText()),
                type5Selected = TextUtils.equals(selectedType, typeLabel5.getText()),
                type6Selected = TextUtils.equals(selectedType, typeLabel6.getText()),
                type7Selected = TextUtils.equals(selectedType, typeLabel7.getText()),
                type8Selected = TextUtils.equals(selectedType, typeLabel8.getText());

        typeButton1.setBackgroundColor(getButtonBackground(type1Selected));
        typeButton2.setBackgroundColor(getButtonBackground(type2Selected));
        typeButton3.setBackgroundColor(getButtonBackground(type3Selected));
        typeButton4.setBackgroundColor(getButtonBackground(type4Selected));
        typeButton5.setBackgroundColor(getButtonBackground(type5Selected));
        typeButton6.setBackgroundColor(getButtonBackground(type6Selected));
        typeButton7.setBackgroundColor(getButtonBackground(type7Selected));
        typeButton8.setBackgroundColor(getButtonBackground(type8Selected));

        typeLabel1.setTextColor(getLabelTextColor(type1Selected));
        typeLabel2.setTextColor(getLabelTextColor(type2Selected));
        typeLabel3.setTextColor(getLabelTextColor(type3Selected));
        typeLabel4.setTextColor(getLabelTextColor(type4Selected));
        typeLabel5.setTextColor(getLabelTextColor(type5Selected));
        typeLabel6.setTextColor(getLabelTextColor(type6Selected));
        typeLabel7.setTextColor(getLabelTextColor(type7Selected));
        typeLabel8.setTextColor(getLabelTextColor(type8Selected));
    }

    /**
     * Buttons beyond the list's size get an empty label, and updateButtonVisibility hides those
     * buttons.
     */
    private void updateButtonLabels() {
        final int itemCount = deliveryTypes.size();
        typeLabel1.setText(itemCount > 0 ? (CharSequence) deliveryTypes.get(0) : "");
        typeLabel2.setText(itemCount > 1 ? (CharSequence) deliveryTypes.get(1) : "");
        typeLabel3.setText(itemCount > 2 ? (CharSequence) deliveryTypes.get(2) : "");
        typeLabel4.setText(itemCount > 3 ? (CharSequence) deliveryTypes.get(3) : "");
        typeLabel5.setText(itemCount > 4 ? (CharSequence) deliveryTypes.get(4) : "");
        typeLabel6.setText(itemCount > 5 ? (CharSequence) deliveryTypes.get(5) : "");
        typeLabel7.setText(itemCount > 6 ? (CharSequence) deliveryTypes.get(6) : "");
        typeLabel8.setText(itemCount > 7 ? (CharSequence) deliveryTypes.get(7) : "");
    }

    private void bindButtonClicks() {
        typeButton1.setOnClickListener(this::onTypeButton1Clicked);
        typeButton2.setOnClickListener(this::onTypeButton2Clicked);
        typeButton3.setOnClickListener(this::onTypeButton3Clicked);
        typeButton4.setOnClickListener(this::onTypeButton4Clicked);
        typeButton5.setOnClickListener(this::onTypeButton5Clicked);
        typeButton6.setOnClickListener(this::onTypeButton6Clicked);
        typeButton7.setOnClickListener(this::onTypeButton7Clicked);
        typeButton8.setOnClickListener(this::onTypeButton8Clicked);
    }

    /**
     * Selected buttons use theme_primary_light and the others the light background;
     * getLabelTextColor pairs this with light text when selected and dark text otherwise.
     */
    private int getButtonBackground(boolean selected) {
        return getResources().getColor(selected ? R.color.theme_primary_light : android.R.color.background_light);
    }

    private int getLabelTextColor(boolean selected) {
        return getResources().getColor(selected ? android.R.color.background_light : android.R.color.background_dark);
    }

    /**
     * Each handler copies its own label into selectedType, so the reported value is the displayed
     * string rather than a position.
     */
    private void onTypeButton1Clicked(View view) {
        selectedType = PosHelper.toStringOrEmpty(typeLabel1.getText());
        notifyListener();
    }

    private void onTypeButton2Clicked(View view) {
        selectedType = PosHelper.toStringOrEmpty(typeLabel2.getText());
        notifyListener();
    }

    private void onTypeButton3Clicked(View view) {
        selectedType = PosHelper.toStringOrEmpty(typeLabel3.getText());
        notifyListener();
    }

    private void onTypeButton4Clicked(View view) {
        selectedType = PosHelper.toStringOrEmpty(typeLabel4.getText());
        notifyListener();
    }

    private void onTypeButton5Clicked(View view) {
        selectedType = PosHelper.toStringOrEmpty(typeLabel5.getText());
        notifyListener();
    }

    private void onTypeButton6Clicked(View view) {
        selectedType = PosHelper.toStringOrEmpty(typeLabel6.getText());
        notifyListener();
    }

    private void onTypeButton7Clicked(View view) {
        selectedType = PosHelper.toStringOrEmpty(typeLabel7.getText());
        notifyListener();
    }

    private void onTypeButton8Clicked(View view) {
        selectedType = PosHelper.toStringOrEmpty(typeLabel8.getText());
        notifyListener();
    }

    /**
     * Repaints before calling the listener, so the highlight is already current while the callback
     * runs.
     */
    private void notifyListener() {
        updateButtonColors();
        if (listener != null) {
            listener.onDeliveryTypeSelected(selectedType);
        }
    }

    public void setListener(DeliveryTypeListener listener) {
        this.listener = listener;
    }

    /**
     * Types not in the list are ignored and the previous selection stays. A non-null typeLabel1
     * shows the view has been created; before that only the field is set, and onCreateView applies
     * it.
     */
    public void selectType(String type) {
        if (deliveryTypes.contains(type)) {
            this.selectedType = type;
            if (typeLabel1 != null) {
                updateButtonLabels();
                updateButtonVisibility();
                updateButtonColors();
            }
        }
    }

    /**
     * Copies the list so later changes to the caller's list do not reach the buttons; selectedType
     * is kept even if the new list lacks it.
     */
    public void setDeliveryTypes(List deliveryTypes) {
        this.deliveryTypes = new ArrayList(deliveryTypes);
        if (typeLabel1 != null) {
            updateButtonLabels();
            updateButtonVisibility();
            updateButtonColors();
        }
    }

    public String getSelectedType() {
        return selectedType;
    }

    /**
     * Looks up the eight buttons, seven separators (the first button has none) and eight labels,
     * then restores any saved state. It runs the three refreshes before binding clicks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_delivery_type_picker, container, false);
        typeButton1 = view.findViewById(R.id.custom1Button);
        typeButton2 = view.findViewById(R.id.custom2Button);
        typeButton3 = view.findViewById(R.id.custom3Button);
        typeButton4 = view.findViewById(R.id.custom4Button);
        typeButton5 = view.findViewById(R.id.custom5Button);
        typeButton6 = view.findViewById(R.id.custom6Button);
        typeButton7 = view.findViewById(R.id.custom7Button);
        typeButton8 = view.findViewById(R.id.custom8Button);

        separator2 = view.findViewById(R.id.custom2ButtonSeparator);
        separator3 = view.findViewById(R.id.custom3ButtonSeparator);
        separator4 = view.findViewById(R.id.custom4ButtonSeparator);
        separator5 = view.findViewById(R.id.custom5ButtonSeparator);
        separator6 = view.findViewById(R.id.custom6ButtonSeparator);
        separator7 = view.findViewById(R.id.custom7ButtonSeparator);
        separator8 = view.findViewById(R.id.custom8ButtonSeparator);

        typeLabel1 = view.findViewById(R.id.custom1TextView);
        typeLabel2 = view.findViewById(R.id.custom2TextView);
        typeLabel3 = view.findViewById(R.id.custom3TextView);
        typeLabel4 = view.findViewById(R.id.custom4TextView);
        typeLabel5 = view.findViewById(R.id.custom5TextView);
        typeLabel6 = view.findViewById(R.id.custom6TextView);
        typeLabel7 = view.findViewById(R.id.custom7TextView);
        typeLabel8 = view.findViewById(R.id.custom8TextView);

        // Restored values replace any list or selection set before the view was created. A missing
        // or empty saved selection falls back to the first type, so a saved list of "A" and "B"
        // with no saved type selects "A".
        if (savedInstanceState != null) {
            deliveryTypes = (ArrayList) savedInstanceState.getSerializable("DELIVERY_TYPES");
            selectedType = savedInstanceState.getString("DELIVERY_TYPE");
            if (TextUtils.isEmpty(selectedType) && !deliveryTypes.isEmpty()) {
                selectedType = (String) deliveryTypes.get(0);
            }
        }

        updateButtonLabels();
        updateButtonVisibility();
        updateButtonColors();
        bindButtonClicks();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateView; the ArrayList is stored as a
        // Serializable.
        outState.putString("DELIVERY_TYPE", selectedType);
        outState.putSerializable("DELIVERY_TYPES", deliveryTypes);
    }

    /**
     * Receives the selected label string after each button click; selectType and setDeliveryTypes
     * do not call it.
     */
    public interface DeliveryTypeListener {
        void onDeliveryTypeSelected(String deliveryType);
    }

}
