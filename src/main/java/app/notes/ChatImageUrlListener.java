/*
 * Final step of the chat image chain: stores the download URL on the post held by the upload
 * listener, then posts it through that listener's fragment.
 */
package app.notes;

import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;

class ChatImageUrlListener implements OnSuccessListener<Uri> {
    final ChatImageUploadListener uploadListener;

    ChatImageUrlListener(ChatImageUploadListener listener) {
        uploadListener = listener;
    }

    @Override
    public void onSuccess(Uri uri) {
        // A non-null imageUri makes postMessage count this post as a resource.
        uploadListener.post.imageUri = uri.toString();
        uploadListener.fragment.postMessage(uploadListener.post);
    }
}
