// Stand-in for Cloud Firestore's SetOptions: merge() keeps the document's fields that the new data
// does not name.
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    public static SetOptions merge() {
        return MERGE;
    }
}
