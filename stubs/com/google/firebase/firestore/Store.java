// Part of the stand-in for Cloud Firestore: the in-process documents (by collection path, then id),
// the snapshot listeners, and the mapping between documents and the app's classes (public fields
// and bean properties, @Exclude skipped, numbers converted to the declared type, enums by name).
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

final class Store {
    private static final Logger logger = LoggerFactory.getLogger(Store.class);
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Watch> watches = new ArrayList<>();
    private static long lastServerMicros;

    private static final class Watch {
        final Query query;
        final EventListener<QuerySnapshot> listener;
        List<Object> delivered;

        Watch(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    synchronized Map<String, Map<String, Object>> documents(String collection) {
        Map<String, Map<String, Object>> copy = new TreeMap<>();
        TreeMap<String, Map<String, Object>> docs = collections.get(collection);
        if (docs != null) for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) copy.put(e.getKey(), (Map<String, Object>) encode(e.getValue()));
        return copy;
    }

    synchronized DocumentSnapshot read(DocumentReference ref, boolean fromCache) {
        return new DocumentSnapshot(ref.id, documents(ref.collection).get(ref.id), fromCache);
    }

    /** Applies writes of {DocumentReference, data or null to delete, merge flag}, then tells the listeners. */
    synchronized void commit(List<Object[]> writes) {
        Set<String> changed = new HashSet<>();
        for (Object[] write : writes) {
            DocumentReference ref = (DocumentReference) write[0];
            Map<String, Object> data = (Map<String, Object>) write[1];
            TreeMap<String, Map<String, Object>> docs = collections.get(ref.collection);
            if (docs == null) collections.put(ref.collection, docs = new TreeMap<>());
            // Merge copies only top-level fields here, so a nested map in the new data replaces
            // the stored one whole. Firestore's merge combines nested maps field by field.
            if (data == null) docs.remove(ref.id);
            else if ((Boolean) write[2] && docs.containsKey(ref.id)) docs.get(ref.id).putAll(data);
            else docs.put(ref.id, data);
            changed.add(ref.collection);
        }
        for (Watch watch : watches) if (changed.contains(watch.query.path)) deliver(watch);
    }

    synchronized ListenerRegistration watch(Query query, EventListener<QuerySnapshot> listener) {
        Watch watch = new Watch(query, listener);
        watches.add(watch);
        deliver(watch);
        return () -> {
            synchronized (this) {
                watches.remove(watch);
            }
        };
    }

    private void deliver(Watch watch) {
        List<QueryDocumentSnapshot> docs = watch.query.run(false);
        List<Object> state = new ArrayList<>();
        for (QueryDocumentSnapshot doc : docs) {
            state.add(doc.getId());
            state.add(doc.getData());
        }
        if (state.equals(watch.delivered)) return;
        watch.delivered = state;
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (!watches.contains(watch)) return;
            }
            watch.listener.onEvent(new QuerySnapshot(docs, false), null);
        });
    }

    /** The write's time, later than every earlier one, as the server stamps commits. */
    private static synchronized Timestamp serverTime() {
        lastServerMicros = Math.max(System.currentTimeMillis() * 1000, lastServerMicros + 1);
        return new Timestamp(lastServerMicros / 1000000, (int) (lastServerMicros % 1000000) * 1000);
    }

    /** Orders values of one kind (numbers, strings, timestamps, booleans); null when they can't be compared. */
    static Integer compare(Object a, Object b) {
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        // Strings compare by UTF-16 code units here, while Firestore orders them by UTF-8 bytes.
        // The two can differ when characters outside the Basic Multilingual Plane are involved.
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) return ((Comparable<Object>) a).compareTo(b);
        return Objects.equals(a, b) ? 0 : null;
    }

    /** A value as stored: maps and lists copied, whole numbers as Long, others as Double, enums by name, objects as maps of their properties. */
    static Object encode(Object value) {
        // A java.util.Date is not special here and is mapped as a bean through its getters.
        // Firestore stores it as a Timestamp and can read a Timestamp back into a Date field.
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Timestamp) return value;
        if (value instanceof FieldValue) return serverTime();
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            // A serverTimestamp sentinel inside a list is stamped here, while Firestore rejects it
            // inside arrays.
            for (Object o : (Collection<?>) value) list.add(encode(o));
            return list;
        } else if (value instanceof Map) {
            // Keys are turned into strings with String.valueOf. Firestore throws for a map whose
            // keys are not strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(String.valueOf(e.getKey()), encode(e.getValue()));
            return map;
        }
        try {
            for (Field f : value.getClass().getFields()) {
                if (mapped(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class)) map.put(f.getName(), encode(f.get(value)));
            }
            for (Method m : value.getClass().getMethods()) {
                String name = m.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") && m.getReturnType() == boolean.class ? 2 : 0;
                if (prefix > 0 && name.length() > prefix && m.getParameterTypes().length == 0 && m.getDeclaringClass() != Object.class
                        && m.getReturnType() != void.class && mapped(m.getModifiers()) && !m.isAnnotationPresent(Exclude.class)) {
                    map.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), encode(m.invoke(value)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not serialize " + value.getClass().getName(), e);
        }
        // An object with no mapped property becomes an empty map here. Firestore throws because it
        // finds no properties to serialize.
        return map;
    }

    static Map<String, Object> document(Object data) {
        Object encoded = encode(data);
        if (!(encoded instanceof Map)) throw new IllegalArgumentException("Invalid document data: " + data);
        return (Map<String, Object>) encoded;
    }

    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            Method[] methods = type.getMethods();
            Field[] fields = type.getFields();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                String key = e.getKey();
                String setterName = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                Method setter = null;
                for (Method m : methods) {
                    if (m.getName().equals(setterName) && m.getParameterTypes().length == 1
                            && mapped(m.getModifiers()) && !m.isAnnotationPresent(Exclude.class)) setter = m;
                }
                Field field = null;
                for (Field f : fields) {
                    if (f.getName().equals(key)) field = f;
                }
                if (setter != null) {
                    Object value = decode(e.getValue(), setter.getGenericParameterTypes()[0]);
                    if (value != null || !setter.getParameterTypes()[0].isPrimitive()) setter.invoke(object, value);
                } else if (field != null && mapped(field.getModifiers()) && !field.isAnnotationPresent(Exclude.class)) {
                    Object value = decode(e.getValue(), field.getGenericType());
                    if (value != null || !field.getType().isPrimitive()) field.set(object, value);
                } else if (!type.isAnnotationPresent(IgnoreExtraProperties.class) && (field == null || !field.isAnnotationPresent(Exclude.class))) {
                    logger.warn("No setter/field for {} found on class {}", key, type.getName());
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not deserialize object of class " + type.getName(), e);
        }
    }

    private static Object decode(Object value, Type type) {
        Class<?> raw = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        if (value == null || raw == Object.class) return value;
        if (value instanceof Number && (raw.isPrimitive() || Number.class.isAssignableFrom(raw))) {
            Number n = (Number) value;
            // Numbers are narrowed silently here, so a Long of 3000000000 becomes a negative int.
            // Firestore throws for values outside the int range and does not deserialize to short
            // or byte at all.
            switch (raw.getSimpleName()) {
                case "int": case "Integer": return n.intValue();
                case "long": case "Long": return n.longValue();
                case "float": case "Float": return n.floatValue();
                case "short": case "Short": return n.shortValue();
                case "byte": case "Byte": return n.byteValue();
                default: return n.doubleValue();
            }
        }
        if (raw.isEnum() && value instanceof String) return Enum.valueOf((Class<Enum>) raw, (String) value);
        if (value instanceof List && raw.isAssignableFrom(ArrayList.class)) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(decode(o, argument(type, 0)));
            return list;
        }
        if (value instanceof Map && raw.isAssignableFrom(LinkedHashMap.class)) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put((String) e.getKey(), decode(e.getValue(), argument(type, 1)));
            return map;
        }
        if (value instanceof Map) return toObject((Map<String, Object>) value, raw);
        if (raw.isInstance(value) || raw == boolean.class && value instanceof Boolean) return value;
        throw new IllegalArgumentException("Failed to convert value of type " + value.getClass().getName() + " to " + raw.getName());
    }

    private static Type argument(Type type, int index) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }

    private static boolean mapped(int modifiers) {
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers);
    }
}
