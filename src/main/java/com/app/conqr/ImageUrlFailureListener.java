package com.app.conqr;

import com.google.android.gms.tasks.OnFailureListener;

class ImageUrlFailureListener implements OnFailureListener{
    ImageUrlFailureListener(ImageUploadListener _uploadListener)
    {
        uploadListener = _uploadListener;
    }
    final ImageUploadListener uploadListener;
    @Override
    public void onFailure(Exception e) {
        uploadListener.activity.uploadedCount++;
        if(uploadListener.activity.uploadedCount == uploadListener.totalCount)
        {
            //throughout the code, totalCount refers to total images
            uploadListener.activity.writeNoteToDatabase(uploadListener.note, uploadListener.refreshUI);
        }
    }
}
