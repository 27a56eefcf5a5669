/*
 * Handles a failed download URL lookup for one uploaded image: it shows a toast and still counts
 * that upload as finished, so the note is written without this image's path once the shared
 * counter reaches the batch size.
 */
package com.app.conqr;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;

class ImageUrlFailureListener implements OnFailureListener{
    ImageUrlFailureListener(ImageUploadListener uploadListener)
    {
        this.uploadListener = uploadListener;
    }
    final ImageUploadListener uploadListener;
    @Override
    public void onFailure(Exception e) {
        Toast.makeText(uploadListener.activity.getApplicationContext(), "Failed to upload one image", Toast.LENGTH_SHORT).show();
        uploadListener.activity.uploadedCount++;
        if(uploadListener.activity.uploadedCount == uploadListener.totalCount)
        {
            //throughout the code, totalCount refers to total images
            uploadListener.activity.writeNoteToDatabase(uploadListener.note, uploadListener.refreshUI);
        }
    }
}
