// Stand-in for the legacy Firebase client's error type; the in-process tree never fails, so none is made.
package com.firebase.client;

public class FirebaseError {
    private final String message;

    private FirebaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
