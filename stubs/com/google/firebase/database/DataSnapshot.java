// Stand-in for the Firebase Realtime Database library (not served here): an unchanging copy of
// the value at a location (or a query's children, in the query's order) at one moment.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChildren() {
        return value instanceof Map;
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String key : FirebaseDatabase.split(path, false)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return new DataSnapshot(ref.child(path), node);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    /** String, Boolean, Long (integral numbers), Double, Map<String, Object>, List, or null. */
    public Object getValue() {
        return export(value);
    }

    public <T> T getValue(Class<T> type) {
        Object v = export(value);
        if (v == null || type.isInstance(v)) return type.cast(v);
        if (v instanceof Number && type == Double.class) return type.cast(((Number) v).doubleValue());
        if (v instanceof Number && type == Long.class) return type.cast(((Number) v).longValue());
        if (v instanceof Number && type == Integer.class) return type.cast(((Number) v).intValue());
        throw new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + type.getSimpleName());
    }

    /** A fresh copy; nodes whose keys are mostly the indexes 0..n come back as a List. */
    private static Object export(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new HashMap<>();
        int max = -1;
        boolean array = true;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            String key = (String) e.getKey();
            map.put(key, export(e.getValue()));
            Integer index = FirebaseDatabase.intKey(key);
            if (index == null || index < 0) array = false;
            else max = Math.max(max, index);
        }
        if (!array || max >= 2 * map.size()) return map;
        Object[] list = new Object[max + 1];
        for (Map.Entry<String, Object> e : map.entrySet()) list[Integer.parseInt(e.getKey())] = e.getValue();
        return new ArrayList<>(Arrays.asList(list));
    }
}
