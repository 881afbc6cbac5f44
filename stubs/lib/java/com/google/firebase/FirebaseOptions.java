// Stand-in for Firebase's com.google.firebase.FirebaseOptions. The app leaves Firebase off;
// plain stand-in that keeps the options.
package com.google.firebase;

public final class FirebaseOptions {
    private final String mApiKey;
    private final String mApplicationId;
    private final String mDatabaseUrl;

    private FirebaseOptions(String aApiKey, String aApplicationId, String aDatabaseUrl) {
        mApiKey = aApiKey;
        mApplicationId = aApplicationId;
        mDatabaseUrl = aDatabaseUrl;
    }

    public static final class Builder {
        private String mApiKey;
        private String mApplicationId;
        private String mDatabaseUrl;

        public Builder() {
        }

        public Builder setApiKey(String aApiKey) {
            mApiKey = aApiKey;
            return this;
        }

        public Builder setApplicationId(String aApplicationId) {
            mApplicationId = aApplicationId;
            return this;
        }

        public Builder setDatabaseUrl(String aDatabaseUrl) {
            mDatabaseUrl = aDatabaseUrl;
            return this;
        }

        /**
         * Builds without any check, whereas Firebase's build rejects an unset or blank application
         * ID.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(mApiKey, mApplicationId, mDatabaseUrl);
        }
    }
}
