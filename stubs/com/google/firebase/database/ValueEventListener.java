// Stand-in for Firebase Realtime Database's ValueEventListener: receives the value at a reference, or the error.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
