// Stand-in for the Firebase Realtime Database library (not served here): the error type handed
// to ValueEventListener.onCancelled. The local stand-in never cancels a listener.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
