// Stand-in for Cloud Firestore's Transaction: reads go to the Store, writes are kept until the
// function returns (see FirebaseFirestore.runTransaction).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class Transaction {
    private final Store store;
    final List<Object[]> writes = new ArrayList<>();

    public interface Function<TResult> {
        TResult apply(@NonNull Transaction transaction) throws FirebaseFirestoreException;
    }

    Transaction(Store store) {
        this.store = store;
    }

    /**
     * Reads after a set or delete are allowed here, while Firestore rejects a transaction that
     * reads after it has written.
     */
    public DocumentSnapshot get(@NonNull DocumentReference documentRef) throws FirebaseFirestoreException {
        return store.read(documentRef, false);
    }

    public Transaction set(@NonNull DocumentReference documentRef, @NonNull Object data) {
        writes.add(new Object[] {documentRef, Store.document(data), false});
        return this;
    }

    public Transaction delete(@NonNull DocumentReference documentRef) {
        writes.add(new Object[] {documentRef, null, false});
        return this;
    }
}
