// Stand-in for Cloud Firestore's Query: filters, ordering and a limit computed over the documents of
// one collection in the in-process Store. Results come back as completed Tasks, whose listeners
// run on the main looper.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final Store store;
    final String path;
    private final List<Object[]> filters;
    private final List<Object[]> orders;
    private final long limit;

    Query(Store store, String path) {
        this(store, path, new ArrayList<>(), new ArrayList<>(), Long.MAX_VALUE);
    }

    private Query(Store store, String path, List<Object[]> filters, List<Object[]> orders, long limit) {
        this.store = store;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    private Query where(String field, String op, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[] {field, op, Store.encode(value)});
        return new Query(store, path, more, orders, limit);
    }

    public Query whereEqualTo(@NonNull String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereGreaterThan(@NonNull String field, @NonNull Object value) {
        return where(field, ">", value);
    }

    public Query whereGreaterThanOrEqualTo(@NonNull String field, @NonNull Object value) {
        return where(field, ">=", value);
    }

    public Query whereLessThanOrEqualTo(@NonNull String field, @NonNull Object value) {
        return where(field, "<=", value);
    }

    public Query orderBy(@NonNull String field, @NonNull Direction direction) {
        List<Object[]> more = new ArrayList<>(orders);
        more.add(new Object[] {field, direction});
        return new Query(store, path, filters, more, limit);
    }

    public Query limit(long limit) {
        // Any limit is accepted here, and zero or a negative limit gives an empty result.
        // Firestore throws IllegalArgumentException for a limit that is not positive.
        return new Query(store, path, filters, orders, limit);
    }

    public Task<QuerySnapshot> get() {
        return get(Source.SERVER);
    }

    /** The store is both server and cache; a CACHE read is only marked as such. */
    public Task<QuerySnapshot> get(@NonNull Source source) {
        return Tasks.forResult(new QuerySnapshot(run(source == Source.CACHE), source == Source.CACHE));
    }

    public ListenerRegistration addSnapshotListener(@NonNull EventListener<QuerySnapshot> listener) {
        return store.watch(this, listener);
    }

    List<QueryDocumentSnapshot> run(boolean fromCache) {
        List<Map.Entry<String, Map<String, Object>>> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : store.documents(path).entrySet()) {
            if (matches(doc.getValue())) docs.add(doc);
        }
        docs.sort((a, b) -> {
            for (Object[] order : orders) {
                Integer c = Store.compare(a.getValue().get((String) order[0]), b.getValue().get((String) order[0]));
                // Values of different kinds compare as null here, so the pair falls through to the
                // next order or to the id. Firestore instead sorts across kinds by a fixed type
                // order, for example every boolean before every number.
                if (c != null && c != 0) return order[1] == Direction.DESCENDING ? -c : c;
            }
            int c = a.getKey().compareTo(b.getKey());
            return !orders.isEmpty() && orders.get(orders.size() - 1)[1] == Direction.DESCENDING ? -c : c;
        });
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : docs) {
            if (result.size() >= limit) break;
            result.add(new QueryDocumentSnapshot(doc.getKey(), doc.getValue(), fromCache));
        }
        return result;
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] order : orders) {
            if (!data.containsKey((String) order[0])) return false;
        }
        for (Object[] filter : filters) {
            if (!data.containsKey((String) filter[0])) return false;
            Integer c = Store.compare(data.get((String) filter[0]), filter[2]);
            if (c == null) return false;
            switch ((String) filter[1]) {
                case "==": if (c != 0) return false; break;
                case ">": if (c <= 0) return false; break;
                case ">=": if (c < 0) return false; break;
                default: if (c > 0) return false; break;
            }
        }
        return true;
    }
}
