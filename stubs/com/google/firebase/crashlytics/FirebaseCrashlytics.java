// Stand-in for Firebase Crashlytics (a reporting service): breadcrumbs, exceptions and the user id
// are written to the app's log.
package com.google.firebase.crashlytics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FirebaseCrashlytics {
    private static final Logger logger = LoggerFactory.getLogger(FirebaseCrashlytics.class);
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        logger.info(message);
    }

    public void recordException(Throwable throwable) {
        logger.warn("Recorded exception", throwable);
    }

    public void setUserId(String identifier) {
        logger.info("User id: {}", identifier);
    }
}
