/*
 * Crash reporting stand-in: the crash service is not rebuilt. Written from its caller
 * (MainActivity), it only keeps whether crash collection is enabled.
 */
package com.google.firebase.crash;

/**
 * Keeps the crash collection flag; nothing is ever collected.
 */
public class FirebaseCrash {

    private static boolean crashCollectionEnabled = true;

    private FirebaseCrash() {
    }

    public static void setCrashCollectionEnabled(boolean enabled) {
        crashCollectionEnabled = enabled;
    }
}
