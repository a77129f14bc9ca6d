// Stand-in for Cloud Firestore: documents live in an in-process Store (see Store). A transaction
// runs its function at once while holding the store, so no other write comes between its reads and
// its writes; the writes are applied together when the function returns, and none if it throws.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private final Store store = new Store();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    /** Test hook: drops every document and snapshot listener. */
    public static synchronized void resetForTests() {
        instance = null;
    }

    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(store, collectionPath);
    }

    public <TResult> Task<TResult> runTransaction(@NonNull Transaction.Function<TResult> updateFunction) {
        synchronized (store) {
            Transaction transaction = new Transaction(store);
            try {
                TResult result = updateFunction.apply(transaction);
                store.commit(transaction.writes);
                return Tasks.forResult(result);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
    }
}
