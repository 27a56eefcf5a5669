// Stand-in for the legacy Firebase client: any URL addresses the root of the tree FirebaseDatabase.getInstance() opens.
package com.firebase.client;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class Firebase {
    private static final Random RANDOM = new Random();
    private static long lastPushTime;
    private static int pushCount;

    private final DatabaseReference reference;

    public Firebase(String url) {
        this(FirebaseDatabase.getInstance().getReference());
    }

    /** The real client needs this before first use; this one finds the running Application itself. */
    public static void setAndroidContext(Context context) {
    }

    private Firebase(DatabaseReference reference) {
        this.reference = reference;
    }

    public Firebase child(String path) {
        return new Firebase(reference.child(path));
    }

    /** A child under a new unique key; later keys sort after earlier ones. */
    public Firebase push() {
        long now = System.currentTimeMillis();
        synchronized (Firebase.class) {
            if (now > lastPushTime) {
                lastPushTime = now;
                pushCount = 0;
            } else {
                now = lastPushTime;
                pushCount++;
            }
        }
        // Keys here are 24 hex digits, unlike the real client's 20-character push IDs.
        return child(String.format(Locale.US, "%012x%04x%08x", now, pushCount, RANDOM.nextInt()));
    }

    public void setValue(Object value) {
        reference.setValue(value);
    }

    /** Writes every entry (a path below this node, null removes) together, then reports on the main looper. */
    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        reference.updateChildren(update).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // The error is always null here; the real client passes a FirebaseError when a
                // write fails.
                listener.onComplete(null, Firebase.this);
            }
        });
    }

    public interface CompletionListener {
        void onComplete(FirebaseError error, Firebase ref);
    }
}
