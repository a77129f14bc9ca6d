/*
 * A scroll view that records the system window insets and paints a drawable over the four inset
 * strips along its edges, on top of its content. fitSystemWindows stores the insets and requests a
 * redraw. draw then paints the strips after normal drawing, shifted by the scroll offset so they
 * stay fixed on screen. The drawable's callback is set only while the view is attached to a
 * window.
 */
package com.alrirel.pos.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ScrollView;

import androidx.core.view.ViewCompat;

import styleables.StyleableIds;

public class ScrimInsetsScrollView extends ScrollView {

    private Drawable scrimDrawable;
    private Rect insets;
    private Rect bounds = new Rect();

    public ScrimInsetsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.ScrimInsetsScrollView, defStyle, 0);
        if (typedArray == null) {
            return;
        }

        // Null when the attribute is absent, in which case draw paints nothing.
        scrimDrawable = typedArray.getDrawable(0);
        typedArray.recycle();
        // Drawing stays off until fitSystemWindows turns it on, which happens only if a scrim
        // drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {

            int saveCount = canvas.save();
            // The canvas is in scrolled content coordinates; translating by the scroll keeps the
            // strips at the visible edges, so scrolled 300px down the top strip is drawn at
            // content y 300.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            bounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Bottom
            bounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Left
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Right
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);

        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so later changes to the argument do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Super is not called, so no padding is applied for the insets, and returning true marks
        // them consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets invalidations from the drawable reach this view; cleared on detach so the
            // drawable no longer refers to it.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetCallback) {
    }

    public interface InsetsCallback {

    }

}
