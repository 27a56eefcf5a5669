// Stand-in for Cloud Storage's UploadTask (com.google.firebase.storage): the Task of an upload.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

/** The Task of a putBytes or putFile. */
public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    /** The state of a finished upload. */
    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}
