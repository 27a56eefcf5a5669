/*
 * The flow runs from signUpClicked to saveUserAndOpenHome, which writes the profile through the
 * legacy Firebase client and only then caches the user and opens home. mainLayout and
 * progressLayout swap visibility for the wait and swap back on either failure, so the user can try
 * again. The prefs editor is opened once in onCreate and reused by the write callback. A failed
 * account call shows its exception's message, while a failed profile write shows a fixed text.
 */
package com.app.conqr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import app.model.UserAccount;
import app.util.DensityUtils;

/**
 * Creates an email and password account, stores its username and email under /users/<uid>, then
 * caches the user under "currentUser" in the "currentUserInfo" prefs and opens HomeActivity, as
 * MainActivity does for a new user.
 */
public class SignUpActivity extends AppCompatActivity {

    EditText usernameInput, emailInput, passwordInput;
    LinearLayout mainLayout, progressLayout;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Serializes the cached UserAccount to JSON, so whatever reads currentUser must parse it back
     * into the same shape.
     */
    Gson gson = new Gson();

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Sign Up");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DensityUtils.setSystemBarColor(this, R.color.colorPrimary);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // MODE_PRIVATE keeps the file to this app. The same name must be used wherever the cached
        // user is read.
        prefs = getSharedPreferences("currentUserInfo", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        usernameInput = findViewById(R.id.username);
        emailInput = findViewById(R.id.email);
        passwordInput = findViewById(R.id.password);
        mainLayout = findViewById(R.id.main_layout);
        progressLayout = findViewById(R.id.lyt_progress);

        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow closes this screen, returning to the login screen that started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * matches("") is true only for an empty field, as in MainActivity's login check. On failure the
     * form stays filled in.
     */
    public void signUpClicked(View view) {
        final String username = usernameInput.getText().toString();
        final String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        // Values are not trimmed, so only an entirely empty field is refused here. FirebaseAuth
        // checks the email format and password length, and its error then reaches the else branch
        // below.
        if (username.matches("") || email.matches("") || password.matches("")) {
            Toast.makeText(this, "Username, email and password are required.", Toast.LENGTH_SHORT).show();
        } else {
            mainLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // On success the new user is already signed in, and its uid
                                // becomes the key of the profile node.
                                saveUserAndOpenHome(task.getResult().getUser(), username, email);
                            } else {
                                mainLayout.setVisibility(View.VISIBLE);
                                progressLayout.setVisibility(View.GONE);
                                // The exception's message, for example for an email already in
                                // use, is shown as it is.
                                Toast.makeText(SignUpActivity.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    /**
     * Writes only the username and email children of the new user node, the same multi-path update
     * MainActivity makes for a new account. The user is cached and home opened only after the
     * write succeeds.
     */
    private void saveUserAndOpenHome(FirebaseUser user, String username, String email) {
        final UserAccount newUser = new UserAccount(username, email);
        newUser.userId = user.getUid();

        // The client points at the database root from the firebase_url string, so the keys below
        // are paths from the root.
        Firebase userRef = new Firebase(getResources().getString(R.string.firebase_url));
        Map<String, Object> userAccounts = new HashMap<String, Object>();
        // Both keys go in one updateChildren call, so they are written together, and other
        // children of the user node are left as they are.
        userAccounts.put("users/" + newUser.userId + "/username", newUser.username);
        userAccounts.put("users/" + newUser.userId + "/email", newUser.email);

        userRef.updateChildren(userAccounts, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_SHORT).show();
                } else {
                    // newUser already carries the userId set above, so the cached JSON includes
                    // the uid.
                    String json = gson.toJson(newUser);
                    prefsEditor.putString("currentUser", json);
                    // commit writes synchronously, so the prefs are saved before HomeActivity is
                    // started.
                    prefsEditor.commit();
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    startActivity(intent);
                }
            }
        });
    }
}
