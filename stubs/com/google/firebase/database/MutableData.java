// Stand-in for the Firebase Realtime Database MutableData: the value a transaction reads and sets.
package com.google.firebase.database;

public class MutableData {
    private Object value;

    MutableData(Object value) {
        this.value = FirebaseDatabase.copy(value);
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = FirebaseDatabase.normalize(value);
    }
}
