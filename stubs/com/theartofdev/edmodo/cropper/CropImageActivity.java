// Stand-in for the image cropper's CropImageActivity (com.theartofdev.edmodo.cropper): copies the whole image into the cache dir.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes the source image and, as no aspect ratio or crop window is asked for, keeps it whole:
 * it is written as a JPEG to the cache dir and returned with RESULT_OK as a file Uri (the
 * Intent's data and CropImage's result). An image that cannot be read gives RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns at once without showing any crop screen, unlike the library's activity, where
        // the user moves a crop window before a result comes back.
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        Uri result = null;
        try {
            result = crop(source);
        } catch (IOException e) {
            Log.e("CropImageActivity", "cannot crop " + source, e);
        }
        if (result == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.setData(result);
            // This stub's extra holds a bare Uri, whereas the library returns a
            // CropImage.ActivityResult.
            data.putExtra(CropImage.EXTRA_RESULT, result);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /** The Uri of the written image, or null if the source is not an image. */
    private Uri crop(Uri source) throws IOException {
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            return null;
        }
        File file = File.createTempFile("cropped", ".jpg", getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
