// Stand-in for Cloud Firestore's DocumentSnapshot: a copy of one document as read from the Store.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;
    private final SnapshotMetadata metadata;

    DocumentSnapshot(String id, Map<String, Object> data, boolean fromCache) {
        this.id = id;
        this.data = data;
        this.metadata = new SnapshotMetadata(fromCache);
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return id;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) Store.encode(data);
    }

    public Object get(@NonNull String field) {
        // The field name is used as one plain key here. Firestore treats a dotted name such as a.b
        // as a path into nested maps.
        return data == null ? null : Store.encode(data.get(field));
    }

    public Long getLong(@NonNull String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    public <T> T toObject(@NonNull Class<T> valueType) {
        return data == null ? null : Store.toObject(data, valueType);
    }
}
