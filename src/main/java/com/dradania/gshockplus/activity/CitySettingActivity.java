/*
 * Shows the chosen city on a static map and a digital clock, and sends that city to the watch as
 * its world-time city by editing and writing the DST flag byte array passed in through the intent.
 * The city code and time zone go into the array when the screen is created; the summer-time bit is
 * set only when Done is pressed. The write then runs over GATT with a 20-second timeout. On
 * success the city moves to the front of the stored city list, the array is returned as the
 * result, and the success dialog closes the screen on OK or dismiss.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;
import com.dradania.gshockplus.view.DigitalClockView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/** 都市時刻設定画面 */
public final class CitySettingActivity extends GshockplusActivityBase implements OnMapReadyCallback,
        AlertDialogFragment.ICallback, AlertDialogFragment.IDismissListener {

    /**
     * Intent extra keys; onCreate finishes at once unless all three are present, and the DST key
     * is also used for the returned result.
     */
    public static final String EXTRA_CITY_INFO = "extra_city_info";
    public static final String EXTRA_DST_FLAG_VALUE = "extra_dst_flag_value";
    public static final String EXTRA_DEVICE_TYPE = "extra_device_type";

    /**
     * Milliseconds the write may wait for the watch's answer before the timeout handler reports
     * failure: 20000 ms is 20 seconds.
     */
    private static final int REQUEST_TIMEOUT = 20000;
    private static final int DEFAULT_DIALOG_NO = 0;
    /**
     * Only the success dialog uses this number, so only it makes onClickPositiveButton and
     * onDismiss close the screen; error dialogs use 0 and leave the screen open.
     */
    private static final int WRITE_SUCCESS_DIALOG_NO = 1;
    private static final int MSG_VERIFY_DEVICE_TIMEOUT = 1;

    /**
     * Camera zoom for a real city; the UTC entry uses zoom 1 instead.
     */
    public static final float ZOOM = 6.5F;

    /** 都市情報 */
    private CityInfo mCityInfo;
    /** DSTフラグ値 */
    private byte[] mDstFlagValue;

    /**
     * Set in onServiceConnected and later used by setCityForDB to look up the paired watch's
     * stored info.
     */
    private BluetoothDevice mDevice;
    private GshockplusUtil.DeviceType mDeviceType;

    public CitySettingActivity() {
        super(ScreenType.CITY_SETTING);
    }

    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        final Intent intent = getIntent();
        mCityInfo = intent.getParcelableExtra(EXTRA_CITY_INFO);
        mDstFlagValue = intent.getByteArrayExtra(EXTRA_DST_FLAG_VALUE);

        mDeviceType = (GshockplusUtil.DeviceType) intent.getSerializableExtra(EXTRA_DEVICE_TYPE);

        // 都市情報が設定されなかった場合、エラー
        if (mCityInfo == null) {
            finish();
            return;
        }

        // DSTフラグ値が設定されなかった場合、エラー
        if (mDstFlagValue == null) {
            finish();
            return;
        }

        // デバイスタイプが設定されなかった場合、エラー
        if (mDeviceType == null) {
            finish();
            return;
        }

        // The layout is inflated only after every required extra has been checked, so a screen
        // that finishes early never builds its views.
        setContentView(R.layout.activity_city_setting);

        final View cityInfoView = findViewById(R.id.layout_city_info);
        final DigitalClockView digitalClockView = (DigitalClockView) cityInfoView.findViewById(R.id.degitalclock_city_time);
        digitalClockView.setDstImage(cityInfoView.findViewById(R.id.image_dst));
        digitalClockView.setUtcValueView((TextView) cityInfoView
                .findViewById(R.id.text_utc_value));

        final MapFragment fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map is prepared asynchronously; camera and marker setup happen in onMapReady once it
        // is available.
        fragment.getMapAsync(this);

        updateCityInfoLayout();

        // mDstFlagValue is edited in place, so the city code and the converted time zone are
        // already inside the array before the user presses Done.
        RemoteCasioWatchFeaturesService.setDstFlagCityCode(mDstFlagValue,
                mCityInfo.getCode(mDeviceType));

        int tz = RemoteCasioWatchFeaturesService.getTimeZone(mCityInfo.getTimeZoneString(mDeviceType));
        RemoteCasioWatchFeaturesService.setDstFlagTimeZone(mDstFlagValue, tz);
    }

    @Override
    protected void onServiceConnected(final GattClientService aService) {
        mDevice = aService.getConnectionDevice();

        // ペアリングしているデバイスがnullの場合、エラーなので画面を閉じる
        if (mDevice == null) {
            finish();
            return;
        }

        // Done gets its listener only after the service has connected with a non-null device, so a
        // write cannot start while mDevice is still unset.
        final View buttonDone = findViewById(R.id.button_done);
        buttonDone.setOnClickListener(mOnClickListener);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            MapFragment fragment = (MapFragment) getFragmentManager()
                    .findFragmentById(R.id.map);
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            UiSettings settings = googleMap.getUiSettings();
            settings.setCompassEnabled(false);
            settings.setZoomControlsEnabled(false);
            // With every gesture and control turned off, the map works as a fixed picture of the
            // location.
            settings.setAllGesturesEnabled(false);
            settings.setMapToolbarEnabled(false);

            // UTC has no single place, so the camera shows a world view at latitude 50, longitude
            // 0, zoom 1, and no marker is added.
            if(mCityInfo.isUtc()) {
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(50, 0), 1);
                googleMap.moveCamera(cu);
            }
            else {
                // For a real city, the camera centers on its coordinates at ZOOM, and a pin marker
                // titled with the city name is placed there.
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(mCityInfo.getLatLng(), ZOOM);
                googleMap.moveCamera(cu);

                MarkerOptions opt = new MarkerOptions();
                opt.position(mCityInfo.getLatLng());
                opt.title(mCityInfo.getCity());
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.fig_location_pin);
                opt.icon(icon);
                googleMap.addMarker(opt);
            }
        }
    }

    /**
     * 都市情報とデジタル時計の表示を更新
     */
    private void updateCityInfoLayout() {
        final View cityInfoView = findViewById(R.id.layout_city_info);
        ((TextView) cityInfoView.findViewById(R.id.text_city)).setText(mCityInfo.getCity());
        ((TextView) cityInfoView.findViewById(R.id.text_country)).setText(mCityInfo.getCountry());
        final DigitalClockView digitalClockView = (DigitalClockView) cityInfoView
                .findViewById(R.id.degitalclock_city_time);
        // The clock is given the city and device type so that it can show that city's time.
        digitalClockView.setCityInfo(mCityInfo, mDeviceType);
    }

    @Override
    public void onClickPositiveButton(int aDialogNumber) {
        // 書き込み成功ダイアログが表示されている時、OKボタンが押下されたら画面を閉じる
        if (aDialogNumber == WRITE_SUCCESS_DIALOG_NO) {
            finish();
            return;
        }
    }

    @Override
    public void onDismiss(int aDialogNumber) {
        // 書き込み成功ダイアログが表示されている時、ダイアログが閉じられたら画面も閉じる
        if (aDialogNumber == WRITE_SUCCESS_DIALOG_NO) {
            finish();
            return;
        }
    }

    /**
     * 完了ボタンのリスナー
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View aView) {
            switch (aView.getId()) {
            case R.id.button_done:
                // Summer time is worked out at click time, so the bit written reflects the moment
                // of sending, not when the screen opened.
                boolean isSummerTime = mCityInfo.isSummerTime(CitySettingActivity.this, mDeviceType);
                RemoteCasioWatchFeaturesService.setDstFlagSummerTime(mDstFlagValue,
                        mCityInfo.getCityNoOnDstFlag(mDeviceType), isSummerTime);
                requestWriteWfsDstFlag();// 都市時刻設定(DSTフラグ)書き込み
                break;
            }
        }
    };

    /**
     * DSTFlagのWTの状態を書き込む。
     */
    private void requestWriteWfsDstFlag() {
        // Flow: check the service, show progress, arm the timeout, register a one-shot listener,
        // then send the write; the response or the timeout, whichever comes first, ends the wait.
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteWfsDstFlag");
        // GATTサービスの取得
        final GattClientService gattService = getGattClientService();
        if (gattService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found GattClientService.");
            // A missing service is reported through the same error dialog, using
            // GATT_REQUEST_NOT_SUPPORTED as the status.
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        final RemoteCasioWatchFeaturesService service = gattService
                .getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        showProgress(true /* aProgress */);

        // 応答タイムアウトの監視
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(final Message aMessage) {
                switch (aMessage.what) {
                case MSG_VERIFY_DEVICE_TIMEOUT:
                    showProgress(false /* aProgress */);
                    showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                    break;

                default:
                    break;
                }
            }
        };
        // While this message is still pending, the write counts as unanswered; the response
        // callback checks for it to decide whether the response still matters.
        handler.sendEmptyMessageDelayed(MSG_VERIFY_DEVICE_TIMEOUT, REQUEST_TIMEOUT);

        // GATT応答のコールバック受け取り
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

            @Override
            public void onWriteDstFlag(final int aStatus) {
                // GATT応答のコールバック受け取り停止
                service.removeListener(this);

                // If the timeout has already fired, its message is gone and a late response is
                // ignored; otherwise removing the message stops the timeout error from appearing
                // after a result.
                if (handler.hasMessages(MSG_VERIFY_DEVICE_TIMEOUT)) {

                    handler.removeMessages(MSG_VERIFY_DEVICE_TIMEOUT);

                    // The GATT callback may arrive off the UI thread, so progress, result and
                    // dialogs are switched to it.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showProgress(false /* aProgress */);
                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {

                                setCityForDB(mCityInfo);

                                // 結果にDSTフラグ値を設定する
                                setResult(mDstFlagValue);

                                // 書き込み成功ダイアログを表示する
                                showWriteSuccessDialog();
                            } else {
                                showWriteErrorDialog(aStatus);
                            }
                        }
                    });
                }
            }
        });

        // DSTフラグ送信
        service.writeCasioDstFlag(mDstFlagValue);
    }

    /**
     * 書き込み失敗ダイアログを表示する
     * @param aStatus GATTステータス
     */
    private void showWriteErrorDialog(final int aStatus) {
        showWriteErrorDialog(aStatus, DEFAULT_DIALOG_NO);
    }

    /**
     * 書き込み成功ダイアログを表示する
     */
    private void showWriteSuccessDialog() {
        // An extra city gets its own success message; both branches use WRITE_SUCCESS_DIALOG_NO,
        // so closing either one finishes the screen.
        if (mCityInfo.isExtra(mDeviceType)) {
            showDialog(R.string.success_to_setting_world_time_extra, false, WRITE_SUCCESS_DIALOG_NO);
        } else {
            showWriteSuccessDialog(WRITE_SUCCESS_DIALOG_NO);
        }
    }

    /**
     * 選択された都市情報を、DB上で1番目に移動し、機器情報を更新する。
     * @param aCityInfo 選択された都市
     */
    private void setCityForDB(final CityInfo aCityInfo) {
        final GattClientService gattService = getGattClientService();
        // Without the service there is no watch info to update, so the city list is left
        // unchanged.
        if(gattService == null) {
            return;
        }

        // The city's toString form is its key in the list; removing it and inserting at 0 moves it
        // to the front, for example [A, B, C] with C chosen becomes [C, A, B], and a city not yet
        // listed is simply added first.
        String city = aCityInfo.toString();

        WatchInfo watchInfo = gattService.getWatchInfo(mDevice);
        List<String> cities = watchInfo.getWTCityList();
        cities.remove(city);
        cities.add(0, city);
        watchInfo.setWTCityList(cities);

        if(aCityInfo.isExtra(mDeviceType)) {
            // An extra city is also recorded in its own separate field.
            watchInfo.setWTExtraCity(city);
        }

        GshockplusApplication application = (GshockplusApplication) getApplication();
        final GshockplusDBHelper gshockplusDbHelper = application.getDBHelper();
        // The updated watch info is saved through the application's database helper.
        gshockplusDbHelper.insertOrUpdatePairedWatchInfo(watchInfo);
    }

    /**
     * 自画面を閉じた際の結果として、DSTフラグ値を設定する
     * @param aDfValue DSTフラグ値
     */
    private void setResult(final byte[] aDfValue) {
        final Intent intent = new Intent();
        // The result uses the same key as the input extra, so the caller reads back the updated
        // array exactly as it passed it in.
        intent.putExtra(EXTRA_DST_FLAG_VALUE, aDfValue);
        setResult(RESULT_OK, intent);
    }
}
