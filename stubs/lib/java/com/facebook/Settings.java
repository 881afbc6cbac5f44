// Stand-in for the Facebook Android SDK 3 class com.facebook.Settings (a sign-in service).
// Plain stand-in: keeps the flag, nothing reads it.
package com.facebook;

public final class Settings {
    private static volatile boolean sPlatformCompatibilityEnabled = false;

    private Settings() {
    }

    public static void setPlatformCompatibilityEnabled(boolean aEnabled) {
        sPlatformCompatibilityEnabled = aEnabled;
    }
}
