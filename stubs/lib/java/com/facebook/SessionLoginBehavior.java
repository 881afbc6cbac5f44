// Stand-in for the Facebook Android SDK 3 enum com.facebook.SessionLoginBehavior (a sign-in service).
// Plain stand-in: only the constant the app uses.
package com.facebook;

public enum SessionLoginBehavior {
    SUPPRESS_SSO
}
