/*
 * ChatImageUrlListener later reads the three fields through this object, not through copies.
 * imageKey must be the name the upload used under chatImages, or the URL request targets another
 * object.
 */
package app.notes;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import app.model.ChatPost;

/**
 * After the image bytes upload, fetches the download URL of the same chatImages/<key> object and
 * passes it on so the post can be written.
 */
class ChatImageUploadListener implements OnSuccessListener<UploadTask.TaskSnapshot> {
    final ChatPost post;
    final String imageKey;
    final DiscussionFragment fragment;

    ChatImageUploadListener(DiscussionFragment frag, String key, ChatPost p) {
        fragment = frag;
        imageKey = key;
        post = p;
    }

    @Override
    public void onSuccess(UploadTask.TaskSnapshot snapshot) {
        // Only a success listener is attached, so a failed URL request leaves the post unsent.
        FirebaseStorage.getInstance()
                .getReference()
                .child("chatImages")
                .child(imageKey)
                .getDownloadUrl()
                .addOnSuccessListener(new ChatImageUrlListener(this));
    }
}
