// Stand-in for the Firebase Realtime Database error type; the in-process tree never fails, so none is made.
package com.google.firebase.database;

public class DatabaseError {

    /**
     * There is no getMessage or toException, unlike Firebase.
     */
    private DatabaseError() {
    }
}
