// Stand-in for the Firebase Realtime Database entry point: one in-process JSON tree per Application, kept in database.json.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class FirebaseDatabase {

    /** Maps nodes onto the app's models through their public fields, by field name. */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY);

    private static final Pattern INT_KEY = Pattern.compile("-?(0|[1-9][0-9]{0,9})");

    /** Keys that are integers come first, in numeric order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Long ia = intKey(a), ib = intKey(b);
            if (ia != null && ib != null) {
                return ia.equals(ib) ? a.compareTo(b) : Long.compare(ia, ib);
            }
            if (ia != null || ib != null) {
                return ia != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private static Application sApplication;
    private static FirebaseDatabase sInstance;

    private final File file;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private TreeMap<String, Object> root;

    private FirebaseDatabase(File file) {
        this.file = file;
        root = new TreeMap<>(KEY_ORDER);
        if (file.exists()) {
            try {
                Object saved = normalize(MAPPER.readValue(file, Map.class));
                if (saved != null) {
                    root = (TreeMap<String, Object>) saved;
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The database of the running Application, loaded from its files dir on first use. */
    public static synchronized FirebaseDatabase getInstance() {
        // One database per Application, saved in its files dir; Firebase keeps the data on its
        // server.
        Application app = ActivityThread.currentApplication();
        if (sInstance == null || sApplication != app) {
            sApplication = app;
            sInstance = new FirebaseDatabase(new File(app.getFilesDir(), "database.json"));
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, join("", path));
    }

    // ---- the tree ----

    /** Joins a base path and a relative path into "a/b/c", dropping empty segments. */
    static String join(String base, String path) {
        StringBuilder sb = new StringBuilder(base);
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(segment);
            }
        }
        return sb.toString();
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** The live node at path, or null when absent. */
    synchronized Object get(String path) {
        Object node = root.isEmpty() ? null : root;
        for (String segment : segments(path)) {
            // A path that runs through a stored list finds nothing here, whereas Firebase keeps
            // lists as nodes keyed 0, 1, 2 and can read into them.
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(segment);
        }
        return node;
    }

    /** Writes every path (relative to base) of the map together, then tells the listeners once. */
    synchronized void update(String base, Map<String, ?> values) {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            put(join(base, entry.getKey()), normalize(entry.getValue()));
        }
        changed();
    }

    synchronized void write(String path, Object value) {
        put(path, normalize(value));
        changed();
    }

    /** Sets (or with null removes) the node at path; parents left empty vanish. */
    private void put(String path, Object value) {
        String[] segments = segments(path);
        if (segments.length == 0) {
            root = value instanceof TreeMap ? (TreeMap<String, Object>) value : new TreeMap<String, Object>(KEY_ORDER);
            return;
        }
        List<Map<String, Object>> chain = new ArrayList<>();
        Map<String, Object> node = root;
        for (int i = 0; i < segments.length - 1; i++) {
            chain.add(node);
            Object child = node.get(segments[i]);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new TreeMap<String, Object>(KEY_ORDER);
                node.put(segments[i], child);
            }
            node = (Map<String, Object>) child;
        }
        if (value == null) {
            node.remove(segments[segments.length - 1]);
        } else {
            node.put(segments[segments.length - 1], value);
        }
        for (int i = chain.size() - 1; i >= 0 && node.isEmpty(); i--) {
            chain.get(i).remove(segments[i]);
            node = chain.get(i);
        }
    }

    /**
     * The stored form of a value: maps become sorted nodes without null or empty entries, whole
     * numbers become Long, models become maps of their fields.
     */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(normalize(item));
            }
            return list.isEmpty() ? null : list;
        }
        // Models are read through their public fields only; Firebase's mapper also reads public
        // getters.
        return normalize(MAPPER.convertValue(value, Map.class));
    }

    /** A detached copy of a node, maps kept in their order. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                map.put(entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        return value;
    }

    private static Long intKey(String key) {
        if (!INT_KEY.matcher(key).matches()) {
            return null;
        }
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? n : null;
    }

    // ---- listeners ----

    /** One listener on one query, with what it was last told. */
    private static class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        Object last;
        boolean removed;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    synchronized void addListener(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
        Registration registration = new Registration(query, valueListener, childListener);
        registration.last = query.result();
        registrations.add(registration);
        deliver(registration, null);
    }

    synchronized void removeListener(Query query, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.query.path.equals(query.path)
                    && (registration.valueListener == listener || registration.childListener == listener)) {
                registration.removed = true;
                it.remove();
            }
        }
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** Saves the tree and tells every listener whose data differs from what it was last told. */
    private void changed() {
        try {
            // A failed save throws to the caller of setValue or updateChildren, whereas a Firebase
            // write reports failure through its task.
            MAPPER.writeValue(file, root);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (Registration registration : registrations) {
            Object now = registration.query.result();
            if (now == null ? registration.last != null : !now.equals(registration.last)) {
                Object before = registration.last;
                registration.last = now;
                deliver(registration, before);
            }
        }
    }

    /** Posts the callbacks for a change from before to the registration's current result. */
    private void deliver(final Registration registration, Object before) {
        final String key = registration.query.key();
        final Object now = registration.last;
        if (registration.valueListener != null) {
            final DataSnapshot snapshot = new DataSnapshot(key, copy(now));
            post(new Runnable() {
                @Override
                public void run() {
                    if (!registration.removed) {
                        registration.valueListener.onDataChange(snapshot);
                    }
                }
            });
            return;
        }
        final Map<String, Object> old = before instanceof Map ? (Map<String, Object>) copy(before) : new LinkedHashMap<String, Object>();
        final Map<String, Object> current = now instanceof Map ? (Map<String, Object>) copy(now) : new LinkedHashMap<String, Object>();
        post(new Runnable() {
            @Override
            public void run() {
                ChildEventListener listener = registration.childListener;
                if (registration.removed) {
                    return;
                }
                // onChildMoved is never called, unlike Firebase, which calls it when a child's
                // position in the query changes.
                for (Map.Entry<String, Object> entry : old.entrySet()) {
                    if (!current.containsKey(entry.getKey())) {
                        listener.onChildRemoved(new DataSnapshot(entry.getKey(), entry.getValue()));
                    }
                }
                String previous = null;
                for (Map.Entry<String, Object> entry : current.entrySet()) {
                    DataSnapshot child = new DataSnapshot(entry.getKey(), entry.getValue());
                    if (!old.containsKey(entry.getKey())) {
                        listener.onChildAdded(child, previous);
                    } else if (!old.get(entry.getKey()).equals(entry.getValue())) {
                        listener.onChildChanged(child, previous);
                    }
                    previous = entry.getKey();
                }
            }
        });
    }
}
