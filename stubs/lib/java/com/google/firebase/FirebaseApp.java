// Stand-in for Firebase's com.google.firebase.FirebaseApp. The app leaves Firebase off;
// plain stand-in: apps by name in memory, a second app of one name throws.
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static final Map<String, FirebaseApp> sApps = new HashMap<String, FirebaseApp>();

    private final Context mApplicationContext;

    private FirebaseApp(Context aContext) {
        mApplicationContext = aContext.getApplicationContext();
    }

    public static FirebaseApp initializeApp(Context aContext, FirebaseOptions aOptions, String aName) {
        synchronized (sApps) {
            if (sApps.containsKey(aName)) {
                throw new IllegalStateException("FirebaseApp name " + aName + " already exists!");
            }
            FirebaseApp app = new FirebaseApp(aContext);
            sApps.put(aName, app);
            return app;
        }
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }
}
