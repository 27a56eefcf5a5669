/*
 * Reads one string extra in onCreate and hands it to Picasso. Picasso fetches and decodes the
 * image off the main thread and sets it on the view once it is ready.
 */
package com.app.conqr;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

/**
 * Shows the image at the "imagePath" extra full screen. The path is a download URL or, for an
 * image not yet saved, a content URI. Back closes the screen.
 */
public class ImageViewerActivity extends AppCompatActivity {

    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        String imagePath = getIntent().getStringExtra("imagePath");
        imageView = findViewById(R.id.image);
        // The screen needs the imagePath extra: with none, Uri.parse(null) throws.
        Picasso.get().load(Uri.parse(imagePath)).into(imageView);
    }
}
