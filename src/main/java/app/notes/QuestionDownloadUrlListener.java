/*
 * Final step of the question image chain. It reads the question and fragment from the
 * QuestionImageUploadListener it was built with, so the question it posts is the same object that
 * was submitted.
 */
package app.notes;

import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Stores the download URL on the question, then posts it. deleteImage later resolves this URL back
 * to the storage object.
 */
class QuestionDownloadUrlListener implements OnSuccessListener<Uri> {
    final QuestionImageUploadListener uploadListener;
    QuestionDownloadUrlListener(QuestionImageUploadListener listener) {
        uploadListener = listener;
    }
    @Override
    public void onSuccess(Uri uri) {
        uploadListener.question.imageUri = uri.toString();
        uploadListener.fragment.postQuestion(uploadListener.question);
    }
}
