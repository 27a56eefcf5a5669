/*
 * Runs once an image's bytes reach Firebase Storage, then asks for the download URL of the same
 * "noteImages/<imageName>" object. The outcome goes to DownloadUrlSuccessListener or
 * ImageUrlFailureListener, which read this object's activity, note, batch size and refresh flag to
 * advance the shared count and to decide when to write the note.
 */
package com.app.conqr;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import app.model.Note;

class ImageUploadListener implements OnSuccessListener<UploadTask.TaskSnapshot>
{
    public ImageUploadListener(CreateNoteActivity activity, String imageName,
                               Note note, long totalCount, Boolean refreshUI)
    {
        this.activity = activity;
        this.imageName = imageName;
        this.note = note;
        this.totalCount = totalCount;
        this.refreshUI = refreshUI;
    }
    final CreateNoteActivity activity;
    final String imageName;
    final Note note;
    final long totalCount;
    final Boolean refreshUI;
    @Override
    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
        FirebaseStorage.getInstance().getReference().child("noteImages").child(imageName).getDownloadUrl()
                .addOnSuccessListener(new DownloadUrlSuccessListener(this))
                .addOnFailureListener(new ImageUrlFailureListener(this));
    }
}
