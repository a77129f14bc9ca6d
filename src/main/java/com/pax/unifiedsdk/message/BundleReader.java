package com.pax.unifiedsdk.message;

import android.os.Bundle;

/**
 * Reads a value from a bundle that may be null; a null bundle gives the type's default.
 */
final class BundleReader {
    private BundleReader() {
    }

    static String getString(Bundle bundle, String key) {
        return bundle == null ? null : bundle.getString(key);
    }

    static long getLong(Bundle bundle, String key) {
        return bundle == null ? 0L : bundle.getLong(key);
    }

    static int readInt(Bundle bundle, String key) {
        return bundle == null ? 0 : bundle.getInt(key);
    }

    static boolean readBoolean(Bundle bundle, String key) {
        return bundle != null && bundle.getBoolean(key);
    }
}
