// Stand-in for Firebase Cloud Storage: an in-process map of object paths to their bytes.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    final Map<String, byte[]> objects = new HashMap<>();

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    /** Test hook: drops every stored object. */
    public static synchronized void resetForTests() {
        instance = null;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
