/*
 * Holds the fragment, question and image name for the steps after a question image upload. It
 * passes itself on to QuestionDownloadUrlListener, which reads these fields.
 */
package app.notes;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import app.model.Question;

/**
 * Runs after the image upload succeeds. It reads the download URL from the same storage path that
 * submitQuestion uploaded to, so the two paths must match.
 */
class QuestionImageUploadListener implements OnSuccessListener<UploadTask.TaskSnapshot> {
    final QuestionsFragment fragment;
    final Question question;
    final String imageName;
    QuestionImageUploadListener(QuestionsFragment fragment, Question question, String imageName) {
        this.fragment = fragment; this.question = question; this.imageName = imageName;
    }
    @Override
    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
        // Only success is handled. If the URL request fails, the question is not posted.
        StorageReference photoRef = FirebaseStorage.getInstance().getReference("questionImages/" + fragment.group.groupID + "/" + question.questionId ).child(imageName);
        photoRef.getDownloadUrl().addOnSuccessListener(new QuestionDownloadUrlListener(this));
    }
}
