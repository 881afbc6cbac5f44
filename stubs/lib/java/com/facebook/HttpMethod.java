// Stand-in for the Facebook Android SDK 3 enum com.facebook.HttpMethod (a sign-in service).
// Plain stand-in: only named by Request's constructor.
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
