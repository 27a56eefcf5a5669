package com.app.conqr;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import app.model.Note;

class ImageUploadListener implements OnSuccessListener<UploadTask.TaskSnapshot>
{
    public ImageUploadListener(CreateNoteActivity _activity, String _imageName,
                               Note _note, long _totalCount, Boolean _refreshUI)
    {
        activity = _activity;
        imageName = _imageName;
        note = _note;
        totalCount = _totalCount;
        refreshUI = _refreshUI;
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
