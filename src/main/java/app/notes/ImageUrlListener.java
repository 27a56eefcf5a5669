package app.notes;

import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Stores the image's download url on the answer, then posts it through the fragment.
 */
class ImageUrlListener implements OnSuccessListener<Uri> {

    final AnswerImageUploadListener listener;

    ImageUrlListener(AnswerImageUploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Uri uri) {
        //set the answer's image url from firebase, then post the answer
        listener.answer.imageUri = uri.toString();
        listener.fragment.postAnswer(listener.answer);
    }
}
