// Stand-in for Firebase's com.google.firebase.remoteconfig.FirebaseRemoteConfig. The app leaves
// Firebase off; plain stand-in: values are the defaults; a fetch succeeds at once and brings nothing.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig sInstance = null;

    private final Map<String, Object> mDefaults = new HashMap<String, Object>();
    private FirebaseRemoteConfigSettings mConfigSettings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings aSettings) {
        mConfigSettings = aSettings;
    }

    public synchronized void setDefaults(Map<String, Object> aDefaults) {
        mDefaults.clear();
        mDefaults.putAll(aDefaults);
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(mConfigSettings);
    }

    /**
     * Ignores the expiration and returns a task that has already succeeded, where Firebase's fetch
     * goes to the server.
     */
    public Task<Void> fetch(long aCacheExpirationSeconds) {
        return new Task<Void>(null);
    }

    /** Nothing was fetched, so nothing is activated. */
    public boolean activateFetched() {
        return false;
    }

    public synchronized boolean getBoolean(String aKey) {
        Object value = mDefaults.get(aKey);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public synchronized long getLong(String aKey) {
        // A default stored as a string gives 0 here, where Firebase would parse it as a number.
        Object value = mDefaults.get(aKey);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
