// Stand-in for Firebase's com.google.firebase.database.DatabaseReference. The app leaves Firebase off;
// plain stand-in: a path; push() makes a time-ordered key; a write completes at once without error
// and the value goes nowhere.
package com.google.firebase.database;

import java.util.concurrent.atomic.AtomicLong;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError aDatabaseError, DatabaseReference aDatabaseReference);
    }

    private static final AtomicLong sPushCount = new AtomicLong();

    private final String mPath;

    DatabaseReference(String aPath) {
        mPath = aPath;
    }

    public DatabaseReference child(String aPathString) {
        return new DatabaseReference(mPath + "/" + aPathString);
    }

    public DatabaseReference push() {
        // Keys here are 19 digits, unlike the library's 20-character push IDs.
        return child(String.format("%013d%06d", System.currentTimeMillis(), sPushCount.incrementAndGet() % 1000000));
    }

    public String getKey() {
        return mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    public void setValue(Object aValue, CompletionListener aListener) {
        if (aListener != null) {
            aListener.onComplete(null, this);
        }
    }
}
