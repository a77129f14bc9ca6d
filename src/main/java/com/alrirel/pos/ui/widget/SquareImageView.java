/*
 * An image view whose height always equals its measured width, making it square at whatever width
 * the parent allows.
 */
package com.alrirel.pos.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The measured height from super is discarded, so 120x80 becomes 120x120.
        setMeasuredDimension(width, width);
    }

}
