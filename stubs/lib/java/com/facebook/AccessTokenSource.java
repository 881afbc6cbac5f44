// Stand-in for the Facebook Android SDK 3 class com.facebook.AccessTokenSource (a sign-in service).
// Plain stand-in: only the members the app calls.
package com.facebook;

public enum AccessTokenSource {
    WEB_VIEW
}
