/*
 * Last success step of one image upload. It appends the download URL to the note's imagePaths and
 * counts the upload as ended; the callback that brings the counter to the total triggers the save.
 */
package app.notes;

import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;

class DownloadUrlListener implements OnSuccessListener<Uri> {
    final ImageUploadListener uploadListener;

    DownloadUrlListener(ImageUploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    @Override
    public void onSuccess(Uri uri) {
        uploadListener.note.imagePaths.add(uri.toString());
        uploadListener.fragment.completedUploads = uploadListener.fragment.completedUploads + 1;
        if (uploadListener.fragment.completedUploads == uploadListener.total) {
            uploadListener.fragment.saveNoteToFirebase(uploadListener.note, uploadListener.isNew);
        }
    }
}
