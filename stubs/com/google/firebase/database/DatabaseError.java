/*
 * Replacement of the Firebase Realtime Database, written from its caller (RateActivity): the error
 * of a cancelled read. The in-memory database never cancels one.
 */
package com.google.firebase.database;

/**
 * Reason a read was cancelled.
 */
public class DatabaseError {

    private DatabaseError() {
    }
}
