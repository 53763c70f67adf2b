// Stand-in for the Firebase Realtime Database library (not served here): thrown for an invalid
// path or key, or a value that cannot be converted to the requested type.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
