// Stand-in for the Facebook Android SDK 3 class com.facebook.Session (a sign-in service).
// Plain stand-in: no server and no login screen. A session opens only when the run has set a sign-in
// with setSignIn(); otherwise every open fails and the session stays closed. State changes at once;
// status callbacks are posted to the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session aSession, SessionState aState, Exception aException);
    }

    /** Stand-in hook: the token a sign-in yields. null (the default): sign-ins fail. */
    private static volatile AccessToken sSignIn = null;
    private static volatile Session sActiveSession = null;

    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private SessionState mState = SessionState.CREATED;
    private AccessToken mAccessToken = null;
    private int mRequestCode = 0;

    private Session() {
    }

    /**
     * Stand-in hook: lets sessions open. Logins then yield aToken; a session opened with a stored
     * token keeps that token. null makes every open fail again.
     */
    public static void setSignIn(AccessToken aToken) {
        sSignIn = aToken;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session aSession) {
        sActiveSession = aSession;
    }

    public static Session openActiveSessionWithAccessToken(Context aContext, AccessToken aAccessToken,
            StatusCallback aCallback) {
        Session session = new Session();
        session.addCallback(aCallback);
        setActiveSession(session);
        if (sSignIn != null) {
            session.mAccessToken = aAccessToken;
            session.changeState(SessionState.OPENED, null);
        } else {
            session.changeState(SessionState.CLOSED_LOGIN_FAILED,
                    new FacebookAuthorizationException("sign-in not available"));
        }
        return session;
    }

    public synchronized SessionState getState() {
        return mState;
    }

    public synchronized boolean isOpened() {
        return mState.isOpened();
    }

    public synchronized String getAccessToken() {
        return mAccessToken == null ? null : mAccessToken.getToken();
    }

    public synchronized Date getExpirationDate() {
        return mAccessToken == null ? null : mAccessToken.getExpires();
    }

    public synchronized void removeCallback(StatusCallback aCallback) {
        mCallbacks.remove(aCallback);
    }

    private synchronized void addCallback(StatusCallback aCallback) {
        if (aCallback != null && !mCallbacks.contains(aCallback)) {
            mCallbacks.add(aCallback);
        }
    }

    /** The login is started for result with the request's code; its result comes back through onActivityResult. */
    public void openForPublish(OpenRequest aOpenRequest) {
        synchronized (this) {
            addCallback(aOpenRequest.mCallback);
            mRequestCode = aOpenRequest.mRequestCode;
            changeState(SessionState.OPENING, null);
        }
        Intent intent = new Intent().setClassName(aOpenRequest.mActivity, "com.facebook.LoginActivity");
        aOpenRequest.mActivity.startActivityForResult(intent, aOpenRequest.mRequestCode);
    }

    /**
     * aData is ignored and the token comes from setSignIn, whereas the library reads the login
     * result from the returned Intent.
     */
    public synchronized boolean onActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData) {
        if (mState != SessionState.OPENING || aRequestCode != mRequestCode) {
            return false;
        }
        AccessToken signIn = sSignIn;
        if (aResultCode == Activity.RESULT_OK && signIn != null) {
            mAccessToken = signIn;
            changeState(SessionState.OPENED, null);
        } else {
            changeState(SessionState.CLOSED_LOGIN_FAILED,
                    new FacebookAuthorizationException("login failed, resultCode=" + aResultCode));
        }
        return true;
    }

    /**
     * No token cache is cleared here, since none is kept, unlike the library, which also clears
     * its cached token.
     */
    public synchronized void closeAndClearTokenInformation() {
        mAccessToken = null;
        if (!mState.isClosed()) {
            changeState(SessionState.CLOSED, null);
        }
    }

    private synchronized void changeState(final SessionState aState, final Exception aException) {
        mState = aState;
        final List<StatusCallback> callbacks = new ArrayList<StatusCallback>(mCallbacks);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : callbacks) {
                    callback.call(Session.this, aState, aException);
                }
            }
        });
    }

    public static final class Builder {
        /**
         * The context, application id and caching strategy are ignored, whereas the library builds
         * the session from them.
         */
        public Builder(Context aContext) {
        }

        public Builder setApplicationId(String aApplicationId) {
            return this;
        }

        public Builder setTokenCachingStrategy(TokenCachingStrategy aTokenCachingStrategy) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private final Activity mActivity;
        private StatusCallback mCallback = null;
        private int mRequestCode = 0;

        public OpenRequest(Activity aActivity) {
            mActivity = aActivity;
        }

        public OpenRequest setCallback(StatusCallback aCallback) {
            mCallback = aCallback;
            return this;
        }

        /**
         * Permissions are dropped, so the login asks for none, unlike the library.
         */
        public OpenRequest setPermissions(List<String> aPermissions) {
            return this;
        }

        public OpenRequest setRequestCode(int aRequestCode) {
            mRequestCode = aRequestCode;
            return this;
        }

        /**
         * Ignored here, whereas the library uses it to choose how the login runs.
         */
        public OpenRequest setLoginBehavior(SessionLoginBehavior aLoginBehavior) {
            return this;
        }
    }
}
