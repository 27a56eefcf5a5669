// Stand-in for Cloud Storage's StorageReference (com.google.firebase.storage): an object path in the in-process storage.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Points at an object or folder by its path, with no leading or trailing "/". Each operation is
 * done at once; its listeners run on the main looper.
 */
public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** The reference at path below this one; empty segments are dropped. */
    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                if (joined.length() > 0) {
                    joined.append('/');
                }
                joined.append(segment);
            }
        }
        return new StorageReference(storage, joined.toString());
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(upload(new ByteArrayInputStream(bytes)));
    }

    /** Uploads what the ContentResolver reads from the Uri. */
    public UploadTask putFile(Uri uri) {
        try {
            return new UploadTask(upload(storage.app.getContentResolver().openInputStream(uri)));
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    /** Copies the object to the file; fails if there is no object. */
    public FileDownloadTask getFile(File destination) {
        if (!file().isFile()) {
            return new FileDownloadTask(Tasks.forException(absent()));
        }
        try (InputStream in = new FileInputStream(file())) {
            copy(in, destination);
            return new FileDownloadTask(Tasks.forResult(new FileDownloadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new FileDownloadTask(Tasks.forException(e));
        }
    }

    /** The object's download URL; fails if there is no object. */
    public Task<Uri> getDownloadUrl() {
        if (!file().isFile()) {
            return Tasks.forException(absent());
        }
        return Tasks.forResult(Uri.fromFile(storage.root).buildUpon().appendPath(path).build());
    }

    public Task<Void> delete() {
        if (!file().isFile() || !file().delete()) {
            return Tasks.forException(absent());
        }
        return Tasks.forResult(null);
    }

    /** The objects directly in this folder, by name. */
    public Task<ListResult> listAll() {
        List<StorageReference> items = new ArrayList<>();
        File[] files = file().listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) {
                    items.add(child(file.getName()));
                }
            }
        }
        return Tasks.forResult(new ListResult(items));
    }

    private File file() {
        return new File(storage.root, path);
    }

    private FirebaseException absent() {
        return new FirebaseException("Object does not exist at location: " + path);
    }

    private Task<UploadTask.TaskSnapshot> upload(InputStream in) {
        try (InputStream source = in) {
            copy(source, file());
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private static void copy(InputStream in, File target) throws IOException {
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
