/*
 * Replacement of the Firebase Realtime Database, written from its caller (RateActivity): a small
 * working tree of values held in memory for the whole process. Values are set by path and read
 * back as a node with its children.
 */
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The process-wide database. A node is either a map of its children by key or a leaf value.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private final Map<String, Object> root = new TreeMap<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    /**
     * @param path keys split by "/", for example "users/1/review"
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /**
     * Stores the value at the path, in place of whatever was there, and creates missing parents.
     */
    @SuppressWarnings("unchecked")
    synchronized void write(List<String> keys, Object value) {
        if (keys.isEmpty()) {
            return;
        }
        Map<String, Object> node = root;
        for (String key : keys.subList(0, keys.size() - 1)) {
            Object child = node.get(key);
            if (!(child instanceof Map)) {
                child = new TreeMap<String, Object>();
                node.put(key, child);
            }
            node = (Map<String, Object>) child;
        }
        node.put(keys.get(keys.size() - 1), copy(value));
    }

    /**
     * @return a copy of the node at the path, or null when there is none
     */
    synchronized Object read(List<String> keys) {
        Object node = root;
        for (String key : keys) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copy = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            copy.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        }
        return copy;
    }
}
