// Stand-in for Firebase Analytics (a reporting service): events are written to the app's log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FirebaseAnalytics {
    private static final Logger logger = LoggerFactory.getLogger(FirebaseAnalytics.class);
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static final class Event {
        public static final String LOGIN = "login";
        public static final String SIGN_UP = "sign_up";
    }

    public static final class Param {
        public static final String ITEM_ID = "item_id";
    }

    /**
     * The context is ignored here, while Firebase uses it to set up its shared instance.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        logger.info("Analytics event {} {}", name, params);
    }
}
