// Stands in for the PAX NeptuneLite DAL's IPrinter.
package com.pax.dal;

import android.graphics.Bitmap;

public interface IPrinter {
    void init();

    void setGray(int level);

    void printBitmap(Bitmap bitmap);

    int start();

    void cutPaper(int mode);
}
