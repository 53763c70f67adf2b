// Stand-in for the Firebase Realtime Database library (not served here): one local tree of maps,
// strings, numbers and booleans, with value listeners called on the main thread and, when
// persistence is enabled, the tree kept in a file in the app's files folder across restarts.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {
    /** Children sort by key: 32-bit integer keys first, numerically, then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null && !x.equals(y)) return x.compareTo(y);
        if (x != null && y == null) return -1;
        if (x == null && y != null) return 1;
        return a.compareTo(b);
    };
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private final Application app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] pushRandom = new int[12];
    private long lastPushTime;
    private boolean persistent, loaded;
    private Object root;

    private FirebaseDatabase(Application app) {
        this.app = app;
    }

    /** One database per application (a fresh Application, as in a new test, gets a fresh one). */
    public static synchronized FirebaseDatabase getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) instance = new FirebaseDatabase(app);
        return instance;
    }

    /**
     * Persistence can be switched at any time here and takes effect from the next read or write,
     * whereas Firebase throws a DatabaseException when this is called after the instance has been
     * used.
     */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        persistent = enabled;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path, true));
    }

    // ---- the tree ----

    synchronized Object read(String[] path) {
        // Here .info/connected is always true and no other .info child exists, whereas Firebase
        // reports the live connection state and changes it as the link drops and returns.
        if (path.length > 0 && path[0].equals(".info")) {
            Map<String, Object> info = Collections.singletonMap("connected", Boolean.TRUE);
            return path.length == 1 ? info : path.length == 2 ? info.get(path[1]) : null;
        }
        load();
        Object node = root;
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    /** Writes every (path, value) pair, then saves the tree and tells the listeners once. */
    synchronized void write(List<String[]> paths, List<Object> values) {
        load();
        for (int i = 0; i < paths.size(); i++) root = put(root, paths.get(i), 0, normalize(values.get(i)));
        save();
        for (Registration r : registrations) {
            Object now = r.query.evaluate();
            if (!Objects.equals(now, r.last)) {
                r.last = now;
                deliver(r, now);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        TreeMap<String, Object> map = node instanceof Map
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<>(KEY_ORDER);
        Object child = put(map.get(path[i]), path, i + 1, value);
        if (child == null) map.remove(path[i]);
        else map.put(path[i], child);
        return map.isEmpty() ? null : map;
    }

    // ---- listeners ----

    synchronized void addListener(Query query, ValueEventListener listener, boolean once) {
        Registration r = new Registration(query, listener, once);
        registrations.add(r);
        r.last = query.evaluate();
        deliver(r, r.last);
    }

    synchronized void removeListener(Query query, ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.listener == listener && r.query.pathString().equals(query.pathString())) it.remove();
        }
    }

    /**
     * Nothing in this stub ever calls onCancelled, whereas Firebase calls it when the server's
     * security rules refuse the read.
     */
    private void deliver(Registration r, Object value) {
        DataSnapshot snapshot = new DataSnapshot(r.query.ref(), value);
        main.post(() -> {
            synchronized (this) {
                if (!registrations.contains(r)) return;
                if (r.once) registrations.remove(r);
            }
            r.listener.onDataChange(snapshot);
        });
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        Object last;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    // ---- push keys: 8 characters of time, then 12 random ones counted up within one millisecond ----

    synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now != lastPushTime) {
            for (int i = 0; i < 12; i++) pushRandom[i] = random.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && pushRandom[i] == 63) pushRandom[i--] = 0;
            if (i >= 0) pushRandom[i]++;
        }
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) key[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(pushRandom[i]);
        return new String(key);
    }

    // ---- values ----

    /** Stored form: TreeMap for a node, Long for an integral number, Double, String or Boolean. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        Map<?, ?> in;
        if (value instanceof List) {
            TreeMap<String, Object> list = new TreeMap<>(KEY_ORDER);
            for (int i = 0; i < ((List<?>) value).size(); i++) list.put(String.valueOf(i), ((List<?>) value).get(i));
            in = list;
        } else if (value instanceof Map) {
            in = (Map<?, ?>) value;
        } else {
            // Any other class is refused here, while Firebase's setValue also maps plain Java
            // objects by their public fields and getters.
            throw new DatabaseException("The stand-in cannot store a " + value.getClass().getName());
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : in.entrySet()) {
            Object child = normalize(e.getValue());
            if (child != null) map.put(checkKey(String.valueOf(e.getKey())), child);
        }
        return map.isEmpty() ? null : map;
    }

    static String[] split(String path, boolean allowInfo) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) if (!key.isEmpty()) keys.add(key);
        for (int i = 0; i < keys.size(); i++) {
            if (!(allowInfo && i == 0 && keys.get(0).equals(".info"))) checkKey(keys.get(i));
        }
        return keys.toArray(new String[0]);
    }

    private static String checkKey(String key) {
        for (char c : ".#$[]/".toCharArray()) {
            if (key.indexOf(c) >= 0) throw new DatabaseException("Invalid key: " + key + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
        }
        return key;
    }

    static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(key);
        return v == (int) v ? (int) v : null;
    }

    // ---- persistence: the tree as JSON in <files>/firebase-database.json ----

    private File file() {
        return new File(app.getFilesDir(), "firebase-database.json");
    }

    private void load() {
        if (loaded || !persistent || app == null) return;
        loaded = true;
        try {
            File f = file();
            if (f.exists()) root = normalize(fromJson(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void save() {
        if (!persistent || app == null) return;
        try (FileOutputStream out = new FileOutputStream(file())) {
            out.write((root == null ? "{}" : toJson(root).toString()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object toJson(Object node) throws Exception {
        if (!(node instanceof Map)) return node;
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) json.put((String) e.getKey(), toJson(e.getValue()));
        return json;
    }

    private static Object fromJson(Object json) throws Exception {
        if (!(json instanceof JSONObject)) return json;
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        for (Iterator<String> it = ((JSONObject) json).keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, fromJson(((JSONObject) json).get(key)));
        }
        return map;
    }
}
