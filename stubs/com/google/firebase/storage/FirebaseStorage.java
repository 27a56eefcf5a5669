// Stand-in for Cloud Storage (com.google.firebase.storage.FirebaseStorage): objects kept as files under the app's files dir.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;
import android.net.Uri;

import java.io.File;

/**
 * Keeps each object as the file {@code <filesDir>/storage/<object path>} of the running
 * Application. An object's download URL is the storage folder's file Uri with the object path
 * appended as one segment.
 */
public class FirebaseStorage {

    private static FirebaseStorage instance;

    final Application app;
    final File root;

    private FirebaseStorage(Application app) {
        this.app = app;
        root = new File(app.getFilesDir(), "storage");
    }

    /** The instance of the running Application. */
    public static synchronized FirebaseStorage getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseStorage(app);
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String path) {
        return getReference().child(path);
    }

    /** The object a download URL of this storage points at. */
    public StorageReference getReferenceFromUrl(String url) {
        if (!url.startsWith(Uri.fromFile(root) + "/")) {
            throw new IllegalArgumentException("Not a download URL of this storage: " + url);
        }
        return getReference(Uri.parse(url).getLastPathSegment());
    }
}
