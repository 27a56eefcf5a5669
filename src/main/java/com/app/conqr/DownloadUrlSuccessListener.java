/*
 * Handles the download URL of one uploaded image: it adds the URL to the note's image paths,
 * counts the upload as finished on the activity's shared counter, and writes the note when every
 * upload has finished.
 */
package com.app.conqr;

import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;

class DownloadUrlSuccessListener implements OnSuccessListener<Uri> {
    DownloadUrlSuccessListener(ImageUploadListener uploadListener)
    {
        this.uploadListener = uploadListener;
    }
    final ImageUploadListener uploadListener;
    @Override
    public void onSuccess(Uri uri) {
        uploadListener.note.imagePaths.add(uri.toString());
        uploadListener.activity.uploadedCount++;
        if(uploadListener.activity.uploadedCount == uploadListener.totalCount)
        {
            uploadListener.activity.writeNoteToDatabase(uploadListener.note, uploadListener.refreshUI);
        }
    }
}
