// Stand-in for the Facebook Android SDK 3 class com.facebook.AccessToken (a sign-in service).
// Plain stand-in: holds a token string and its expiry; nothing is checked with a server.
package com.facebook;

import java.util.Date;
import java.util.List;

public final class AccessToken {
    private final String mToken;
    private final Date mExpires;

    private AccessToken(String aToken, Date aExpires) {
        mToken = aToken;
        mExpires = aExpires;
    }

    public static AccessToken createFromExistingAccessToken(String aAccessToken, Date aExpirationTime,
            Date aLastRefreshTime, AccessTokenSource aAccessTokenSource, List<String> aPermissions) {
        // Unlike the SDK, drops refresh time, source, permissions.
        return new AccessToken(aAccessToken, aExpirationTime);
    }

    public String getToken() {
        return mToken;
    }

    public Date getExpires() {
        return mExpires;
    }
}
