/*
 * Runs when one image's bytes have reached storage. It asks for the download URL of
 * noteImages/<imageName> and hands the result to DownloadUrlListener on success or
 * UploadFailureListener on failure. It carries the fragment, the note being saved, the expected
 * upload total and the new/edit flag those listeners need.
 */
package app.notes;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import app.model.Note;

class ImageUploadListener implements OnSuccessListener<UploadTask.TaskSnapshot> {
    final AddNoteFragment fragment;
    final String imageName;
    final Note note;
    final long total;
    final Boolean isNew;

    ImageUploadListener(AddNoteFragment fragment, String imageName, Note note, long total, Boolean isNew) {
        this.fragment = fragment;
        this.imageName = imageName;
        this.note = note;
        this.total = total;
        this.isNew = isNew;
    }

    @Override
    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
        FirebaseStorage.getInstance().getReference().child("noteImages").child(imageName).getDownloadUrl()
                    .addOnSuccessListener(new DownloadUrlListener(this))
                    .addOnFailureListener(new UploadFailureListener(this));
    }
}
