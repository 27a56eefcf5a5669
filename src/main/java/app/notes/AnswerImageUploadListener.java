/*
 * Runs after an answer image finishes uploading: it looks up that file's download URL and passes
 * it to ImageUrlListener, which sets it on the answer and posts the answer through the fragment.
 */
package app.notes;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import app.model.Answer;

class AnswerImageUploadListener implements OnSuccessListener<UploadTask.TaskSnapshot> {

    final AnswersFragment fragment;
    final Answer answer;
    final String imageName;

    AnswerImageUploadListener(AnswersFragment fragment, Answer answer, String imageName) {
        this.fragment = fragment;
        this.answer = answer;
        this.imageName = imageName;
    }

    @Override
    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

        FirebaseStorage storage = FirebaseStorage.getInstance();
        // Must match the folder submitAnswer uploaded into, or the URL lookup finds no file.
        StorageReference ref = storage.getReference("answerImages/" + fragment.group.groupID + "/" + answer.answerId);

        ref.child(imageName).getDownloadUrl()
                .addOnSuccessListener(new ImageUrlListener(this));
    }
}
