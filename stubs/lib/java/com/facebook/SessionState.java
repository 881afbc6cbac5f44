// Stand-in for the Facebook Android SDK 3 enum com.facebook.SessionState (a sign-in service).
// Plain stand-in: the states the Session stand-in passes through.
package com.facebook;

public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENING,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    /**
     * The library also counts OPENED_TOKEN_UPDATED as opened.
     */
    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED || this == CLOSED;
    }
}
