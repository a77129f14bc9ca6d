// Stand-in for Cloud Firestore's FirebaseFirestoreException.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public class FirebaseFirestoreException extends Exception {
    public enum Code { ABORTED }

    public FirebaseFirestoreException(@NonNull String detailMessage, @NonNull Code code) {
        // The code is not kept in this stub.
        super(detailMessage);
    }
}
