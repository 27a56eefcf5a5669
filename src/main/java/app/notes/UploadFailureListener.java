/*
 * Handles a failed download-URL lookup. The image is left out of the note, but the upload still
 * counts as ended, and reaching the total triggers the save just as a success would.
 */
package app.notes;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

class UploadFailureListener implements OnFailureListener {
    final ImageUploadListener uploadListener;

    UploadFailureListener(ImageUploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    @Override
    public void onFailure(@NonNull Exception exception) {
        uploadListener.fragment.completedUploads = uploadListener.fragment.completedUploads + 1;
        if(uploadListener.fragment.completedUploads == uploadListener.total) {
            uploadListener.fragment.saveNoteToFirebase(uploadListener.note, uploadListener.isNew);
        }
    }
}
