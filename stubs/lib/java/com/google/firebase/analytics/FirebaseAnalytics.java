// Stand-in for Firebase's com.google.firebase.analytics.FirebaseAnalytics. The app leaves Firebase
// off; plain stand-in: events are dropped.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context aContext) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String aName, Bundle aParams) {
    }
}
