// Stand-in for Firebase Authentication's user metadata.
package com.google.firebase.auth;

/**
 * Firebase declares this as an interface that also has getCreationTimestamp.
 */
public class FirebaseUserMetadata {
    private final long lastSignInTimestamp;

    FirebaseUserMetadata(long lastSignInTimestamp) {
        this.lastSignInTimestamp = lastSignInTimestamp;
    }

    public long getLastSignInTimestamp() {
        return lastSignInTimestamp;
    }
}
