// Stand-in for Firebase Realtime Database's DatabaseError. The in-process database never cancels a
// listener, so none is made.
package com.google.firebase.database;

public final class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
