// Stand-in for the Firebase Realtime Database DataSnapshot: a detached copy of a node or a query result.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    /**
     * Holds no reference, so there is no getRef, child or hasChild, unlike Firebase.
     */
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /** The node mapped onto type by field name; null when the node is absent. */
    public <T> T getValue(Class<T> type) {
        // Only public fields are mapped; Firebase's mapper also uses getters and setters.
        return value == null ? null : FirebaseDatabase.MAPPER.convertValue(value, type);
    }

    /** Null, a String, Long, Double, Boolean, List or Map<String, Object>. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    /** The children in query order (key order for a plain node). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                children.add(new DataSnapshot(String.valueOf(i), list.get(i)));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : value instanceof List ? ((List<?>) value).size() : 0;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }
}
