/*
 * Opens the privacy policy page in an external viewer as soon as this activity is created.
 */
package com.app.conqr;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Open website in the browser
        Uri uri = Uri.parse("https://privacy-policy.example/p/privacy-policy.html");
        // finish is not called, so this activity stays behind the opened page.
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
