/*
 * Lets the user pick a city from either a list or a map, shown as two custom action-bar tabs that
 * each host one fragment. The intent must carry the DST flag bytes and a device type; otherwise
 * the activity closes at once. The last chosen tab is saved in preferences and restored on the
 * next start. A chosen city opens CitySettingActivity with the same DST bytes and device type.
 * When that screen returns OK with DST bytes, they are passed back to this activity's caller and
 * this activity finishes.
 */
package com.dradania.gshockplus.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

public final class CityActivity extends GshockplusActivityBase {
    public static final String EXTRA_DST_FLAG_VALUE = "extra_dst_flag_value";
    public static final String EXTRA_DEVICE_TYPE = "extra_device_type";
    private static final String TAG_LIST = "list";
    private static final String TAG_MAP = "map";
    /**
     * Starts at 0, which is no tab view's id, so the first selectTab call always builds a
     * transaction.
     */
    private int mSelectTabResId = 0;

    // ActivityForResult用.
    private static final int REQUEST_CODE_CITY_SETTING = 1;

    private TabListener<CityListFragment> mListTabListener;
    private TabListener<CityMapFragment> mMapTabListener;
    private GshockplusUtil.DeviceType mDeviceType;

    /** 都市設定画面に渡すDSTフラグの値. */
    private byte[] mDstFlagValue;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View aView) {
            // タブ切り替えをおこなう
            selectTab(aView.getId());
        }
    };

    /**
     * コンストラクタ
     */
    public CityActivity() {
        super(ScreenType.CITY);
    }

    /**
     * オーバーライドメソッド
     */
    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        Intent intent = getIntent();
        mDstFlagValue = intent.getByteArrayExtra(EXTRA_DST_FLAG_VALUE);
        mDeviceType = (GshockplusUtil.DeviceType)intent.getSerializableExtra(EXTRA_DEVICE_TYPE);

        // DSTフラグ値とデバイス種別の情報が必要
        if (mDstFlagValue == null || mDeviceType == null) {
            finish();
            return;
        }

        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_custom_two_tabs);

        // カスタムビューの初期化をおこなう.
        findViewById(R.id.layout_tab1).setOnClickListener(mOnClickListener);
        findViewById(R.id.layout_tab2).setOnClickListener(mOnClickListener);
        ((TextView)findViewById(R.id.text_tab1)).setText(R.string.city_list);
        ((TextView)findViewById(R.id.text_tab2)).setText(R.string.city_map);

        // タブの初期化をおこなう.
        mListTabListener = new TabListener<CityListFragment>(this, TAG_LIST, CityListFragment.class);
        mMapTabListener = new TabListener<CityMapFragment>(this, TAG_MAP, CityMapFragment.class);

        // 前回選択していたタブを復元する.
        int selectedTabId = R.id.layout_tab1;
        String citySelectedTab = GshockplusPrefs.getCitySelectedTab(this);
        if (TAG_MAP.equals(citySelectedTab)) {
            selectedTabId = R.id.layout_tab2;
        }
        selectTab(selectedTabId);
    }

    @Override
    protected void onServiceConnected(GattClientService aService) {
        // Fragments are looked up by the tags TabListener gives them. A tab never shown has no
        // fragment and is skipped, while a detached one is still found and notified.
        CityListFragment cityListFragment = (CityListFragment)getFragmentManager().findFragmentByTag(TAG_LIST);
        if (cityListFragment != null) {
            cityListFragment.onServiceConnected(aService);
        }

        CityMapFragment cityMapFragment = (CityMapFragment)getFragmentManager().findFragmentByTag(TAG_MAP);
        if (cityMapFragment != null) {
            cityMapFragment.onServiceConnected(aService);
        }
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        if (aRequestCode == REQUEST_CODE_CITY_SETTING) {
            // A cancelled result or missing bytes keeps this screen open so another city can be
            // chosen.
            if (aResultCode == Activity.RESULT_OK && aData != null) {
                // DSTデータフラグID値を取得できたら、
                // このActivity側も閉じてしまう
                byte[] value = aData.getByteArrayExtra(EXTRA_DST_FLAG_VALUE);
                if (value != null) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_DST_FLAG_VALUE, value);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    /**
     * 都市設定画面へ遷移する
     */
    public void startCitySettingActivity(CityInfo aCityInfo) {
        // 引数でシティ情報とDSTフラグIDを渡す
        Intent intent = new Intent(this, CitySettingActivity.class);
        // The city key is a literal here, unlike the other two extras, which reuse this class's
        // constants.
        intent.putExtra("extra_city_info", aCityInfo);
        intent.putExtra(EXTRA_DST_FLAG_VALUE, mDstFlagValue);
        intent.putExtra(EXTRA_DEVICE_TYPE, mDeviceType);
        startActivityForResultUnMultiple(intent, REQUEST_CODE_CITY_SETTING);
    }

    private void selectTab(int aSelectResId) {
        // 現在選択しているidと同一は操作しない
        if (mSelectTabResId == aSelectResId) {
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        mSelectTabResId = aSelectResId;

        switch (aSelectResId) {
            case R.id.layout_tab1:
                findViewById(R.id.layout_tab1).setSelected(true);
                findViewById(R.id.layout_tab2).setSelected(false);
                // Selecting and unselecting go into the same transaction, so the swap happens in
                // one commit.
                mListTabListener.onTabSelected(fragmentTransaction);
                mMapTabListener.onTabUnselected(fragmentTransaction);
                // 選択タブを保存
                GshockplusPrefs.setCitySelectedTab(this, TAG_LIST);
                break;

            case R.id.layout_tab2:
                findViewById(R.id.layout_tab1).setSelected(false);
                findViewById(R.id.layout_tab2).setSelected(true);
                mListTabListener.onTabUnselected(fragmentTransaction);
                mMapTabListener.onTabSelected(fragmentTransaction);
                // 選択タブを保存
                GshockplusPrefs.setCitySelectedTab(this, TAG_MAP);
                break;

            default:
                break;
        }

        // The transaction is committed only after both tab listeners have added their steps.
        fragmentTransaction.commit();
    }

    /**
     * Holds one tab's fragment: it is created and added on first selection, then attached or
     * detached on later switches, so the same instance is reused.
     */
    private static class TabListener<T extends Fragment> {
        private Fragment mFragment = null;
        private final Activity mActivity;
        private final String mTag;
        private final Class<T> mClass;

        public TabListener(Activity aActivity, String aTag, Class<T> aClass) {
            mActivity = aActivity;
            mTag = aTag;
            mClass = aClass;
            // Reuse a fragment restored by the FragmentManager after recreation.
            mFragment = aActivity.getFragmentManager().findFragmentByTag(aTag);
        }

        public void onTabSelected(FragmentTransaction aFt) {
            Log.d(Log.Tag.USER, "onTabSelected mFragment=" + mFragment + ", " + mClass.getSimpleName());

            // 初回は生成して追加、以降はアタッチする
            if (mFragment == null) {
                // 親ActivityのFragmentManagerから追加する
                mFragment = Fragment.instantiate(mActivity, mClass.getName());
                // Adding under the tag lets the constructor and onServiceConnected find this
                // fragment again through the FragmentManager.
                aFt.add(android.R.id.content, mFragment, mTag);
            } else {
                aFt.attach(mFragment);
            }

        }

        public void onTabUnselected(FragmentTransaction aFt) {
            Log.d(Log.Tag.USER, "onTabUnselected mFragment=" + mFragment + ", " + mClass.getSimpleName());
            // 親ActivityのFragmentManagerからデタッチする
            if (mFragment != null) {
                // Detaching keeps the fragment in the manager but removes its view. A tab that was
                // never shown has nothing to detach.
                aFt.detach(mFragment);
            }
        }
    }
}
