// Stand-in for Cloud Firestore's FieldValue: serverTimestamp() is replaced by the write's time when
// the document is stored.
package com.google.firebase.firestore;

public final class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
