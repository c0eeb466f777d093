/*
 * Replacement of the Firebase Realtime Database, written from its caller (RateActivity): listener
 * of a read.
 */
package com.google.firebase.database;

/**
 * Gets the node that was read, on the main thread.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
