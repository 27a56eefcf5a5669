/*
 * Signs a user in with a phone code, email and password, Google or Facebook, then caches their
 * profile and opens HomeActivity. Each path ends in a Firebase Auth sign-in: Google and Facebook
 * results come back through onActivityResult, phone codes through the verification callbacks, and
 * email through loginClicked. Phone, Google and Facebook sign-ins go to saveUserAndOpenHome, which
 * creates the /users record if it is missing, while email sign-in and an already signed-in user go
 * to loadCurrentUser. Both store the profile as JSON under "currentUser" and forward either the
 * launch clickAction or notificationData. mainLayout and progressLayout are swapped around each
 * network call and swapped back on failure.
 */
package com.app.conqr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.model.Notification;
import app.model.UserAccount;
import app.util.DensityUtils;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnKeyListener {

    /**
     * Created in setupFacebookLogin and given every activity result whose request code is not the
     * Google one, so the Facebook LoginButton callback can fire.
     */
    private CallbackManager callbackManager;

    Button googleSignInButton;
    Button facebookSignInButton;
    LoginButton facebookLoginButton;
    TextView signUpText, forgotPasswordText;
    AppBarLayout loginBackground;
    RelativeLayout emailLoginForm;
    EditText usernameEditText, passwordEditText;
    GoogleSignInClient googleSignInClient;
    private FirebaseAuth firebaseAuth;
    UserAccount currentUserData;
    /**
     * clickAction comes from the launch extras in onCreate. verificationId holds the id from the
     * latest onCodeSent. userUid is set by loadCurrentUser for its listener to use.
     */
    String userUid, verificationId, clickAction;
    /**
     * A boxed Boolean that the listener in loadCurrentUser unboxes, so every caller shown here
     * sets it to true first.
     */
    private Boolean loginPending;
    LinearLayout mainLayout, progressLayout, emailLoginSection;
    RelativeLayout phoneLoginSection, otpSection;
    EditText phoneNumberEditText, countryCodeEditText, verificationCodeEditText;
    /**
     * Holds the group, tag and child tag ids from a tapped notification's launch extras. onCreate
     * sets it to null when none of those keys is present, so at most one of it and clickAction is
     * non-null.
     */
    public Notification notificationData = new Notification();
    /**
     * Both point at the "currentUserInfo" file, whose "currentUser" key holds the Gson JSON of the
     * signed-in UserAccount. MyFirebaseMessagingService reads the same key.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Gson gson = new Gson();
    /**
     * Kept so that loadCurrentUser and onDestroy can detach the live listener from the user's
     * node.
     */
    private Query currentUserQuery;
    private ValueEventListener currentUserListener;

    /**
     * onVerificationCompleted fills in the code field, so the user still presses verify; a
     * credential without a code (instant verification) signs in at once.
     * onCodeSent stores the id that verifyOtp later pairs with the typed code.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
            String code = phoneAuthCredential.getSmsCode();
            if (code != null) {
                verificationCodeEditText.setText(code);
            } else {
                mainLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                signInWithPhoneCredential(phoneAuthCredential);
            }
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            // Only shows a toast. The OTP section that mobileNoEntered made visible stays up, so
            // resendCode can be used.
            Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCodeSent(String verId, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(verId, forceResendingToken);
            // verifyOtp pairs this id with the typed code. A later resendCode replaces it with the
            // id of the newest code.
            verificationId = verId;
        }
    };

    /**
     * Registers the sign-in callback on the SDK LoginButton; the visible facebookSignInButton only
     * forwards its click to it in onClick. Success swaps to the progress view and exchanges the
     * access token with Firebase. Cancel and error put the form back.
     */
    private void setupFacebookLogin() {
        callbackManager = CallbackManager.Factory.create();

        facebookLoginButton = findViewById(R.id.login_button);
        facebookLoginButton.setPermissions("email", "public_profile");

        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                mainLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                firebaseAuthWithFacebook(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                mainLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }

            @Override
            public void onError(FacebookException e) {
                mainLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Requests an ID token for the web client id, so the returned account carries the token that
     * firebaseAuthWithGoogle turns into a Firebase credential. It also requests the email address.
     */
    private void setupGoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);
        GoogleSignIn.getLastSignedInAccount(this);
    }

    /**
     * Starts Firebase phone verification for a full number such as "+1" + "5550100". The outcome
     * arrives only through verificationCallbacks, and the 60-second timeout bounds how long
     * automatic code retrieval is tried.
     */
    private void sendVerificationCode(String phoneNumber) {
        PhoneAuthOptions options = PhoneAuthOptions.newBuilder(firebaseAuth)
                .setPhoneNumber(phoneNumber)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(this)
                .setCallbacks(verificationCallbacks)
                .build();
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    /**
     * Shared by the instant-verification path and verifyOtp. Unlike the Google and Facebook
     * versions, this listener is not scoped to the activity, so it also runs after the activity
     * has stopped.
     */
    private void signInWithPhoneCredential(PhoneAuthCredential credential) {
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            saveUserAndOpenHome(user, task);
                        } else {
                            Toast.makeText(MainActivity.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                            Log.e("error", task.getException().toString());
                            mainLayout.setVisibility(View.VISIBLE);
                            progressLayout.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Shows progress before launching the Google account picker. The result returns to
     * onActivityResult under request code 9001, where handleGoogleSignInResult restores the form
     * if sign-in failed.
     */
    private void signInWithGoogle() {
        mainLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 9001);
    }

    /**
     * verifyClicked has already shown the progress view before this pairs the code with the stored
     * verification id.
     */
    private void verifyOtp(String code) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithPhoneCredential(credential);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only 9001 belongs to Google; every other request code is handed to the Facebook
        // callbackManager.
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the credential from the Google ID token alone, with no access token. On success the
     * signed-in user goes to saveUserAndOpenHome; a failure restores the form without a message.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);

        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            saveUserAndOpenHome(user, task);
                        } else {
                            mainLayout.setVisibility(View.VISIBLE);
                            progressLayout.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Reads /users/<uid> once. A missing record is created from the auth profile through the
     * legacy Firebase client, and onUserSaved then caches it; an existing record is cached at
     * once. Either way HomeActivity receives click_action when it is set, and the notification
     * extras otherwise.
     */
    private void saveUserAndOpenHome(FirebaseUser user, Task task) {
        FirebaseDatabase.getInstance().getReference("/users/" + user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                UserAccount userAccountObj = dataSnapshot.getValue(UserAccount.class);
                if (userAccountObj == null) {
                    UserAccount newUser = new UserAccount(user.getDisplayName(), user.getEmail());
                    newUser.phone = user.getPhoneNumber();
                    Firebase userRef = new Firebase(getResources().getString(R.string.firebase_url));
                    // One multi-path update writes the three fields under users/<uid> and leaves
                    // any other children of that node in place.
                    Map<String, Object> userAccounts = new HashMap<String, Object>();
                    userAccounts.put("users/" + user.getUid() + "/username", newUser.username);
                    userAccounts.put("users/" + user.getUid() + "/email", newUser.email);
                    userAccounts.put("users/" + user.getUid() + "/phone", newUser.phone);
                    // userId is set only on the local object, so it goes into the cached JSON but
                    // not into the database map above.
                    newUser.userId = user.getUid();

                    userRef.updateChildren(userAccounts, (error, ref) -> onUserSaved(newUser, error, ref));
                } else {
                    // The snapshot key is the last path segment, which is the uid, so an existing
                    // account is cached with the same userId a new one would get.
                    userAccountObj.userId = dataSnapshot.getKey();
                    String json = gson.toJson(userAccountObj);
                    prefsEditor.putString("currentUser", json);
                    // commit writes synchronously, so the JSON is stored before HomeActivity is
                    // started.
                    prefsEditor.commit();
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    if (clickAction != null) {
                        intent.putExtra("click_action", clickAction);
                    } else {
                        if (notificationData != null) {
                            intent.putExtra("clickedNotif", notificationData);
                            intent.putExtra("fromNotification", true);
                        }
                    }
                    startActivity(intent);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_SHORT).show();
                mainLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }

            // Completion handler for the new-user write. An error restores the form with a generic
            // message; otherwise it follows the same cache-and-open steps as the existing-user
            // branch.
            private void onUserSaved(UserAccount user, FirebaseError fireError, Firebase reference) {
                if (fireError != null) {
                    Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_SHORT).show();
                    mainLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                } else {
                    String json = gson.toJson(user);
                    prefsEditor.putString("currentUser", json);
                    prefsEditor.commit();
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    if (clickAction != null) {
                        intent.putExtra("click_action", clickAction);
                    } else {
                        if (notificationData != null) {
                            intent.putExtra("clickedNotif", notificationData);
                            intent.putExtra("fromNotification", true);
                        }
                    }
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Works like the Google path but starts from the Facebook access token. A failure also shows
     * the Firebase message and logs the exception.
     */
    private void firebaseAuthWithFacebook(AccessToken token) {
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());

        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            saveUserAndOpenHome(user, task);
                        } else {
                            Toast.makeText(MainActivity.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                            Log.e("error", task.getException().toString());
                            mainLayout.setVisibility(View.VISIBLE);
                            progressLayout.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * getResult throws ApiException when the account picker failed or was dismissed. The catch
     * then shows the message and restores the form.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            firebaseAuthWithGoogle(account);
        } catch (ApiException e) {
            Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("Google login error", e.getMessage());
            mainLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }
    }

    private void setStatusBarColor(){
        DensityUtils.setSystemBarColor(this,R.color.colorPrimary);
    }

    public void forgotPasswordClicked(View view){
        Intent intent = new Intent(getApplicationContext(), PasswordResetActivity.class);
        startActivity(intent);
    }

    /**
     * matches("") is true only for empty text, so a field holding just spaces passes this check
     * and goes on to Firebase. On success the profile is loaded with loadCurrentUser rather than
     * saveUserAndOpenHome, so no user record is created here.
     */
    public void loginClicked(View view){
        if(!usernameEditText.getText().toString().matches("") && !passwordEditText.getText().toString().matches("")){
            mainLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            firebaseAuth.signInWithEmailAndPassword(usernameEditText.getText().toString(),passwordEditText.getText().toString()).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        loginPending=true;
                        loadCurrentUser();
                    } else {
                        mainLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        Toast.makeText(MainActivity.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else {
            Toast.makeText(this,"Email and password are required.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The country code must be a plus sign followed by one to four digits: "+44" and "+1234" pass,
     * while "44" and "+12345" fail. The national number is only checked for emptiness before the
     * two parts are joined. The OTP section then replaces both login sections.
     */
    public void mobileNoEntered(View view){
        String phoneNo = "";
        if (TextUtils.isEmpty(phoneNumberEditText.getText().toString())){
            Toast.makeText(this, "Please enter a valid phone number.", Toast.LENGTH_SHORT).show();
        }
        else if (!countryCodeEditText.getText().toString().matches("^(\\+\\d{1,3}|\\+\\d{1,4})$")){
            Toast.makeText(getApplicationContext(), "Enter country code in the format: \n'+<country code>'. \nMax length: 4 digit", Toast.LENGTH_LONG).show();
        }
        else {
            phoneNo = countryCodeEditText.getText().toString() + phoneNumberEditText.getText().toString();
            sendVerificationCode(phoneNo);
            emailLoginSection.setVisibility(View.GONE);
            phoneLoginSection.setVisibility(View.GONE);
            otpSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Taps on the background or the email form hide the soft keyboard. The getCurrentFocus check
     * avoids asking for a window token when no view has focus. The Facebook branch clicks the SDK
     * LoginButton so that its registered callback handles the result.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.signUpText) {
            signUpClicked(view);
        } else if (view.getId() == R.id.loginBackground || view.getId() == R.id.email_login_form) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } else if (view.getId() == R.id.forgot_password) {
            forgotPasswordClicked(view);
        }
        else if (view.getId() == R.id.googleSignInBtn) {
            signInWithGoogle();
        }
        else if (view.getId() == R.id.facebookSignInBtn) {
            facebookLoginButton.performClick();
        }
    }

    /**
     * Preferences are opened first because loadCurrentUser, reached from the signed-in branch
     * below, writes through prefsEditor. mainLayout and progressLayout are bound before that
     * branch for the same reason. Its database callback is delivered on the main thread after
     * onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences("currentUserInfo",MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Any one of the four ids marks a notification tap. String.valueOf turns each absent key
        // into the text "null", so extras with only groupId "g1" give a tagId of "null" rather
        // than null.
        if (getIntent().getExtras() != null && (getIntent().getExtras().getString("groupId") != null
                || getIntent().getExtras().getString("tagId") != null
                || getIntent().getExtras().getString("tag") != null
                || getIntent().getExtras().getString("childTagId") != null)){
            notificationData.groupId = String.valueOf(getIntent().getExtras().getString("groupId"));
            notificationData.tagId = String.valueOf(getIntent().getExtras().getString("tagId"));
            notificationData.tag = String.valueOf(getIntent().getExtras().getString("tag"));
            notificationData.childTagId = String.valueOf(getIntent().getExtras().getString("childTagId"));
            clickAction = null;
        }
        else {
            // A click_action launch clears notificationData, and a plain launch clears both, so
            // the home intent carries at most one of them.
            if (getIntent().getExtras() != null && getIntent().getExtras().getString("click_action") != null){
                clickAction = String.valueOf(getIntent().getExtras().getString("click_action"));
                Log.d("fcm payload", "click_action: " + clickAction);
                notificationData = null;
            } else {
                clickAction = null;
                notificationData = null;
            }
        }

        setupGoogleSignIn();
        setupFacebookLogin();

        mainLayout = findViewById(R.id.main_layout);
        progressLayout = findViewById(R.id.lyt_progress);
        phoneLoginSection = findViewById(R.id.section_phone_login);
        emailLoginSection = findViewById(R.id.section_email_login);
        otpSection = findViewById(R.id.section_verify_otp);

        firebaseAuth = FirebaseAuth.getInstance();
        // A session kept from an earlier run skips the form and goes straight to loading the
        // profile.
        if (firebaseAuth.getCurrentUser() != null) {
            mainLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            loginPending = true;
            Log.i("mainact391", "(mAuth.getCurrentUser() = " + firebaseAuth.getCurrentUser().getEmail());
            loadCurrentUser();
        }
        // The phone section is the default. These lines also run when the signed-in branch above
        // has hidden the whole form.
        emailLoginSection.setVisibility(View.GONE);
        phoneLoginSection.setVisibility(View.VISIBLE);
        otpSection.setVisibility(View.GONE);

        phoneNumberEditText = findViewById(R.id.phoneNumber);
        countryCodeEditText = findViewById(R.id.countryCode);
        verificationCodeEditText = findViewById(R.id.verificationCode);

        signUpText = findViewById(R.id.signUpText);
        googleSignInButton = findViewById(R.id.googleSignInBtn);
        facebookSignInButton = findViewById(R.id.facebookSignInBtn);
        forgotPasswordText = findViewById(R.id.forgot_password);
        loginBackground = findViewById(R.id.loginBackground);
        emailLoginForm = findViewById(R.id.email_login_form);
        usernameEditText = findViewById(R.id.usernameEditText);
        passwordEditText = findViewById(R.id.passwordEditText);

        setStatusBarColor();

        signUpText.setOnClickListener(this);
        googleSignInButton.setOnClickListener(this);
        facebookSignInButton.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);
        loginBackground.setOnClickListener(this);
        emailLoginForm.setOnClickListener(this);
        passwordEditText.setOnKeyListener(this);
    }

    /**
     * Reacts only to ACTION_DOWN, so one Enter press, which also sends ACTION_UP, starts only one
     * login. Returning false leaves the key event to normal handling.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                loginClicked(view);
            }
        }
        return false;
    }

    /**
     * Rebuilds the number without the checks in mobileNoEntered and starts a fresh verification.
     * The new onCodeSent replaces verificationId, so verifyOtp then uses the newest id.
     */
    public void resendCode(View view){
        String phoneNo = countryCodeEditText.getText().toString() + phoneNumberEditText.getText().toString();
        sendVerificationCode(phoneNo);
    }

    /**
     * showEmailLogin and showPhoneLogin each leave exactly one of the three sections visible.
     */
    public void showEmailLogin(View view){
        emailLoginSection.setVisibility(View.VISIBLE);
        phoneLoginSection.setVisibility(View.GONE);
        otpSection.setVisibility(View.GONE);
    }

    public void showPhoneLogin(View view){
        emailLoginSection.setVisibility(View.GONE);
        phoneLoginSection.setVisibility(View.VISIBLE);
        otpSection.setVisibility(View.GONE);
    }

    public void signUpClicked(View view){
        Intent intent = new Intent(getApplicationContext(), SignUpActivity.class);
        startActivity(intent);
    }

    /**
     * Requires a signed-in user. The listener stays attached until this runs again or the activity
     * is destroyed, so loginPending ensures only the first delivery caches the user and opens home.
     * Later changes to the node just keep the flag false.
     */
    public void loadCurrentUser(){
        currentUserData = null;
        userUid  =  firebaseAuth.getCurrentUser().getUid();
        // Detaches the listener left by any earlier call, so repeated calls do not stack listeners
        // on the node.
        if (currentUserQuery != null) {
            currentUserQuery.removeEventListener(currentUserListener);
        }
        currentUserQuery = FirebaseDatabase.getInstance().getReference().child("users").child(userUid);
        currentUserListener = currentUserQuery
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (loginPending){
                            currentUserData = dataSnapshot.getValue(UserAccount.class);
                            // A missing node leaves currentUserData null; Gson then stores the
                            // text "null", which MyFirebaseMessagingService reads back as no user.
                            if (currentUserData != null) {
                                currentUserData.userId = userUid;
                            }
                            // prefs save
                            String json = gson.toJson(currentUserData);
                            prefsEditor.putString("currentUser", json);
                            prefsEditor.commit();
                            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                            if (clickAction != null){
                                intent.putExtra("click_action", clickAction);
                            } else {
                                if (notificationData != null) {
                                    intent.putExtra("clickedNotif", notificationData);
                                    intent.putExtra("fromNotification", true);
                                }
                            }
                            startActivity(intent);
                        }
                        loginPending=false;
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read restores the form but leaves loginPending unchanged.
                        mainLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The code is trimmed, so "  123456 " is sent as "123456". Blank input only shows a toast.
     */
    public void verifyClicked(View view){
        if (verificationCodeEditText.getText().toString().trim().equals("")){
            Toast.makeText(this, "Please enter valid code", Toast.LENGTH_SHORT).show();
        }
        else {
            mainLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            verifyOtp(verificationCodeEditText.getText().toString().trim());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the listener from loadCurrentUser would keep receiving updates for a
        // destroyed activity.
        if (currentUserQuery != null) {
            currentUserQuery.removeEventListener(currentUserListener);
        }
    }

    /**
     * Does not call super, so the Back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

}
