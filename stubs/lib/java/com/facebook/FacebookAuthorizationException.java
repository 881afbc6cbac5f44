// Stand-in for the Facebook Android SDK 3 class com.facebook.FacebookAuthorizationException
// (a sign-in service). Plain stand-in: the error a failed sign-in reports.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String aMessage) {
        super(aMessage);
    }
}
