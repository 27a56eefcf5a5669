// Stand-in for the Firebase Realtime Database reference: a path in the in-process tree that can be written.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null, 0);
    }

    /** The node at path (one or more segments) below this one. */
    public DatabaseReference child(String path) {
        return new DatabaseReference(database, FirebaseDatabase.join(this.path, path));
    }

    /** Replaces the node with value; null removes it. */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Writes every entry (a path below this node, null removes) together. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        database.update(path, update);
        return Tasks.forResult(null);
    }

    /** Runs handler on the current value, writes what it set, then reports on the main looper. */
    public void runTransaction(final Transaction.Handler handler) {
        MutableData data = new MutableData(database.get(path));
        // Runs the handler once on the stored value and always reports committed; Firebase may
        // rerun it, first with null, and honours an abort.
        Transaction.Result result = handler.doTransaction(data);
        database.write(path, result.data.getValue());
        final DataSnapshot snapshot = new DataSnapshot(key(), result());
        database.post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(null, true, snapshot);
            }
        });
    }
}
