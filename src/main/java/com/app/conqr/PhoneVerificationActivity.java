/*
 * Verifies a phone number by SMS code in one of two flows, chosen by the "deleteAccount" intent
 * extra. In normal mode the user types a country code and number and a code is sent. The resulting
 * credential is then linked to the signed-in Firebase user, and the number is saved both to the
 * database and to the cached user in shared preferences. In delete mode the code goes to the
 * account's existing number and the user is signed in. If they created a group with more than one
 * member, a dialog blocks deletion. Otherwise they leave each group in groupList and, once every
 * removal callback has returned, the account is reauthenticated, deleted, cleared from preferences
 * and flagged inactive.
 */
package com.app.conqr;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.model.ChatPost;
import app.model.StudyGroup;
import app.model.UserAccount;

public class PhoneVerificationActivity extends AppCompatActivity {

    EditText phoneNumberInput;
    EditText countryCodeInput;
    EditText verificationCodeInput;
    Button reenterNumberButton;
    View divider;

    private FirebaseAuth auth;
    LinearLayout progressLayout;
    RelativeLayout otpSection;
    RelativeLayout phoneLoginSection;
    /**
     * Filled in by onCodeSent and read by verifyOtpCode, so a typed code can only be checked after
     * a send has reported back.
     */
    String verificationId;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Null when the intent carries no "deleteAccount" extra; every check tests for null first
     * because unboxing a null Boolean throws.
     */
    Boolean deleteAccount;
    UserAccount currentUser;
    /**
     * Set to false before every signInAndCheckGroups call, since that method unboxes it and a null
     * would throw.
     */
    Boolean userOwnsGroups;
    Gson gson= new Gson();
    /**
     * One callback object serves every sendVerificationCode call, including resends, so each new
     * onCodeSent replaces verificationId.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                @Override
                public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                    super.onCodeSent(verificationId, forceResendingToken);
                    PhoneVerificationActivity.this.verificationId = verificationId;
                }

                @Override
                public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                    String code = phoneAuthCredential.getSmsCode();

                    // An auto-retrieved SMS code only fills the field; the user still has to press
                    // verify, which then goes through verifyOtpCode like a typed code.
                    if (code != null) {
                        verificationCodeInput.setText(code);
                    } else if (deleteAccount != null && deleteAccount) {
                        // Instant verification gives no code to type, so its credential is used as is.
                        userOwnsGroups = false;
                        signInAndCheckGroups(phoneAuthCredential);
                    } else {
                        linkPhoneCredential(phoneAuthCredential);
                    }
                }

                @Override
                public void onVerificationFailed(FirebaseException e) {
                    Toast.makeText(PhoneVerificationActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            };
    /**
     * Comes from the "groupList" extra, or is an empty list when none was passed. It is used for
     * the ownership check and the per-group removals, and it is handed on when deletion is
     * refused.
     */
    List<StudyGroup> groupList = new ArrayList<>();
    /**
     * removedGroups and groupTotal together count pending removeFromGroup callbacks; deletion
     * starts when the first reaches the second.
     */
    long removedGroups;
    long groupTotal;

    private void signInAndCheckGroups(PhoneAuthCredential credential) {
        showProgress(true);
        auth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // A group blocks deletion only if the current user created it and it
                            // has more than one member. For example, a group they created with
                            // memberCount 1 does not count, and it is left like any other
                            // membership.
                            for (int i = 0; i < groupList.size(); i++) {
                                if (groupList.get(i).createdById.equals(currentUser.userId)
                                        && groupList.get(i).memberCount > 1) {
                                    userOwnsGroups = true;
                                    break;
                                }
                            }
                            //if they own any groups with more than 1 member, they can't delete
                            if (userOwnsGroups) {
                                showProgress(false);
                                showDeleteFailureDialog();
                            } else {
                                // Reset before the removals start, so a repeated attempt counts
                                // from zero again. With three groups, deletion begins on the third
                                // completed callback.
                                removedGroups = 0;
                                groupTotal = groupList.size();
                                if (groupTotal > 0) {
                                    //go through groupList and remove user as member from each group
                                    for (int i = 0; i < groupList.size(); i++) {
                                        // Every removal is started at once; the callbacks may
                                        // finish in any order, and whichever one brings
                                        // removedGroups up to groupTotal triggers deleteAccount.
                                        removeFromGroup(groupList.get(i).groupID, credential);
                                    }
                                } else {
                                    //otherwise, skip group removal and delete the account
                                    deleteAccount(credential);
                                }
                            }
                        } else {
                            // A failed sign-in puts the phone-entry section back on screen and
                            // shows the exception message.
                            showProgress(false);
                            Toast.makeText(PhoneVerificationActivity.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                            Log.e("error", task.getException().toString());
                        }
                    }
                });
    }

    private void postLeftGroupMessage(String groupID) {
        // get user posting the message
        String userName = currentUser.username;
        String userId = currentUser.userId;

        // create new message
        String content = currentUser.username + " left the group";
        ChatPost newChatPost = new ChatPost(userName, Calendar.getInstance().getTimeInMillis(), content, groupID, userId);
        // Subtracting the post time from a fixed reference means a later post gets a smaller
        // index, so sorting ascending by it puts newer posts first.
        newChatPost.timeOrderIndex = Long.parseLong(getResources().getString(R.string.time_ref)) - newChatPost.postedAtTime;
        // The same random id is the key under both the group's chats and the user's chats, so the
        // two copies stay matched.
        newChatPost.chatId = UUID.randomUUID().toString();
        newChatPost.isNotification = true;

        Firebase mainNode = new Firebase(getString(R.string.firebase_url));

        // turn chat post object into map of its fields
        Map<String, Object> newChatPostMap = new ObjectMapper().convertValue(newChatPost, Map.class);

        // create map of message to be added to study group and user's post list
        Map<String, Object> addChatPost = new HashMap<>();
        // Both paths go into one updateChildren call, so the group copy and the user copy are
        // written in a single request.
        addChatPost.put("chats/" + groupID + "/" + newChatPost.chatId, newChatPostMap);
        addChatPost.put("users/" + newChatPost.postedById + "/chats/" + groupID + "/" + newChatPost.chatId, newChatPostMap);

        // update database
        mainNode.updateChildren(addChatPost, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    Log.e("error", firebaseError.getMessage());
                }
            }
        });
    }

    private void verifyOtpCode(String code) {
        // Depends on verificationId having been set by onCodeSent for the most recent send.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);

        if (deleteAccount != null && deleteAccount) {
            userOwnsGroups = false;
            signInAndCheckGroups(credential);
        } else {
            linkPhoneCredential(credential);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Phone Verification");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        app.util.DensityUtils.setSystemBarColor(this, R.color.colorPrimary);
    }

    private void linkPhoneCredential(PhoneAuthCredential phoneAuthCredential) {
        showProgress(true);
        auth.getCurrentUser().linkWithCredential(phoneAuthCredential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // The two inputs are read again when the link completes, so "+1" and "5551234"
                    // are saved as "+15551234".
                    String phone = countryCodeInput.getText().toString() + phoneNumberInput.getText().toString();
                    Firebase root = new Firebase(getResources().getString(R.string.firebase_url));
                    Map<String, Object> updatedValues = new HashMap<>();
                    updatedValues.put("users/" + currentUser.userId + "/phone", phone);
                    root.updateChildren(updatedValues, new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            if (firebaseError != null) {
                                showProgress(false);
                                Toast.makeText(getApplicationContext(), "error occurred", Toast.LENGTH_SHORT).show();
                            } else {
                                currentUser.phone = phone;
                                String json = gson.toJson(currentUser);
                                // commit writes synchronously, so the cached user already holds
                                // the new phone when HomeActivity is started.
                                prefsEditor.putString("currentUser", json);
                                prefsEditor.commit();
                                showProgress(false);
                                Toast.makeText(PhoneVerificationActivity.this, "Successfully linked phone number", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                                startActivity(i);
                            }
                        }
                    });
                }
                else {
                    showProgress(false);
                    Log.e("linkError", "linkWithCredential:failure: " + task.getException().getMessage(),
                            task.getException());
                    // The "number already linked" case is recognised only by this exact message
                    // text. Any other failure shows its message.
                    if (task.getException().getMessage().equals("This credential is already associated with a different user account.")) {
                        showPhoneExistsDialog(phoneAuthCredential);
                    } else {
                        Toast.makeText(PhoneVerificationActivity.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    private void sendVerificationCode(final String number) {
        // Each call sends a fresh code with a 60-second auto-retrieval timeout, and reports
        // progress through verificationCallbacks.
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions
                .newBuilder(auth)
                .setPhoneNumber(number)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(this)
                .setCallbacks(verificationCallbacks)
                .build());
    }

    private void showDeleteFailureDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_acc_failure);
        // The dialog cannot be cancelled, so OK is the only way out. OK opens ViewProfileActivity
        // with groupList, which lets that screen work with the user's groups.
        dialog.setCancelable(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        Button btnOk = dialog.findViewById(R.id.bt_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Intent i = new Intent(getApplicationContext(), ViewProfileActivity.class);
                i.putExtra("groupList", (Serializable) groupList);
                startActivity(i);
            }
        });

        dialog.show();
        // The copied window attributes, with wrap-content width and height, are applied only after
        // show().
        dialog.getWindow().setAttributes(lp);
    }

    private void showPhoneExistsDialog(final PhoneAuthCredential phoneAuthCredential) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_phone_exists);
        dialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        Button btnOk = dialog.findViewById(R.id.bt_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    public void showProgress(Boolean isShowing) {
        // Hiding progress always returns to the phone-entry section with the OTP section hidden,
        // even in delete mode, so after any failure the user sees number entry.
        if (isShowing) {
            otpSection.setVisibility(View.GONE);
            phoneLoginSection.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            otpSection.setVisibility(View.GONE);
            phoneLoginSection.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }
    }

    public void mobileNoEntered(View view) {
        if (TextUtils.isEmpty(phoneNumberInput.getText().toString())) {
            Toast.makeText(this, "Please enter a valid phone number.", Toast.LENGTH_SHORT).show();
            return;
        }
        else if (!countryCodeInput.getText().toString().matches("^(\\+\\d{1,3}|\\+\\d{1,4})$")) {
            Toast.makeText(getApplicationContext(), "Enter country code in the format: \n'+<country code>'. \nMax length: 4 digit", Toast.LENGTH_LONG).show();
            return;
        }

        // Country code and number are joined with nothing between them, for example "+44" and
        // "7000000000" become "+447000000000".
        String number = countryCodeInput.getText().toString() + phoneNumberInput.getText().toString();

        // Switching to the OTP section right after the send does not wait for the send to succeed;
        // a failure only shows a toast from onVerificationFailed.
        sendVerificationCode(number);

        phoneLoginSection.setVisibility(View.GONE);
        otpSection.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back always opens HomeActivity; the superclass is not called, so the default back
        // behaviour does not run.
        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verification);
        prefs = getSharedPreferences("currentUserInfo", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        String json = prefs.getString("currentUser", null);
        currentUser = gson.fromJson(json, UserAccount.class);

        // The cast assumes the extra is an ArrayList of StudyGroup; a missing extra yields null,
        // which is replaced below.
        groupList = (ArrayList<StudyGroup>) getIntent().getSerializableExtra("groupList");
        if (groupList == null) {
            //no group list was passed in
            groupList = new ArrayList();
        }

        progressLayout = findViewById(R.id.lyt_progress);
        phoneLoginSection = findViewById(R.id.section_phone_login);
        otpSection = findViewById(R.id.section_verify_otp);
        reenterNumberButton = findViewById(R.id.btn_reenter_mobile);
        divider = findViewById(R.id.divider);
        auth = FirebaseAuth.getInstance();

        phoneLoginSection.setVisibility(View.VISIBLE);
        otpSection.setVisibility(View.GONE);

        phoneNumberInput = findViewById(R.id.phoneNumber);
        countryCodeInput = findViewById(R.id.countryCode);
        verificationCodeInput = findViewById(R.id.verificationCode);

        deleteAccount = (Boolean) getIntent().getSerializableExtra("deleteAccount");

        //if user is deleting their account, skip entering phone number and automatically send OTP code
        if (deleteAccount != null && deleteAccount) {
            // Delete mode reuses the number already on the Firebase user. The re-enter button and
            // divider are hidden because the number cannot be changed in this flow.
            sendVerificationCode(auth.getCurrentUser().getPhoneNumber());

            phoneLoginSection.setVisibility(View.GONE);
            otpSection.setVisibility(View.VISIBLE);
            reenterNumberButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            reenterNumberButton.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }

        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(i);
                break;
            default:
                // Any item other than home only shows its title in a toast before being passed to
                // the superclass.
                Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT)
                        .show();
        }

        return super.onOptionsItemSelected(item);
    }

    public void resendCode(View view) {
        // Resending follows the same choice as the first send: the account's number in delete
        // mode, otherwise whatever the two inputs hold now.
        if (deleteAccount != null && deleteAccount) {
            sendVerificationCode(auth.getCurrentUser().getPhoneNumber());
        } else {
            String number = countryCodeInput.getText().toString() + phoneNumberInput.getText().toString();
            sendVerificationCode(number);
        }
    }

    public void markUserInactive() {
        Firebase base = new Firebase(getResources().getString(R.string.firebase_url));

        Map<String, Object> inactiveFlag = new HashMap<>();
        inactiveFlag.put("users/" + currentUser.userId + "/inactive", true);

        // The completion listener ignores the outcome, so a failed write leaves no trace here.
        base.updateChildren(inactiveFlag, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
            }
        });
    }

    public void showPhoneLogin(View view) {
        phoneLoginSection.setVisibility(View.VISIBLE);
        otpSection.setVisibility(View.GONE);
    }

    public void deleteAccount(final PhoneAuthCredential phoneAuthCredential) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // The account is reauthenticated with the same phone credential before delete, and the
        // delete runs only if that step succeeds.
        firebaseUser.reauthenticate(phoneAuthCredential)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful()) {
                            showProgress(false);
                            Toast.makeText(PhoneVerificationActivity.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        firebaseUser.delete()
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            Log.d("deleteAcc", "User account deleted.");
                                            Toast.makeText(getApplicationContext(), "Account deleted successfully", Toast.LENGTH_SHORT).show();

                                            // Signed out the user
                                            String json = gson.toJson(null);
                                            prefsEditor.putString("currentUser", json);
                                            prefsEditor.commit();

                                            // Runs after the auth account is gone but while
                                            // currentUser is still held in memory, so the inactive
                                            // flag is written under the deleted user's id.
                                            markUserInactive();

                                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                            startActivity(i);
                                        } else {
                                            showProgress(false);
                                            Toast.makeText(PhoneVerificationActivity.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                    }
                });
    }

    public void verifyClicked(View view) {
        // The code is trimmed first, so a whitespace-only entry is rejected here and surrounding
        // spaces never reach the credential.
        if (verificationCodeInput.getText().toString().trim().equals("")) {
            Toast.makeText(this, "Please enter valid code", Toast.LENGTH_SHORT).show();
            return;
        }

        verifyOtpCode(verificationCodeInput.getText().toString().trim());
    }

    public void removeFromGroup(String groupID, PhoneAuthCredential phoneAuthCredential) {
        Firebase base = new Firebase(getResources().getString(R.string.firebase_url));

        Map<String, Object> groupHashMap = new HashMap<>();
        // Null values remove both the group's member entry and the user's group entry in one
        // update.
        groupHashMap.put("studyGroups/" + groupID + "/members/" + currentUser.userId, null);
        groupHashMap.put("users/" + currentUser.userId + "/studyGroups/" + groupID, null);

        final String topic = "Group-" + groupID;

        base.updateChildren(groupHashMap, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                // The count goes up before the error check, so a failed removal still counts
                // toward starting the deletion.
                removedGroups++;

                //once every group removal has completed, start account deletion
                if (removedGroups == groupTotal) {
                    deleteAccount(phoneAuthCredential);
                }

                // On error the phone-entry section returns. On success the device unsubscribes
                // from the "Group-" topic for that group, and a "left the group" notification post
                // is written.
                if(firebaseError!=null) {
                    showProgress(false);
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                    Toast.makeText(getApplicationContext(), "Removed " + currentUser.username, Toast.LENGTH_SHORT).show();

                    postLeftGroupMessage(groupID);
                }
            }
        });
    }
}
