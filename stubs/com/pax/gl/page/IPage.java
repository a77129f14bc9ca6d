// Stands in for the PAX GL page library's IPage.
package com.pax.gl.page;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.util.List;

public interface IPage {
    enum EAlign { LEFT, CENTER, RIGHT }

    interface ILine {
        ILine addUnit(String text, int fontSize);

        ILine addUnit(String text, int fontSize, EAlign align);

        ILine addUnit(Bitmap bitmap, EAlign align);
    }

    ILine addLine();

    List<ILine> getLines();

    void setTypefaceObj(Typeface typeface);
}
