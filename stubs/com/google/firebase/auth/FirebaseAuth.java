// Stand-in for Firebase Authentication (com.google.firebase.auth.FirebaseAuth): in-process accounts saved in the app's files dir.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.util.Log;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Signs users in with e-mail and password, a phone code, or a Google or Facebook token. The
 * accounts and the signed-in uid are kept per Application in {@code <filesDir>/auth.json}.
 * Results come as completed Tasks, whose listeners run on the main looper.
 */
public class FirebaseAuth {

    /**
     * Every task is already complete when returned, and every failure is a plain
     * FirebaseException, whereas Firebase answers from its server and fails with subclasses such
     * as FirebaseAuthInvalidCredentialsException.
     */
    private static final String LINKED_ELSEWHERE = "This credential is already associated with a different user account.";
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static FirebaseAuth instance;

    private final Application app;
    private final File file;
    private Accounts accounts;
    /** Phone verifications started in this process: verification id -> {phone number, code}. */
    private final Map<String, String[]> verifications = new HashMap<>();

    /** What auth.json holds. */
    private static class Accounts {
        String currentUid;
        List<FirebaseUser> users = new ArrayList<>();
    }

    private FirebaseAuth(Application app) {
        this.app = app;
        file = new File(app.getFilesDir(), "auth.json");
        accounts = new Accounts();
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                accounts = new Gson().fromJson(reader, Accounts.class);
            } catch (IOException e) {
                Log.e("FirebaseAuth", "cannot read " + file, e);
            }
        }
        for (FirebaseUser user : accounts.users) {
            user.auth = this;
        }
    }

    /** The instance of the running Application. */
    public static synchronized FirebaseAuth getInstance() {
        Application app = ActivityThread.currentApplication();
        // A different Application gets a fresh instance read from its own files dir; Firebase
        // instead ties the instance to the default FirebaseApp.
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    /** The signed-in account, or null when signed out. */
    public FirebaseUser getCurrentUser() {
        return findUser(accounts.currentUid);
    }

    /** Creates an e-mail account and signs it in. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Only a taken address and a short password are rejected; Firebase also rejects a
        // malformed e-mail address.
        if (findByEmail(email) != null) {
            return failed("The email address is already in use by another account.");
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            return failed("The password must be at least " + MIN_PASSWORD_LENGTH + " characters long.");
        }
        FirebaseUser user = newUser();
        user.email = email;
        user.password = password;
        return signIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = findByEmail(email);
        if (user == null) {
            return failed("There is no account with this email address.");
        }
        if (!password.equals(user.password)) {
            return failed("The password is wrong.");
        }
        return signIn(user);
    }

    /** No e-mail is sent; it only fails for an address that has no account. */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (findByEmail(email) == null) {
            return Tasks.forException(new FirebaseException("There is no account with this email address."));
        }
        return Tasks.forResult(null);
    }

    public void signOut() {
        accounts.currentUid = null;
        save();
    }

    /**
     * Signs in the account of a verified phone number, or of the Google or Facebook identity the
     * token was issued for; an account that does not exist yet is created.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // The code is checked against the verifications kept in this process, so a verification id
        // from an earlier process always fails here; Firebase checks it on its server.
        if (credential instanceof PhoneAuthCredential) {
            String phone = verifiedPhone((PhoneAuthCredential) credential);
            if (phone == null) {
                return failed("The verification code is wrong.");
            }
            FirebaseUser user = findByPhone(phone);
            if (user == null) {
                user = newUser();
                user.phoneNumber = phone;
            }
            return signIn(user);
        }
        String email;
        String name;
        if (GoogleAuthProvider.PROVIDER_ID.equals(credential.provider)) {
            GoogleSignInAccount account = GoogleSignIn.findIssuedAccount(credential.token);
            if (account == null) {
                return failed("The Google sign-in token is unknown.");
            }
            email = account.getEmail();
            name = account.getDisplayName();
        } else {
            AccessToken token = AccessToken.findIssuedToken(credential.token);
            if (token == null) {
                return failed("The Facebook access token is unknown.");
            }
            email = token.getEmail();
            name = token.getName();
        }
        FirebaseUser user = findByEmail(email);
        if (user == null) {
            user = newUser();
            user.email = email;
            user.displayName = name;
        }
        return signIn(user);
    }

    void startVerification(String verificationId, String phoneNumber, String code) {
        verifications.put(verificationId, new String[] {phoneNumber, code});
    }

    Task<AuthResult> link(FirebaseUser user, PhoneAuthCredential credential) {
        String phone = verifiedPhone(credential);
        if (phone == null) {
            return failed("The verification code is wrong.");
        }
        FirebaseUser owner = findByPhone(phone);
        if (owner != null && !owner.uid.equals(user.uid)) {
            return failed(LINKED_ELSEWHERE);
        }
        user.phoneNumber = phone;
        save();
        return Tasks.forResult(new AuthResult(user));
    }

    Task<Void> reauthenticate(FirebaseUser user, PhoneAuthCredential credential) {
        String phone = verifiedPhone(credential);
        if (phone == null || !phone.equals(user.phoneNumber)) {
            return Tasks.forException(new FirebaseException("The credential does not verify this account."));
        }
        return Tasks.forResult(null);
    }

    Task<Void> delete(FirebaseUser user) {
        // Never asks for a recent sign-in, unlike Firebase, which can fail with
        // FirebaseAuthRecentLoginRequiredException.
        accounts.users.remove(findUser(user.uid));
        if (user.uid.equals(accounts.currentUid)) {
            accounts.currentUid = null;
        }
        save();
        return Tasks.forResult(null);
    }

    /** The phone number the credential's code verifies, or null for a wrong code or id. */
    private String verifiedPhone(PhoneAuthCredential credential) {
        String[] verification = verifications.get(credential.verificationId);
        if (verification == null || !verification[1].equals(credential.getSmsCode())) {
            return null;
        }
        return verification[0];
    }

    private FirebaseUser newUser() {
        FirebaseUser user = new FirebaseUser();
        user.uid = UUID.randomUUID().toString().replace("-", "");
        user.auth = this;
        accounts.users.add(user);
        return user;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        accounts.currentUid = user.uid;
        save();
        return Tasks.forResult(new AuthResult(user));
    }

    private static Task<AuthResult> failed(String message) {
        return Tasks.forException(new FirebaseException(message));
    }

    private FirebaseUser findUser(String uid) {
        for (FirebaseUser user : accounts.users) {
            if (user.uid.equals(uid)) {
                return user;
            }
        }
        return null;
    }

    private FirebaseUser findByEmail(String email) {
        for (FirebaseUser user : accounts.users) {
            if (email != null && email.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    private FirebaseUser findByPhone(String phone) {
        for (FirebaseUser user : accounts.users) {
            if (phone.equals(user.phoneNumber)) {
                return user;
            }
        }
        return null;
    }

    private void save() {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Gson().toJson(accounts, writer);
        } catch (IOException e) {
            Log.e("FirebaseAuth", "cannot write " + file, e);
        }
    }
}
