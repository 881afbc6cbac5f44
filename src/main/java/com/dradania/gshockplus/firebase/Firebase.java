/*
 * Holds one named FirebaseApp together with its Analytics, Realtime Database and Remote Config
 * handles, and routes the app's Firebase use through them. init() must run first: every handle is
 * assigned only there, so any other method called earlier dereferences null. All methods except
 * fetchRemoteConfig hold mLockObject while they use the handles. Log data is written under
 * accurate_time/logs/raw/<date>/<key>, and its count under
 * accurate_time/logs/index/<date>/<key>/count. sendAccurateTimeCollectLogEvent records the outcome
 * of such a write as an analytics event.
 */
package com.dradania.gshockplus.firebase;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dradania.gshockplus.util.Log;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DatabaseReference.CompletionListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * GshockplusアプリにおけるFirebase連携の一元管理機能.
 */
public final class Firebase {
    
    /**
     * Guards the assignments in init() and the later reads of the handles, so callers on other
     * threads see the values set by init().
     */
    @NonNull
    private final Object mLockObject = new Object();

    @NonNull
    private final Context mContext;
    
    @NonNull
    private FirebaseApp mFirebaseApp;

    @NonNull
    private FirebaseDatabase mFirebaseDatabase;

    @NonNull
    private FirebaseAnalytics mFirebaseAnalytics;

    @NonNull
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    
    @NonNull
    private DatabaseReference mRefLogsIndex;
    
    @NonNull
    private DatabaseReference mRefLogsRaw;
    
    /**
     * コンストラクタ.
     * @param aContext コンテキスト
     */
    public Firebase(@NonNull final Context aContext) {
        mContext = aContext;
    }

    /**
     * Firebaseを初期化する.
     * @param aApiKey APIキー
     * @param aApplicationId アプリケーションID
     * @param aDatabaseUrl Firebaseデータベースを指すURL
     * @param aRemoteConfigDefaults リモート設定のデフォルト値
     */
    public void init(@NonNull final String aApiKey,
            @NonNull final String aApplicationId,
            @NonNull final String aDatabaseUrl,
            @NonNull final Map<String, Object> aRemoteConfigDefaults) {
        final FirebaseOptions.Builder fob = new FirebaseOptions.Builder();

        // 1. API KEY
        fob.setApiKey(aApiKey);

        // 2. applicationId
        fob.setApplicationId(aApplicationId);

        // 3. URL
        fob.setDatabaseUrl(aDatabaseUrl);
        
        synchronized (mLockObject) {
            
            // The app is registered with aApplicationId as its name. Calling init() again with the
            // same id makes initializeApp throw IllegalStateException, because that name already
            // exists.
            mFirebaseApp = FirebaseApp.initializeApp(
                    mContext,
                    fob.build(),
                    aApplicationId);

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(
                    mFirebaseApp.getApplicationContext());
            
            mFirebaseDatabase = FirebaseDatabase.getInstance(mFirebaseApp);
            
            // The no-argument getInstance() is bound to the default FirebaseApp, not to
            // mFirebaseApp.
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            
            // Both references are fixed roots; each log path is built beneath them with
            // child(date) and child(key).
            mRefLogsIndex =
                    mFirebaseDatabase.getReference("accurate_time/logs/index");
            
            mRefLogsRaw =
                    mFirebaseDatabase.getReference("accurate_time/logs/raw");

            // Developer mode is switched off here, which makes fetchRemoteConfig use the 12-hour
            // cache expiry.
            final FirebaseRemoteConfigSettings configSettings =
                    new FirebaseRemoteConfigSettings.Builder()
                            .setDeveloperModeEnabled(false)
                            .build();
            mFirebaseRemoteConfig.setConfigSettings(configSettings);
            // These defaults answer getBoolean and getLong until fetched values are activated, and
            // afterwards for keys the server does not define.
            mFirebaseRemoteConfig.setDefaults(aRemoteConfigDefaults);
        }
    }

    /**
     * Firebaseにイベントを送信する.
     * @param aName イベント名
     * @param aParams イベントパラメータ
     */
    public void sendEvent(final String aName, final Bundle aParams) {
        synchronized (mLockObject) {
            mFirebaseAnalytics.logEvent(aName, aParams);
        }
    }
    
    /**
     * Firebaseのリモート設定を取得する.
     */
    public void fetchRemoteConfig() {
        // fetch() returns at once and the listener runs later, so values read right after this
        // call may still be the old ones.
        final FirebaseRemoteConfigInfo remoteConfigInfo =
                mFirebaseRemoteConfig.getInfo();
        final FirebaseRemoteConfigSettings remoteConfigSettings =
                remoteConfigInfo.getConfigSettings();
        // Zero forces a server fetch. Otherwise, cached values younger than 12 hours (43200
        // seconds) are reused.
        final long cacheExpiration =
                remoteConfigSettings.isDeveloperModeEnabled()
                        ? 0 : TimeUnit.HOURS.toSeconds(12);
        mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull final Task<Void> aTask) {
                        if (aTask.isSuccessful()) {
                            // activateFetched makes the fetched values the ones getBoolean and
                            // getLong return. The five reads that follow only feed the debug log.
                            mFirebaseRemoteConfig.activateFetched();
                            final boolean autocollectEnabled =
                                    mFirebaseRemoteConfig.getBoolean(
                                    "accurate_time_collect_enabled");
                            final long autocollectDelay =
                                    mFirebaseRemoteConfig.getLong(
                                    "accurate_time_collect_delay");
                            final long autocollectHold =
                                    mFirebaseRemoteConfig.getLong(
                                    "accurate_time_collect_hold");
                            final long autocollectPeriod =
                                    mFirebaseRemoteConfig.getLong(
                                    "accurate_time_collect_period");
                            final long autocollectSend =
                                    mFirebaseRemoteConfig.getLong(
                                    "accurate_time_collect_send");
                            Log.d(
                                    Log.Tag.FILE,
                                    "fetchRemoteConfig() succeed. enabled="
                                    + autocollectEnabled
                                    + ", delay="
                                    + autocollectDelay
                                    + ", hold="
                                    + autocollectHold
                                    + ", period="
                                    + autocollectPeriod
                                    + ", send="
                                    + autocollectSend);
                        } else {
                            // getException may return null even on failure, so it is checked
                            // before toString.
                            final Exception e = aTask.getException();
                            Log.w(Log.Tag.FILE,
                                    "fetchRemoteConfig() failed. "
                                    + (e == null ? "" : e.toString()));
                        }
                    }
                });
        Log.d(Log.Tag.FILE, "fetchRemoteConfig() called");
    }
    
    /**
     * Firebaseにログ送信結果のイベントを送信する.
     * @param aDate イベント対象日
     * @param aKey イベント内容を示すキー
     * @param aDatabaseError エラー時のエラー情報
     */
    public void sendAccurateTimeCollectLogEvent(
            @NonNull final String aDate,
            @NonNull final String aKey,
            @Nullable final DatabaseError aDatabaseError) {
        synchronized (mLockObject) {
            // "succeed" is stored as the string "true" or "false". The error fields are added only
            // when aDatabaseError is non-null, so a success event carries only date, key and
            // succeed.
            final Bundle bundle = new Bundle();
            bundle.putString("date", aDate);
            bundle.putString("key", aKey);
            bundle.putString("succeed",
                    Boolean.toString(aDatabaseError == null));
            if (aDatabaseError != null) {
                bundle.putLong("error_code", aDatabaseError.getCode());
                bundle.putString("error_message", aDatabaseError.getMessage());
                bundle.putString("error_details", aDatabaseError.getDetails());
            }
            mFirebaseAnalytics.logEvent("send_accurate_time_collect_log",
                    bundle);
        }
    }
    
    /**
     * Firebaseにログをアップロードするときのキーを取得する.
     * @param aDate 対象日
     * @return キー名
     */
    public String getAccurateTimeCollectLogKey(final String aDate) {
        synchronized (mLockObject) {
            // push() creates a new unique, time-ordered child key on the client without writing
            // anything. Only the key is returned; the reference is discarded.
            return mRefLogsRaw.child(aDate).push().getKey();
        }
    }
    
    /**
     * Firebaseに各ログデータを登録する.
     * <p>生ログデータとカウントデータの両方を登録する.
     * @param aDate 対象日
     * @param aKey ログデータのキー
     * @param aValue ログデータの値
     * @param aLogCount ログデータの件数（index配下のcountに格納される）
     * @param aCompleteTask 件数の登録成功時に実行する処理
     */
    public void putAccurateTimeCollectLog(
            final String aDate,
            final String aKey,
            final Object aValue,
            final long aLogCount,
            final Runnable aCompleteTask) {
        synchronized (mLockObject) {
            // Cancels every write this database still has queued from earlier calls, and their
            // completion listeners receive an error. An earlier upload still waiting on its raw
            // write therefore never writes its count or runs its task.
            mFirebaseDatabase.purgeOutstandingWrites();
            final DatabaseReference refIndex =
                    mRefLogsIndex.child(aDate).child(aKey).child("count");
            final DatabaseReference refRaw =
                    mRefLogsRaw.child(aDate).child(aKey);
            // The index count is written only after the raw write completes, and only if that
            // raw write succeeded. aCompleteTask runs only when the count write
            // succeeds.
            refRaw.setValue(aValue,
                    new CompletionListener() {
                        @Override
                        public void onComplete(
                                final DatabaseError aDatabaseError,
                                final DatabaseReference aDatabaseReference) {
                            Log.d(Log.Tag.FILE,
                                    "putAccurateTimeCollectLog() => "
                                            + "onComplete(raw) "
                                            + "aDatabaseError="
                                            + aDatabaseError);
                            // A failed raw write ends the chain here, so the index never holds a
                            // count for data that was not stored.
                            if (aDatabaseError != null) {
                                return;
                            }
                            refIndex.setValue(aLogCount,
                                    new CompletionListener() {
                                        @Override
                                        public void onComplete(
                                                final DatabaseError aDatabaseError,
                                                final DatabaseReference aDatabaseReference) {
                                            Log.d(Log.Tag.FILE,
                                                    "putAccurateTimeCollectLog() => "
                                                            + "onComplete() => "
                                                            + "onComplete(index) "
                                                            + "aDatabaseError="
                                                            + aDatabaseError);
                                            if (aDatabaseError == null) {
                                                // Runs in a database completion callback, which on
                                                // Android comes on the main thread. The callback
                                                // runs after mLockObject was released, so the task
                                                // runs without the lock.
                                                aCompleteTask.run();
                                            }
                                        }
                                    });
                        }
                    });
        }
    }
    
    /**
     * リモート設定からbooleanを取得する.
     * @param aKey キー
     * @return 設定された値
     */
    public boolean getBoolean(final String aKey) {
        // Returns the activated value, or else the default given to init(). A key with neither
        // gives false.
        synchronized (mLockObject) {
            return mFirebaseRemoteConfig.getBoolean(aKey);
        }
    }

    /**
     * リモート設定からlongを取得する.
     * @param aKey キー
     * @return 設定された値
     */
    public long getLong(final String aKey) {
        // Same lookup as getBoolean; a key with neither a fetched nor a default value gives 0.
        synchronized (mLockObject) {
            return mFirebaseRemoteConfig.getLong(aKey);
        }
    }
}
