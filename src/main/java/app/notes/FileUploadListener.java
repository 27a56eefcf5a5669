/*
 * After a file upload succeeds, asks storage for the download URL of chatFiles/<fileKey> and
 * passes this listener, with its post and fragment, on to FileUrlListener.
 */
package app.notes;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import app.model.ChatPost;

class FileUploadListener implements OnSuccessListener<UploadTask.TaskSnapshot> {
    final ChatPost post;
    final String fileKey;
    final DiscussionFragment fragment;

    FileUploadListener(DiscussionFragment frag, String key, ChatPost p) {
        fragment = frag;
        fileKey = key;
        post = p;
    }

    @Override
    public void onSuccess(UploadTask.TaskSnapshot snapshot) {
        // This path must match the one sendMessage uploaded the file to.
        FirebaseStorage.getInstance()
                .getReference()
                .child("chatFiles")
                .child(fileKey)
                .getDownloadUrl()
                .addOnSuccessListener(new FileUrlListener(this));
    }
}
