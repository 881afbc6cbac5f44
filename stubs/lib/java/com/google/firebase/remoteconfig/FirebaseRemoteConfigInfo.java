// Stand-in for Firebase's com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo.
// The app leaves Firebase off; plain stand-in.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {
    private final FirebaseRemoteConfigSettings mConfigSettings;

    FirebaseRemoteConfigInfo(FirebaseRemoteConfigSettings aConfigSettings) {
        mConfigSettings = aConfigSettings;
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return mConfigSettings;
    }
}
