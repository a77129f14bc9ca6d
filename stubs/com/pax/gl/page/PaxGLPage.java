// Stands in for the PAX GL page library's PaxGLPage. The library is not available here, so
// getInstance always throws; the app reaches it only after a PAX device connection.
package com.pax.gl.page;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class PaxGLPage {
    public static PaxGLPage getInstance(Context context) {
        throw new IllegalStateException("PAX GL page library not available");
    }

    public abstract IPage createPage();

    public abstract Bitmap pageToBitmap(IPage page, int width);
}
