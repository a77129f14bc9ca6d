// Stand-in for Cloud Firestore's DocumentReference: one document of the in-process Store. Writes are
// applied at once and reported through completed Tasks.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

public class DocumentReference {
    private final Store store;
    final String collection;
    final String id;

    DocumentReference(Store store, String collection, String id) {
        this.store = store;
        this.collection = collection;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() {
        return get(Source.SERVER);
    }

    public Task<DocumentSnapshot> get(@NonNull Source source) {
        // A CACHE read always finds the document in this stub. Firestore's cache read fails when
        // the document is not cached.
        return Tasks.forResult(store.read(this, source == Source.CACHE));
    }

    public Task<Void> set(@NonNull Object data) {
        return write(data, false);
    }

    public Task<Void> set(@NonNull Object data, @NonNull SetOptions options) {
        return write(data, true);
    }

    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(store, collection + "/" + id + "/" + collectionPath);
    }

    private Task<Void> write(Object data, boolean merge) {
        store.commit(Collections.singletonList(new Object[] {this, Store.document(data), merge}));
        return Tasks.forResult(null);
    }
}
