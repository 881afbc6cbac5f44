// Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics.
// Plain stand-in: hands out in-memory Trackers; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics sInstance = null;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context aContext) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** The tracker configuration resource isn't read. */
    public Tracker newTracker(int aConfigResId) {
        return new Tracker();
    }
}
