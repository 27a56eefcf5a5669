// Stand-in for Firebase Authentication's PhoneAuthProvider (com.google.firebase.auth): phone codes made in-process.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

/**
 * Verifies a phone number in place of the SMS service: it makes a 6-digit code and a verification
 * id, then reports the code as sent and as retrieved automatically.
 */
public class PhoneAuthProvider {

    static final String PROVIDER_ID = "phone";
    private static final SecureRandom random = new SecureRandom();

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /** Calls back onCodeSent, then onVerificationCompleted, on the main looper. */
    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        Handler handler = new Handler(Looper.getMainLooper());
        if (options.phoneNumber == null || !options.phoneNumber.matches("\\+[0-9]+")) {
            handler.post(() -> callbacks.onVerificationFailed(
                    new FirebaseException("The phone number is not valid: " + options.phoneNumber)));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        options.auth.startVerification(verificationId, options.phoneNumber, code);
        // No SMS is sent, and both callbacks always run back to back, whereas Firebase texts the
        // code and calls onVerificationCompleted only after auto-retrieval or instant
        // verification.
        handler.post(() -> {
            callbacks.onCodeSent(verificationId, new ForceResendingToken());
            callbacks.onVerificationCompleted(new PhoneAuthCredential(verificationId, code));
        });
    }

    /** Receives the outcome of verifyPhoneNumber. */
    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    /** Handed to onCodeSent; a new verifyPhoneNumber call sends a fresh code anyway. */
    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }
}
