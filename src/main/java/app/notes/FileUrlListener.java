/*
 * Puts the resolved download URL on the pending post as fileUri, then has the fragment write the
 * post through postMessage.
 */
package app.notes;

import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;

class FileUrlListener implements OnSuccessListener<Uri> {
    final FileUploadListener uploadListener;

    FileUrlListener(FileUploadListener listener) {
        uploadListener = listener;
    }

    @Override
    public void onSuccess(Uri uri) {
        uploadListener.post.fileUri = uri.toString();
        uploadListener.fragment.postMessage(uploadListener.post);
    }
}
