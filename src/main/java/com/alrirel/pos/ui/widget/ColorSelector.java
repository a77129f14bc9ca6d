/*
 * Row of eight colour swatches acting as a single-choice picker that reports the chosen colour as
 * a hex string. initView inflates the swatches, paints each one from the colorByCheckbox map and
 * selects grey. onClick moves the checkmark and records the clicked swatch's colour.
 * setSelectedColor reuses that click path for a matching colour; otherwise it clears every
 * checkmark and keeps the given string.
 */
package com.alrirel.pos.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.flexi.pos.steward.R;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class ColorSelector extends LinearLayout implements View.OnClickListener {

    /**
     * Maps each swatch view to its hex colour; onClick and setSelectedColor both read it, so a new
     * swatch needs an entry here, a listener and a line in clearCheckmarks.
     */
    private Map colorByCheckbox = new Hashtable();
    /**
     * After construction this holds the grey entry until another swatch or colour is chosen.
     */
    private String selectedColor = null;

    private View greyCheckbox;
    private View redCheckbox;
    private View pinkCheckbox;
    private View greenCheckbox;
    private View yellowCheckbox;
    private View orangeCheckbox;
    private View blueCheckbox;
    private View purpleCheckbox;

    public ColorSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.color_selector, this);

        greyCheckbox = view.findViewById(R.id.greyCheckbox);
        redCheckbox = view.findViewById(R.id.redCheckbox);
        pinkCheckbox = view.findViewById(R.id.pinkCheckbox);
        greenCheckbox = view.findViewById(R.id.greenCheckbox);
        yellowCheckbox = view.findViewById(R.id.yellowCheckbox);
        orangeCheckbox = view.findViewById(R.id.orangeCheckbox);
        blueCheckbox = view.findViewById(R.id.blueCheckbox);
        purpleCheckbox = view.findViewById(R.id.purpleCheckbox);

        colorByCheckbox.put(greyCheckbox, "#9e9e9e");
        colorByCheckbox.put(redCheckbox, "#f44336");
        colorByCheckbox.put(pinkCheckbox, "#e91e63");
        colorByCheckbox.put(greenCheckbox, "#4caf50");
        colorByCheckbox.put(yellowCheckbox, "#ffeb3b");
        colorByCheckbox.put(orangeCheckbox, "#ff9800");
        colorByCheckbox.put(blueCheckbox, "#03a9f4");
        colorByCheckbox.put(purpleCheckbox, "#9c27b0");

        // Hashtable iteration order is unspecified, which does not matter here since each swatch
        // is styled independently.
        for (Map.Entry<View, String> colorOption : ((Set<Map.Entry<View, String>>) colorByCheckbox.entrySet())) {
            styleColorOption(colorOption.getKey(), colorOption.getValue());
        }

        greyCheckbox.setOnClickListener(this);
        redCheckbox.setOnClickListener(this);
        pinkCheckbox.setOnClickListener(this);
        greenCheckbox.setOnClickListener(this);
        yellowCheckbox.setOnClickListener(this);
        orangeCheckbox.setOnClickListener(this);
        blueCheckbox.setOnClickListener(this);
        purpleCheckbox.setOnClickListener(this);

        // Goes through onClick so grey is both checked and stored in selectedColor as the starting
        // value.
        greyCheckbox.performClick();
    }

    /**
     * Fills the swatch's colorView with a rounded rectangle of one colour, built as a gradient
     * whose two stops are equal.
     */
    private void styleColorOption(View view, String color) {
        int clr = Color.parseColor(color);
        int[] colors = new int[]{clr, clr};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gd.setCornerRadius(getResources().getDimension(R.dimen.color_checkbox_corner_radius));
        View clrView = view.findViewById(R.id.colorView);
        clrView.setBackground(gd);
    }

    private void clearCheckmarks() {
        greyCheckbox.findViewById(R.id.checkImage).setVisibility(View.INVISIBLE);
        redCheckbox.findViewById(R.id.checkImage).setVisibility(View.INVISIBLE);
        pinkCheckbox.findViewById(R.id.checkImage).setVisibility(View.INVISIBLE);
        greenCheckbox.findViewById(R.id.checkImage).setVisibility(View.INVISIBLE);
        yellowCheckbox.findViewById(R.id.checkImage).setVisibility(View.INVISIBLE);
        orangeCheckbox.findViewById(R.id.checkImage).setVisibility(View.INVISIBLE);
        blueCheckbox.findViewById(R.id.checkImage).setVisibility(View.INVISIBLE);
        purpleCheckbox.findViewById(R.id.checkImage).setVisibility(View.INVISIBLE);
    }

    /**
     * Matches by exact, case-sensitive string equality against the map values: "#F44336" in upper
     * case matches no swatch and becomes a custom selection with no checkmark shown. A null
     * argument likewise clears all checkmarks and stores null.
     */
    public void setSelectedColor(String color) {
        boolean found = false;
        for (Map.Entry<View, String> colorOption : ((Set<Map.Entry<View, String>>) colorByCheckbox.entrySet())) {
            if (colorOption.getValue().equals(color)) {
                colorOption.getKey().performClick();
                found = true;
                break;
            }
        }

        // A color without a matching checkbox is kept as a custom selection
        if (!found) {
            clearCheckmarks();
            selectedColor = color;
        }
    }

    public String getSelectedColor() {
        return selectedColor;
    }

    @Override
    public void onClick(View v) {
        // All checkmarks are cleared first so only the clicked swatch shows one.
        clearCheckmarks();
        v.findViewById(R.id.checkImage).setVisibility(View.VISIBLE);
        selectedColor = (String) colorByCheckbox.get(v);
    }

}
