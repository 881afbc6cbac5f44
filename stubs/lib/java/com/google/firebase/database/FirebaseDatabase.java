// Stand-in for Firebase's com.google.firebase.database.FirebaseDatabase. The app leaves Firebase off;
// plain stand-in: references to paths, no server.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

public class FirebaseDatabase {
    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance(FirebaseApp aApp) {
        // A new object per call; the library keeps one per app.
        return new FirebaseDatabase();
    }

    public DatabaseReference getReference(String aPath) {
        return new DatabaseReference(aPath);
    }

    /** No write is ever outstanding here. */
    public void purgeOutstandingWrites() {
    }
}
