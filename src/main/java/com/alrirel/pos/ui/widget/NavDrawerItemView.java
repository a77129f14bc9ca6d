/*
 * A horizontal navigation drawer row that inflates its icon and title children from a layout. It
 * can tint the icon with a color state list read from XML attributes. The constructor reads the
 * tint once, and setIconAndTitle then loads the icon, applies the tint and sets both views.
 */
package com.alrirel.pos.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.graphics.drawable.DrawableCompat;

import com.flexi.pos.steward.R;
import com.google.android.material.internal.ForegroundLinearLayout;

import styleables.StyleableIds;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavDrawerItemView extends ForegroundLinearLayout {

    private static final Logger logger = LoggerFactory.getLogger(NavDrawerItemView.class);

    private ColorStateList iconTint;

    public NavDrawerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);

        LayoutInflater.from(context).inflate(R.layout.navdrawer_item_view, this, true);

        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, StyleableIds.NavDrawerItemView);

        // Index 0 is the first entry of the styleable array; when it is absent, iconTint stays
        // null and icons keep their own colors.
        if (typedArray.hasValue(0)) {
            iconTint = typedArray.getColorStateList(0);
        }
        // The typed array must not be read after it is recycled, so the tint is extracted first.
        typedArray.recycle();
    }

    public void setIconAndTitle(@DrawableRes int iconResId,
                                @StringRes int titleResId) {
        // A failure to load or tint the icon is only logged; the title is still set because it
        // lies outside the try.
        try {
            Drawable iconDrawable = AppCompatDrawableManager.get().getDrawable(getContext(), iconResId);
            // Wrapping yields a drawable that setTintList can tint on older API levels; it may be
            // a new object, hence the reassignment.
            iconDrawable = DrawableCompat.wrap(iconDrawable);

            if (iconTint != null) {
                DrawableCompat.setTintList(iconDrawable, iconTint);
            }
            ((ImageView) findViewById(R.id.icon)).setImageDrawable(iconDrawable);
        } catch (Exception e) {
            logger.warn("Exception occurred when setting navdrawer icon. " + e.getLocalizedMessage(), e);
        }
        ((TextView) findViewById(R.id.title)).setText(titleResId);
    }

}
