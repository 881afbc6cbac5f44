/*
 * Shows the world time screen: a list of the cities registered on the watch and a panel with the
 * currently selected city and its local time. The selected city and time zone are taken from the
 * DST flag byte array mDstFlagValue, which starts as a buffer holding only the UTC city code and
 * is replaced by the value read from the watch and by results from the city screens. onCreate
 * builds the views and shows progress; onServiceConnected checks that the watch still matches the
 * launch device type, fills the list, then reads the DST flags under a 20 second timeout. Every
 * change to mDstFlagValue is followed by updateCityInfoLayout so the panel follows it.
 */
package com.dradania.gshockplus.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;
import com.dradania.gshockplus.view.DigitalClockView;

import java.util.ArrayList;
import java.util.List;

/**
 *ワールドタイムの画面です。<br>
 *ワールドタイムの表示（都市選択、サマータイム変更、現在時間表示）を<br>
 *行います。<br>
 */
public class WorldTimeActivity extends GshockplusActivityBase
                    implements AlertDialogFragment.ICallback,
                                AlertDialogFragment.IDismissListener {

    /**
     * Intent extra key for a serializable DeviceType; a caller that omits it gets a screen that
     * finishes immediately in onCreate.
     */
    public static final String EXTRA_DEVICE_TYPE = "device_type";

    /**
     * Dialog number of the read error dialog; both dialog callbacks finish the screen only for
     * this number.
     */
    private static final int READ_ERROR_DIALOG_NO = 1;
    /**
     * Request code for CityActivity, started from the trailing other city row.
     */
    private static final int REQUEST_CODE_CITY = 1;
    /**
     * Request code for CitySettingActivity, started from a registered city row; onActivityResult
     * reads the same flag extra for both codes.
     */
    private static final int REQUEST_CODE_CITY_SETTING = 2;
    /**
     * Milliseconds the DST flag read may take before the error dialog is shown.
     */
    private static final int REQUEST_TIMEOUT = 20000;// 20sec
    //----------------------------------------------------------------------
    private GshockplusUtil.DeviceType mDeviceType;
    /**
     * Connected watch, set in onServiceConnected and used by updateCityList to fetch its
     * WatchInfo.
     */
    private BluetoothDevice mDevice;
    private CityListAdapter mCityListAdapter;
    /**
     * Current DST flag bytes, shared by the panel and passed to both city screens; after onCreate
     * it is replaced as a whole rather than edited here.
     */
    private byte[] mDstFlagValue;

    public WorldTimeActivity() {
        super(ScreenType.WORLD_TIME);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The device type fixed at launch is used for every city code and time zone lookup on this
        // screen.
        mDeviceType = (GshockplusUtil.DeviceType) getIntent().getSerializableExtra(EXTRA_DEVICE_TYPE);
        if (mDeviceType == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_world_time);

        View cityInfoView = findViewById(R.id.layout_city_info);
        DigitalClockView digitalClockView =
                (DigitalClockView) cityInfoView.findViewById(R.id.degitalclock_city_time);
        digitalClockView.setDstImage(cityInfoView.findViewById(R.id.image_dst));
        digitalClockView.setUtcValueView((TextView) cityInfoView.findViewById(R.id.text_utc_value));
        
        // Until the watch answers, the flags are a 17-byte buffer carrying only the UTC city code,
        // so the first updateCityInfoLayout, which runs before any extra city is known, shows a
        // world time city with that code or else the UTC city.
        mDstFlagValue = new byte[17];
        GshockplusApplication application = (GshockplusApplication) getApplication();
        CityInfo utcInfo = application.getUtcCityInfo();
        RemoteCasioWatchFeaturesService.setDstFlagCityCode(mDstFlagValue, utcInfo
                .getCode(mDeviceType));
        mCityListAdapter = new CityListAdapter();
        
        ListView listView = (ListView) findViewById(R.id.list_city);
        listView.setAdapter(mCityListAdapter);
        listView.setOnItemClickListener(mOnItemClickListener);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        updateCityInfoLayout();
        // Progress stays up until the DST flag read succeeds or the error dialog replaces it.
        showProgress(true);
    }

    /**
     * 接続中の時計の機種タイプが画面の機種タイプと一致するか確認します。<br>
     * 一致しない場合は画面を終了し、一致する場合は都市リストを更新してサマータイムフラグを読み込みます。<br>
     * @param gattClientService GattClientService
     */
    @Override
    protected void onServiceConnected(GattClientService gattClientService) {

        mDevice = gattClientService.getConnectionDevice();
        GshockplusUtil.DeviceType deviceType = null;
        if (mDevice != null) {
            WatchInfo info = gattClientService.getWatchInfo(mDevice);
            deviceType = info.getDeviceType();
        }
        // A missing device, or a WatchInfo type different from the launch type, ends the screen
        // because all shown codes were resolved for mDeviceType. Example: launched for the 2-key
        // type while a 3-key watch is connected, the screen finishes.
        if ((mDevice == null) || (deviceType != mDeviceType)) {
            finish();
            return;
        }
        
        // The list, including the extra city, is filled before the read starts, so the extra city
        // is known when the read result calls updateCityInfoLayout.
        updateCityList();
        requestReadWfsDstFlag(gattClientService);
    }

    /**
     * アクティビティからの結果を取得します。<br>
     * サマータイムフラグを取得し、フラグ情報に対応する形で表示都市と現在時間を更新します。<br>
     * @param requestCode リクエストコード
     * @param resultCode 結果コード
     * @param data 結果データ
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result or one without data leaves the current flags untouched.
        if ((resultCode != RESULT_OK) || (data == null)) {
            return;
        }
        byte[] dstFlagValue = null;
        if (requestCode == REQUEST_CODE_CITY) {
            dstFlagValue = data.getByteArrayExtra("extra_dst_flag_value");
        } else if (requestCode == REQUEST_CODE_CITY_SETTING) {
            dstFlagValue = data.getByteArrayExtra("extra_dst_flag_value");
        }
        // Only a returned flag array triggers a refresh; the list is rebuilt first so the extra
        // city fallback in updateCityInfoLayout uses current watch data.
        if (dstFlagValue != null) {
            mDstFlagValue = dstFlagValue;
            updateCityList();
            updateCityInfoLayout();
        }
    }
    
    /**
     * サマータイムフラグのcityCodeより表示都市情報の取得とフラグ情報の取得します。<br>
     * 表示都市情報とフラグ情報から表示都市の時間を計算し画面表示します。<br>
     */
    private void updateCityInfoLayout() {

        GshockplusApplication application = (GshockplusApplication) getApplication();
        List<CityInfo> list = application.getCityInfoList();
        CityInfo cityInfo = null;

        String code = RemoteCasioWatchFeaturesService.getDstFlagCityCode(mDstFlagValue);
        Log.d(Log.Tag.USER, "updateCityInfoLayout() code=" + code);
        // The code "APP" skips the search and goes straight to the fallback below.
        if (!code.equals("APP")) {
            for (CityInfo city : list) {
                // Only WT_APP cities whose code for this device type equals the flag code match,
                // and the first match wins.
                if ((city.getCityType() == CityInfo.CityType.WT_APP) && (code.equals(city.getCode(mDeviceType)))) {
                    cityInfo = city;
                    break;
                }
            }
        }

        // Fallback is the UTC city, unless an extra city is set and its time zone equals the zone
        // stored in the flags. Example: with no code match, a flag zone equal to the extra city's
        // zone shows the extra city; any other zone shows UTC.
        if (cityInfo == null) {
            cityInfo = application.getUtcCityInfo();
            CityInfo extraCityInfo = mCityListAdapter.getExtraCity();
            if (extraCityInfo != null) {
                int tz1 = RemoteCasioWatchFeaturesService.getDstFlagTimeZone(mDstFlagValue);
                int tz2 = RemoteCasioWatchFeaturesService.getTimeZone(extraCityInfo
                        .getTimeZoneString(mDeviceType));
                if (tz1 == tz2) {
                    cityInfo = extraCityInfo;
                }
            }
        }

        View cityInfoView = findViewById(R.id.layout_city_info);
        TextView text = (TextView) cityInfoView.findViewById(R.id.text_city);
        text.setText(cityInfo.getCity());
        text = (TextView) cityInfoView.findViewById(R.id.text_country);
        text.setText(cityInfo.getCountry());
        DigitalClockView digitalClockView =
                (DigitalClockView) cityInfoView.findViewById(R.id.degitalclock_city_time);
        // The clock gets the chosen city with the device type so it can show that city's time.
        digitalClockView.setCityInfo(cityInfo, mDeviceType);
    }

    /**
     * ワールドタイム用の表示都市リストの更新を行います。<br>
     * 最新の都市情報とワールドタイムに登録されている都市リストを取得し、<br>
     * 名前が一致するものをアダプタにセットします。<br>
     * ワールドタイム用の「その他の都市」情報についても同様の処理を行います。<br> 
     */
    private void updateCityList() {

        // Does nothing before the service is bound; onServiceConnected calls this again once it
        // is.
        GattClientService gattClientService = getGattClientService();
        if (gattClientService == null) {
            return;
        }
        // 時計内のワールドタイム情報を取得
        WatchInfo watchInfo = gattClientService.getWatchInfo(mDevice);

        List<String> listCity = watchInfo.getWTCityList();
		List<CityInfo> list = new ArrayList<CityInfo>();
		// 都市情報を取得するためにアプリの都市情報を取得
		GshockplusApplication application = (GshockplusApplication) getApplication();
		List<CityInfo> allCity = application.getCityInfoList();
		
		// 時計内のワールドタイムの対応都市リストと、アプリ保持の都市情報リストを比較し、
		// 共通の都市のみリストに追加。
		for (String city : listCity) {
			for (CityInfo cityinfo : allCity) {
				if ((cityinfo.getCityType() == CityInfo.CityType.WT_APP)
						&& (city.equals(cityinfo.toString()))) {
					// The list keeps the watch's order; a name matching no WT_APP city by toString
					// is dropped, and only the first match is added.
					list.add(cityinfo);
					break;
				}
			}
		}
		// Replaces the adapter contents and notifies the list view.
		mCityListAdapter.setCityInfoList(list);

        // 時計内ワールドタイムのその他の都市情報を取得し、アプリ保持の都市情報リストから
        // 名前が一致する都市をその他の都市としてセット。
        String extraCity = watchInfo.getWTExtraCity();
		// When the watch reports no extra city, the previous extra city is kept; a reported name
		// with no matching city sets it to null.
		if (extraCity != null) {
            CityInfo city = null;
            for (CityInfo cityinfo : allCity) {
                if ((cityinfo.getCityType() == CityInfo.CityType.WT_APP) && (extraCity.equals(cityinfo.toString()))) {
                    city = cityinfo;
                    break;
                }
            }
            mCityListAdapter.setExtraCity(city);
        }
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions past the registered cities give null, which marks the trailing other city
            // row.
            CityInfo city = mCityListAdapter.getItem(position);
            Log.d(Log.Tag.USER, "onClick city=" + (city == null ? null : city.getCity()));
            if (city == null) {
            // その他の都市の場合にCityActivityを起動する
                startCityActivity();
            } else {
            // 通常の都市の場合にはCitySettingActivityを起動する
                startCitySettingActivity(city);
            }
        }
    };
    
    /**
     * CityActivityを開始します。<br>
     */
    private void startCityActivity() {
        Intent intent = new Intent(this, CityActivity.class);
        // Both city screens get the current flags and device type; onActivityResult reads updated
        // flags back under the same key.
        intent.putExtra("extra_dst_flag_value", mDstFlagValue);
        intent.putExtra("extra_device_type", mDeviceType);
        startActivityForResultUnMultiple(intent, REQUEST_CODE_CITY);
    }
    
    /**
     * CityInfoを引数としてCitySettingActivityを開始します。<br>
     * @param city CityInfo
     */
    private void startCitySettingActivity(CityInfo city) {
        Intent intent = new Intent(this, CitySettingActivity.class);
        intent.putExtra("extra_city_info", city);
        intent.putExtra("extra_dst_flag_value", mDstFlagValue);
        intent.putExtra("extra_device_type", mDeviceType);
        startActivityForResultUnMultiple(intent, REQUEST_CODE_CITY_SETTING);
    }


    /**
     * @see AlertDialogFragment.ICallback#onClickPositiveButton(int)
     */
    @Override
    public void onClickPositiveButton(int dialogNumber) {
        // エラーダイアログが閉じられたとき、画面を終了する
        if (dialogNumber == READ_ERROR_DIALOG_NO) {
            finish();
        }
    }

    /**
     * @see AlertDialogFragment.IDismissListener#onDismiss(int)
     */
    @Override
    public void onDismiss(int dialogNumber) {
        // エラーダイアログが閉じられたとき、画面を終了する
        if (dialogNumber == READ_ERROR_DIALOG_NO) {
            finish();
        }
    }
    
    /**
     * エラーダイアログ表示を行います。<br>
     * 処理が終わったら「READING..」のプログレスダイアログを閉じ、エラーダイアログを表示します。<br>
     * @param status ステータス情報
     */
    private void showReadErrorDialog(final int status) {
        // Callers include the timeout handler and the read listener path, so hiding progress and
        // opening the dialog are posted to the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // プログレスダイアログを消す
                showProgress(false);
                // エラーダイアログを開く
                showReadErrorDialog(status, READ_ERROR_DIALOG_NO);
            }
        });
    }
    
    /**
     * サマータイムフラグの読み取りリクエストを行います。<br>
     * サマータイムフラグ読み取りコールバックからのレスポンスによって<br>
     * サマータイムフラグを読み込み、表示都市情報の更新を行います。<br>
     * メッセージリクエストがタイムアウトした場合にタイムアウトダイアログを表示します。<br>
     * @param gattClientService GattClientService
     */
    private void requestReadWfsDstFlag(GattClientService gattClientService) {
        Log.d(Log.Tag.BLUETOOTH, "start requestReadWfsDstFlag");
        final RemoteCasioWatchFeaturesService service = gattClientService
                .getCasioWatchFeaturesService();
        // Without the watch features service the error dialog opens at once and no timeout is
        // armed.
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            // Service未発見
            showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        // コマンドレスポンスがタイムアウトしてないか確認（メッセージIDは1）
        @SuppressLint("HandlerLeak")
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // 一定時間(20秒)メッセージが来ない場合タイムアウトエラーダイアログを出す
                    showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };

        // Arms the timeout as message 1 after 20000 ms; while that message is still queued the
        // listener treats the read as awaited.
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase listener
                = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                    @Override
                    public void onReadDstFlag(final int status, final byte[] value) {
                        // The listener unregisters on its first callback, so it handles one read
                        // only.
                        service.removeListener(this);
                        // If message 1 is gone the timeout already fired and showed the error, so
                        // a late reply is dropped; otherwise removing it cancels the timeout.
                        if (!handler.hasMessages(1)) {
                            return;
                        }
                        handler.removeMessages(1);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Success replaces the flags, refreshes the panel and only then
                                // hides progress; any other status opens the error dialog with
                                // that status.
                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    mDstFlagValue = value;
                                    updateCityInfoLayout();
                                    showProgress(false);
                                } else {
                                // 読み取りエラー
                                    showReadErrorDialog(status);
                                }
                            }
                        });
                    }
                };
        // Registering before the read is issued means the reply cannot arrive before the listener
        // exists.
        service.addListener(listener);

        service.readCasioDstFlag();
    }

    /**
     * ワールドタイムの都市リストを表示するアダプタです。<br>
     * 登録都市の末尾に「その他の都市」の項目を表示します。<br>
     */
    private class CityListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater = LayoutInflater.from(WorldTimeActivity.this);;
        /**
         * Registered cities in watch order; the list object is final and only refilled by
         * setCityInfoList.
         */
        private final List<CityInfo> mCityList;
        /**
         * Matched other city or null; updateCityInfoLayout compares its time zone with the flag
         * zone.
         */
        private CityInfo mExtraCityInfo = null;

        public CityListAdapter() {
            mCityList = new ArrayList<CityInfo>();
        }

        public void setCityInfoList(List<CityInfo> list) {
            mCityList.clear();
            mCityList.addAll(list);
            notifyDataSetChanged();
        }

        public void setExtraCity(CityInfo cityInfo) {
            // Unlike setCityInfoList this does not notify, since the other city row always shows
            // the same fixed text.
            mExtraCityInfo = cityInfo;
        }

        public CityInfo getExtraCity() {
            return mExtraCityInfo;
        }

        @Override
        public int getCount() {
            // One extra row for the other city entry, so even an empty city list has a count of 1.
            return mCityList.size() + 1;
        }

        @Override
        public CityInfo getItem(int position) {
            // Returns null for the final row, which callers treat as the other city entry.
            return (position < mCityList.size()) ? mCityList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled; each branch below sets the icon visibility again, so a reused
                // row never keeps an old state.
                convertView = mInflater.inflate(R.layout.city_list_item, null);
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.image_country);
            TextView textView = (TextView) convertView.findViewById(R.id.text_city);

            CityInfo city = getItem(position);
            if (city == null) {
                imageView.setVisibility(View.INVISIBLE);
                textView.setText(R.string.other_city);

            } else {
                String fileName = city.getIconFileName();
                // An empty icon name hides the icon instead of looking it up.
                if (fileName.isEmpty()) {
                    imageView.setVisibility(View.INVISIBLE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    Resources res = getResources();
                    String packageName = getPackageName();
                    // The icon name is turned into a drawable id at run time; a name with no such
                    // drawable gives id 0.
                    int resId = res.getIdentifier(fileName, "drawable", packageName);
                    imageView.setImageResource(resId);
                }
                textView.setText(city.toString());
            }
            return convertView;
        }
    }
}
