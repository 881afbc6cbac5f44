// Stand-in for the Facebook Android SDK 3 class com.facebook.FacebookException (a sign-in service).
// Plain stand-in: base of the SDK's errors.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String aMessage) {
        super(aMessage);
    }
}
