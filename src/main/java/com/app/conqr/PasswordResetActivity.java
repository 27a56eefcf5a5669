/*
 * Lets a user request a password reset email. sendLinkClicked is the click handler for the send
 * button. It rejects an empty email field and otherwise asks FirebaseAuth to send the reset link.
 * When the task completes it shows a toast with either the address or the failure message. The
 * toolbar's up button only finishes the activity and returns to whatever screen started it.
 */
package com.app.conqr;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import app.util.DensityUtils;

public class PasswordResetActivity extends AppCompatActivity {
    EditText emailInput;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Reset Password");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //android back button
        DensityUtils.setSystemBarColor(this, R.color.colorPrimary);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_reset);
        emailInput = findViewById(R.id.email);
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only the home (up) item is handled here, by closing the activity; every item,
            // handled or not, is still passed to the superclass.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void sendLinkClicked(View view) {
        // matches("") is true only for a completely empty string, so a field holding just spaces
        // is still sent on to Firebase.
        if (emailInput.getText().toString().matches("")) {
            Toast.makeText(this, "Please enter your email", Toast.LENGTH_SHORT).show();
        } else {
            // Held in a final local so the asynchronous listener can read it after this method has
            // returned.
            final String email = emailInput.getText().toString();
            FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // The message names the address the request was sent for, even if the
                            // field has changed since.
                            Toast.makeText(getApplicationContext(), "Reset password link sent to " + email, Toast.LENGTH_LONG).show();
                        } else {
                            // On failure the toast shows the exception's own message text.
                            Toast.makeText(getApplicationContext(), task.getException().getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
        }
    }
}
