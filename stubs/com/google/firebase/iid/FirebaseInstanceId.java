// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId): a per-install token kept in the files dir.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** The install's token: made on first use, kept in {@code <filesDir>/instance_id} until deleted. */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final Application app;
    private final File file;

    private FirebaseInstanceId(Application app) {
        this.app = app;
        file = new File(app.getFilesDir(), "instance_id");
    }

    /** The instance of the running Application. */
    public static synchronized FirebaseInstanceId getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseInstanceId(app);
        }
        return instance;
    }

    /** The token, made if there is none; null if it cannot be read or saved. */
    public synchronized String getToken() {
        try {
            if (!file.exists()) {
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                return reader.readLine();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Drops the token; the next getToken makes a new one. */
    public synchronized void deleteInstanceId() throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }
}
