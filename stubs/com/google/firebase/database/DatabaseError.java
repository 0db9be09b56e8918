// Stand-in for Firebase Realtime Database's DatabaseError: why a read was cancelled. The in-process stand-in has
// no access rules, so it only cancels a read it cannot serve.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
