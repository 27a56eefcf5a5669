// Stand-in for the Firebase Realtime Database query: orderByChild / equalTo / limitToFirst over the in-process tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private final String orderBy;
    private final String equalTo;
    private final int limit;

    Query(FirebaseDatabase database, String path, String orderBy, String equalTo, int limit) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
        this.limit = limit;
    }

    /** Children sorted by the value of their child at key: missing first, then numbers, then strings. */
    public Query orderByChild(String key) {
        return new Query(database, path, key, equalTo, limit);
    }

    /** Only the children whose ordering child equals value. */
    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value, limit);
    }

    /** Only the first n children in query order. */
    public Query limitToFirst(int n) {
        return new Query(database, path, orderBy, equalTo, n);
    }

    /** Calls back once, on the main looper, with the current data. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(key(), result());
        database.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** Calls back now and after every change of the query's data, on the main looper. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, null);
        return listener;
    }

    /** Reports the children entering, leaving or changing inside the query window. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(this, null, listener);
        return listener;
    }

    /** Stops the listener's callbacks on this query's path, those already posted included. */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(this, listener);
    }

    /** The last path segment, null for the root. */
    String key() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** A copy of the data this query selects, maps in query order; null when there is none. */
    Object result() {
        Object node = database.get(path);
        if (orderBy == null && equalTo == null && limit == 0) {
            return FirebaseDatabase.copy(node);
        }
        if (!(node instanceof Map)) {
            return null;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            if (equalTo == null || equalTo.equals(orderValue(entry.getValue()))) {
                children.add(entry);
            }
        }
        if (orderBy != null) {
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int c = compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
                    return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : children) {
            if (limit > 0 && result.size() == limit) {
                break;
            }
            result.put(entry.getKey(), FirebaseDatabase.copy(entry.getValue()));
        }
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Object child) {
        Object value = child;
        for (String segment : FirebaseDatabase.segments(FirebaseDatabase.join("", orderBy))) {
            value = value instanceof Map ? ((Map<String, Object>) value).get(segment) : null;
        }
        return value;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        return value instanceof String ? 3 : 4;
    }

    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) {
            return c;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }
}
