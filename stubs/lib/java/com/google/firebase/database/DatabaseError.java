// Stand-in for Firebase's com.google.firebase.database.DatabaseError. The app leaves Firebase off;
// plain stand-in (the DatabaseReference stand-in reports no errors).
package com.google.firebase.database;

public final class DatabaseError {
    private final int mCode;
    private final String mMessage;
    private final String mDetails;

    DatabaseError(int aCode, String aMessage, String aDetails) {
        mCode = aCode;
        mMessage = aMessage;
        mDetails = aDetails;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getDetails() {
        return mDetails;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + mMessage;
    }
}
