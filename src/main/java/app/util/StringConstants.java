package app.util;

import com.alrirel.pos.core.ApplicationEx;
import com.flexi.pos.steward.R;

public final class StringConstants {

    private StringConstants() {
    }

    /** The item auto-complete's first entry; picking it clears the field. */
    public static String getClearInputText() {
        return ApplicationEx.getAppContext().getString(R.string.clear);
    }
}
