// Stand-in for the Firebase Realtime Database library (not served here): the listener that
// receives a location's value when it is added and after every change to it.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
