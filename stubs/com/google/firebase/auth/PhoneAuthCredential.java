// Stand-in for Firebase Authentication's PhoneAuthCredential (com.google.firebase.auth): a verification id and its SMS code.
package com.google.firebase.auth;

/** Pairs a phone verification id with the code typed or retrieved for it. */
public class PhoneAuthCredential extends AuthCredential {

    final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        super(PhoneAuthProvider.PROVIDER_ID, null);
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        // Always set here; Firebase gives null after instant verification.
        return smsCode;
    }
}
