/*
 * Replacement of the Firebase Realtime Database, written from its caller (RateActivity): a
 * reference to one path of the in-memory tree of FirebaseDatabase.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads the node at one path.
 */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> keys = new ArrayList<>();

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
    }

    public void setValue(Object value) {
        database.write(keys, value);
    }

    /**
     * Reads the node now and hands it, with its children, to the listener on the main thread.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        String key = keys.isEmpty() ? null : keys.get(keys.size() - 1);
        DataSnapshot snapshot = new DataSnapshot(key, database.read(keys));
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }
}
