// Stand-in for the Facebook Android SDK 3 class com.facebook.TokenCachingStrategy (a sign-in service).
// Plain stand-in: only named by Session.Builder; the Session stand-in caches no token.
package com.facebook;

public abstract class TokenCachingStrategy {
}
