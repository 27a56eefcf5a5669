// Stand-in for Firebase Authentication's FirebaseUser (com.google.firebase.auth): one account of the in-process sign-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/** An account as FirebaseAuth saves it; the password is kept only for e-mail accounts. */
public class FirebaseUser {

    String uid;
    String email;
    String password;
    String displayName;
    String phoneNumber;
    transient FirebaseAuth auth;

    FirebaseUser() {
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Null until a phone number is verified for the account. */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** Gives the account the verified phone number, unless another account has it. */
    public Task<AuthResult> linkWithCredential(PhoneAuthCredential credential) {
        // Takes only a PhoneAuthCredential; Firebase accepts any AuthCredential here and in
        // reauthenticate.
        return auth.link(this, credential);
    }

    /** Succeeds when the credential verifies this account's phone number. */
    public Task<Void> reauthenticate(PhoneAuthCredential credential) {
        return auth.reauthenticate(this, credential);
    }

    /** Removes the account, signing it out if it is signed in. */
    public Task<Void> delete() {
        return auth.delete(this);
    }
}
