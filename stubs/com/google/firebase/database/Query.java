// Stand-in for Firebase Realtime Database's Query: value listeners on one path (see FirebaseDatabase).
package com.google.firebase.database;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Query {
    private static final Logger logger = LoggerFactory.getLogger(Query.class);
    final FirebaseDatabase database;
    final String path;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }

    public void keepSynced(boolean keepSynced) {
        // Only logs. Firebase keeps this path's data synced to the local cache while this is set.
        logger.debug("keepSynced {} for {} (values live in this process)", keepSynced, path);
    }
}
