// Stand-in for Firebase Realtime Database: an in-process tree of values under slash-separated paths.
// Value listeners are called on the main looper when added and whenever their path, a parent or a
// child of it is written.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final Logger logger = LoggerFactory.getLogger(FirebaseDatabase.class);
    private static FirebaseDatabase instance;
    private final Map<String, Object> root = new HashMap<>();
    private final List<Object[]> listeners = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** Test hook: drops every value and listener. */
    public static synchronized void resetForTests() {
        instance = null;
    }

    public void setPersistenceEnabled(boolean enabled) {
        // Only logs in this stub. In Firebase this turns on disk persistence, and it throws if it
        // is called after the instance was first used.
        logger.debug("Persistence {} (values live in this process)", enabled);
    }

    public DatabaseReference getReference(String path) {
        // Only leading and trailing slashes are trimmed here. Firebase also throws for a path
        // containing '.', '#', '$', '[' or ']'.
        return new DatabaseReference(this, path.replaceAll("^/+|/+$", ""));
    }

    synchronized void listen(String path, ValueEventListener listener) {
        Object[] entry = {path, listener};
        listeners.add(entry);
        deliver(entry);
    }

    synchronized void unlisten(String path, ValueEventListener listener) {
        listeners.removeIf(e -> e[0].equals(path) && e[1] == listener);
    }

    synchronized void write(String path, Object value) {
        String[] names = path.split("/");
        Map<String, Object> node = root;
        for (int i = 0; i < names.length - 1; i++) {
            if (!(node.get(names[i]) instanceof Map)) node.put(names[i], new HashMap<String, Object>());
            node = (Map<String, Object>) node.get(names[i]);
        }
        Object encoded = encode(value);
        if (encoded == null) node.remove(names[names.length - 1]);
        else node.put(names[names.length - 1], encoded);
        for (Object[] entry : listeners) {
            String listened = (String) entry[0];
            if (listened.equals(path) || path.startsWith(listened + "/") || listened.startsWith(path + "/")) deliver(entry);
        }
    }

    private void deliver(Object[] entry) {
        String path = (String) entry[0];
        Object value = root;
        for (String name : path.split("/")) value = value instanceof Map ? ((Map<?, ?>) value).get(name) : null;
        DataSnapshot snapshot = new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), encode(value));
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (!listeners.contains(entry)) return;
            }
            ((ValueEventListener) entry[1]).onDataChange(snapshot);
        });
    }

    private static Object encode(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = encode(e.getValue());
                if (v != null) copy.put(String.valueOf(e.getKey()), v);
            }
            return copy.isEmpty() ? null : copy;
        }
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        // Custom objects and lists are stored here as the very instance given. Firebase instead
        // serializes an object into a map of its bean properties.
        return value instanceof Number ? (Object) ((Number) value).longValue() : value;
    }
}
