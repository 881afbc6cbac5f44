/*
 * Holds the process-wide state shared by all screens. Static counters fed by an activity-lifecycle
 * listener tell whether any activity is visible or in the foreground. Lazily created objects give
 * access to the database helper and the DST data, alongside the FindMe handler, analytics and
 * Firebase. onCreate builds the FindMe handler, analytics and, when the config provides a Firebase
 * key, Firebase, and then runs the access-time check. The DST objects are loaded on first request
 * under one lock, and onReplaceDstFile drops them all so the next getters reload them. Overlay
 * handling is left to subclasses.
 */
package com.dradania.gshockplus.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.dradania.gshockplus.analytics.Analytics;
import com.dradania.gshockplus.azure.AzureCheckService;
import com.dradania.gshockplus.firebase.Firebase;
import com.dradania.gshockplus.util.GshockplusDBHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * G-Shock+アプリケーション共通処理。
 */
public abstract class GshockplusApplicationBase extends Application {

    /**
     * Static counters shared by the whole process and only ever incremented; visibility comes from
     * comparing pairs of them, not from their absolute values.
     */
    private static int mStarted;
    private static int mStopped;
    private static int mResumed;
    private static int mPaused;

    /**
     * Started activities outnumber stopped ones: when A is started, then B, then A is stopped, the
     * counts are 2 and 1, so the app is still visible.
     */
    public static boolean isApplicationVisible() {
        return mStarted > mStopped;
    }

    /**
     * True while more activities have been resumed than paused, that is, while one of them is
     * resumed.
     */
    public static boolean isApplicationInForeground() {
        return mResumed > mPaused;
    }

    private Analytics mAnalytics;

    @NonNull
    private Firebase mFirebase;

    private GshockplusDBHelper mGshockplusDBHelper = null;
    private final Object mGshockplusDBHelperLock = new Object();

    private FindMeHandler mFindMeHandler = null;

    /**
     * One lock guards all five DST fields, so onReplaceDstFile clears them together while no
     * getter is in the middle of loading one.
     */
    private final Object mDstFileLock = new Object();
    private DstVersion mDstVersion = null;
    private CityInfo.Loader mCityListLoader = null;
    private DstRules mDstRules = null;
    private DstSelections mDstSelections = null;
    private DstRamadan mDstRamadan = null;

    private final GshockplusConfig mConfig;

    /**
     * Subclasses pass their configuration here; it is kept for the life of the process and
     * returned by getConfig.
     */
    protected GshockplusApplicationBase(GshockplusConfig aConfig) {
        mConfig = aConfig;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Application.onCreate runs before any activity is created, so the counters see every
        // start, resume, pause and stop.
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);

        mFindMeHandler = new FindMeHandler(this, mConfig.mDefaultSoundFileName);

        mAnalytics = new Analytics(this);
        mAnalytics.init(mConfig.mGoogleAnalyticsConfigResId);

        // -1 is the config default and means no Firebase; a set id whose key string is empty
        // creates the Firebase object but skips its init.
        if (mConfig.mFirebaseApiKeyResId != -1) {
            mFirebase = new Firebase(this);
            final String firebaseApiKey = getString(mConfig.mFirebaseApiKeyResId);
            if (!firebaseApiKey.isEmpty()) {
                final String firebaseApplicationId = getString(mConfig.mFirebaseApplicationIdResId);
                final String firebaseDatabaseUrl = getString(mConfig.mFirebaseDatabaseUrlResId);
                final Map<String, Object> remoteConfigDefaults = new HashMap<>();
                // Defaults handed to init along with the credentials; the multiplied entries
                // evaluate to 20160 and 10080.
                remoteConfigDefaults.put("accurate_time_collect_enabled", true);
                remoteConfigDefaults.put("accurate_time_collect_delay", 180L);
                remoteConfigDefaults.put("accurate_time_collect_hold", 60 * 24 * 14L);
                remoteConfigDefaults.put("accurate_time_collect_period", 180L);
                remoteConfigDefaults.put("accurate_time_collect_send", 60 * 24 * 7L);
                mFirebase.init(
                        firebaseApiKey,
                        firebaseApplicationId,
                        firebaseDatabaseUrl,
                        remoteConfigDefaults
                );
            }
        }

        AzureCheckService.checkAccessTime(this);
    }

    // アプリケーションの表示/非表示/フォアグラウンド/バックグラウンドを示すライフサイクルControl。
    private final ActivityLifecycleCallbacks mActivityLifecycleCallbacks =
            new ActivityLifecycleCallbacks() {

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    mStarted++;
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    mResumed++;
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    mPaused++;
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    mStopped++;
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            };

    /**
     * Created once, on first request, under its own lock; later calls return the same helper.
     */
    public GshockplusDBHelper getDBHelper() {
        synchronized (mGshockplusDBHelperLock) {
            if (mGshockplusDBHelper == null) {
                mGshockplusDBHelper = new GshockplusDBHelper(this);
            }
        }
        return mGshockplusDBHelper;
    }

    public FindMeHandler getFindMeHandler() {
        return mFindMeHandler;
    }

    public void showFindMe(boolean aLongPlayTime) {
        mFindMeHandler.showFindMe(aLongPlayTime);
    }

    public void hideFindMe() {
        mFindMeHandler.hideFindMe();
    }

    public abstract void showOverlay();

    public abstract void updateOverlayCloseTime();

    public abstract void closeOverlay();

    public GshockplusConfig getConfig() {
        return mConfig;
    }

    /**
     * Lets code outside this class hold the same lock that the DST loaders and onReplaceDstFile
     * use.
     */
    public Object getDstFileLockObject() {
        return mDstFileLock;
    }

    /**
     * Only drops the cached objects; each getter reloads its data on its next call.
     */
    public void onReplaceDstFile() {
        synchronized (mDstFileLock) {
            mDstVersion = null;
            mCityListLoader = null;
            mDstRules = null;
            mDstSelections = null;
            mDstRamadan = null;
        }
    }

    public DstVersion getDstVersion() {
        synchronized (mDstFileLock) {
            if (mDstVersion == null) {
                mDstVersion = DstVersion.loadDstVersion(this);
            }
            return mDstVersion;
        }
    }

    /**
     * The loader is created and its list loaded under the lock, but the list is read outside it; a
     * replacement meanwhile only clears the field, so this call still reads from the old loader.
     */
    public List<CityInfo> getCityInfoList() {
        CityInfo.Loader loader;
        synchronized (mDstFileLock) {
            if (mCityListLoader == null) {
                mCityListLoader = new CityInfo.Loader(this);
                mCityListLoader.loadCityList();
            }
            loader = mCityListLoader;
        }
        return loader.getCityInfoList();
    }

    /**
     * Shares the loader with getCityInfoList, so whichever getter runs first loads the city list
     * for both.
     */
    public CityInfo getUtcCityInfo() {
        CityInfo.Loader loader;
        synchronized (mDstFileLock) {
            if (mCityListLoader == null) {
                mCityListLoader = new CityInfo.Loader(this);
                mCityListLoader.loadCityList();
            }
            loader = mCityListLoader;
        }
        return loader.getUtcCityInfo();
    }

    public DstRules getDstRules() {
        synchronized (mDstFileLock) {
            if (mDstRules == null) {
                mDstRules = DstRules.loadDstRules(this);
            }
            return mDstRules;
        }
    }

    public DstSelections getDstSelections() {
        synchronized (mDstFileLock) {
            if (mDstSelections == null) {
                mDstSelections = DstSelections.loadDstSelections(this);
            }
            return mDstSelections;
        }
    }

    public DstRamadan getDstRamadan() {
        synchronized (mDstFileLock) {
            if (mDstRamadan == null) {
                mDstRamadan = DstRamadan.loadDstRamadan(this);
            }
            return mDstRamadan;
        }
    }

    public Analytics getAnalytics() {
        return mAnalytics;
    }

    public Firebase getFirebase() {
        return mFirebase;
    }
}
