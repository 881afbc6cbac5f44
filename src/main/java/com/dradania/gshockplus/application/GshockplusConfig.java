/*
 * Plain holder of per-app settings: asset paths for DST and city data, the top activity class,
 * device name filters, resource ids, certificate asset paths, the default FindMe sound, and BLE
 * server options. A subclass of GshockplusApplicationBase fills one instance, and the base reads
 * it in onCreate and returns it from getConfig.
 */
package com.dradania.gshockplus.application;

import android.app.Activity;

import com.dradania.gshockplus.ble.server.GattServerService;

public final class GshockplusConfig {

    public String mHTCityListFilePath;  // 都市リスト（HT）
    public String mWTCityListFilePath;  // 都市リスト（WT）
    public String mMapPointListFilePath;  // 地図ポイントリスト
    public String mDstRuleFilePath;         // 夏時間ルールデータ
    public String mDstSelectionFilePath;
    public String mDstRamadanFilePath;      // ラマダン期間適用データ
    public String mDstVersionFilePath;  // 夏時間適用データバージョン情報
    public String mConfigParameterVersionFilePath;  // 設定情報識別用パラメータバージョン情報
    public String mConfigParameterDataFilePath;     // 設定情報識別用パラメータ
    public Class<? extends Activity> mTopClass;
    public String[] mEnableDeviceNameFilter; // 許可デバイス名フィルタ
    public int mNameOfApplicationResId;

    public int mSnsAccessErrMessageResId;
    public int mNetworkConnectionErrMessageResId;

    public int mFacebookResId;

    public int mTwitterConsumerKeyResId;
    public int mTwitterConsumerSecretResId;

    public String[] mDocomoMailCertificates;

    public String mDefaultSoundFileName;
    public String mDefaultSoundTitle;

    public int mOpenGattServerDelay;

    public GattServerService.GattService[] mUseGattService;

    public int mGoogleAnalyticsConfigResId;

    /**
     * Defaults to -1, which makes the base onCreate skip Firebase; the application id and database
     * URL ids are read only when this one is set.
     */
    public int mFirebaseApiKeyResId = -1;

    public int mFirebaseApplicationIdResId;

    public int mFirebaseDatabaseUrlResId;
}
