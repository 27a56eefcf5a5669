// Stand-in for Cloud Storage's FileDownloadTask (com.google.firebase.storage): the Task of a download to a file.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

/** The Task of a getFile. */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    /** The state of a finished download. */
    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}
