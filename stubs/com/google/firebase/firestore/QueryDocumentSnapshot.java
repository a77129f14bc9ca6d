// Stand-in for Cloud Firestore's QueryDocumentSnapshot: a document that a query found.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String id, Map<String, Object> data, boolean fromCache) {
        super(id, data, fromCache);
    }
}
