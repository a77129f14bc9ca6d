// Stands in for the PAX NeptuneLite API's NeptuneLiteUser. There is no PAX device service here,
// so getDal always throws.
package com.pax.neptunelite.api;

import android.content.Context;

import com.pax.dal.IDAL;

public final class NeptuneLiteUser {
    private static final NeptuneLiteUser INSTANCE = new NeptuneLiteUser();

    private NeptuneLiteUser() {
    }

    public static NeptuneLiteUser getInstance() {
        return INSTANCE;
    }

    public IDAL getDal(Context context) throws Exception {
        throw new Exception("PAX NeptuneLite service not available");
    }
}
