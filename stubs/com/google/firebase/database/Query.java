// Stand-in for the Firebase Realtime Database library (not served here): a location, optionally
// ordered by a child's value and filtered to children whose child equals a value; it can be read
// once (get) or listened to.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final String[] path;
    private final String orderChild;
    private final boolean filtered;
    private final Object equal;

    Query(FirebaseDatabase db, String[] path, String orderChild, boolean filtered, Object equal) {
        this.db = db;
        this.path = path;
        this.orderChild = orderChild;
        this.filtered = filtered;
        this.equal = equal;
    }

    /**
     * A second orderByChild replaces the first here, while Firebase throws an
     * IllegalArgumentException when orderBy calls are combined.
     */
    public Query orderByChild(String child) {
        return new Query(db, path, child, filtered, equal);
    }

    /**
     * Only a String can be matched in this stub, while Firebase also has equalTo for double and
     * boolean values and a form that takes a key.
     */
    public Query equalTo(String value) {
        return new Query(db, path, orderChild, true, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(this, listener);
    }

    public Task<DataSnapshot> get() {
        // The task here is already complete with the local value, while Firebase's get asks the
        // server and completes later.
        return Tasks.forResult(new DataSnapshot(ref(), evaluate()));
    }

    DatabaseReference ref() {
        return new DatabaseReference(db, path);
    }

    String pathString() {
        return String.join("/", path);
    }

    /** The value this query sees now: the location's value, its children filtered and ordered. */
    @SuppressWarnings("unchecked")
    Object evaluate() {
        Object raw = db.read(path);
        if (orderChild == null && !filtered) return raw;
        if (!(raw instanceof Map)) return filtered ? null : raw;
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) raw).entrySet());
        if (filtered) children.removeIf(e -> compare(orderValue(e), equal) != 0);
        children.sort((a, b) -> {
            int c = compare(orderValue(a), orderValue(b));
            return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) result.put(e.getKey(), e.getValue());
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        Object node = child.getValue();
        if (orderChild == null) return node;
        for (String key : FirebaseDatabase.split(orderChild, false)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Value order: null, false, true, numbers, strings, then nodes. */
    private static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }
}
