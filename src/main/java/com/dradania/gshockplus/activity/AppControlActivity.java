/*
 * Shows the rows the watch's app control can point to: a spacer, an optional G'MIX row, the Music
 * row, apps stored in the database and an optional high-performance switch row. It writes the
 * chosen row's name to the connected watch over GATT. Setup happens in onServiceConnected. The
 * device type fixes the row positions through loadIndex and the adapter flags, a background task
 * loads the app list and prunes it, and supporting models read the BLE settings bytes into
 * mBLEValue. Each GATT request races a one-shot listener against a 20 s Handler message. One
 * shared progress dialog is owned by the highest-priority ShowProgressType.
 */
package com.dradania.gshockplus.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.AppControlInfo;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.ble.client.AppControlServer;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.gshockplus.ble.client.RemoteMoreAlertNotificationService;
import com.dradania.gshockplus.ble.client.RemoteMoreAlertNotificationService.IRemoteMoreAlertNotificationServiceListener;
import com.dradania.gshockplus.util.GMix;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;
import com.dradania.gshockplus.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * アプリ連携画面
 */
public class AppControlActivity extends GshockplusActivityBase implements
        AlertDialogFragment.ICallback, AlertDialogFragment.IDismissListener {

    /** Context Menu: 削除 */
    private static final int MENU_DELETE = 1;

    /** リスト先頭スペースの位置 */
    private static final int INDEX_SPACE = 0;

    /** 書き込みタイムアウト[ms] */
    private static final int REQUEST_TIMEOUT = 20000;

    /** ダイアログ番号: 通常のダイアログ */
    private static final int DEFAULT_DIALOG_NO = 0;

    /** ダイアログ番号: 外部音楽アプリダウンロードサイト起動ダイアログ */
    private static final int DIALOG_NUMBER_OPEN_DOWNLOAD_SITE = 1;

    /** ダイアログ番号: 読み込みエラーダイアログ */
    private static final int DIALOG_READ_ERROR = 2;

    /** ダイアログ番号: ハイパフォーマンス モード ON ダイアログ */
    private static final int DIALOG_HIGH_PERFORMANCE_ON = 3;

    /** ダイアログ番号: ハイパフォーマンス モード ON 再接続待ちダイアログ */
    private static final int DIALOG_HIGH_PERFORMANCE_ON_RECONNECT = 4;

    /** ダイアログ番号: ハイパフォーマンス モード OFF 再接続待ちダイアログ */
    private static final int DIALOG_HIGH_PERFORMANCE_OFF_RECONNECT = 5;

    /** プログレスのタイムアウト時間.[ms] */
    private static final long PROGRESS_TIMEOUT = 50000;

    /** G'MIXのインデックス */
    private int mIndexExMusic = -1;

    /** Musicのインデックス */
    private int mIndexMusic = -1;

    /** インストールされたアプリの最初のインデックス */
    private int mIndexFirstApps = -1;

    /** プログレス */
    private ProgressDialog mProgressDialog = null;

    /** プログレスを表示している種別 */
    private ShowProgressType mShowProgressType = null;

    /** アプリリストアダプタ */
    private AppListAdapter mAdapter;

    /** アプリ連携リスト */
    private final List<AppControlInfo> mAppControlInfos = new ArrayList<AppControlInfo>();

    /** UIハンドラ */
    private Handler mUiHandler;

    /** DBヘルパー */
    private GshockplusDBHelper mDbHelper;

    /** アプリ連携サーバ－リスナ－ */
    private final AppControlServer.IAppControlServerListener mAppControlServerListener =
            new AppControlServer.IAppControlServerListener() {
        // Closes the BLUETOOTH progress, including the one requestWriteWFSforBLE keeps open before
        // calling resetAppControl. It then redraws so the check mark follows the saved name.
        @Override
        public void onChangedAppControlName(String aAppName) {
            Log.d(Tag.USER, "onChangedAppControlName app=" + aAppName);
            // Server callbacks are moved to the UI thread before they touch the dialog or the
            // adapter.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(false, ShowProgressType.BLUETOOTH);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        // A newly registered app reloads the whole list from the database instead of inserting one
        // row.
        @Override
        public void onRegisterAppControl(String aAppName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new LoadAppControlInfoListTask().execute();
                }
            });
        }
    };

    /** ブロードキャストレシーバ */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Any package removal reloads the list, and the load task drops database entries whose
        // package is no longer installed.
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            new LoadAppControlInfoListTask().execute();
        }
    };

    /** プログレス閉じるタスク */
    private final Runnable mCloseProgressTask = new Runnable() {
        // Fallback posted by showProgress. After PROGRESS_TIMEOUT it closes whichever type owns
        // the dialog at that moment, so a lost callback cannot leave the spinner up for good.
        @Override
        public void run() {
            if (!isFinishing()) {
                showProgress(false, mShowProgressType);
            }
        }
    };

    /** 取得した設定値 */
    private byte[] mBLEValue = null;

    /** リストクリックリスナ (Switch)**/
    private final AdapterView.OnItemClickListener mOnItemClickListener =
            new AdapterView.OnItemClickListener() {
        // Rows for which isEnabled returns false (the spacer, the settings row, or every row on
        // fixed-music models) do not deliver item clicks, so they never reach switchControl.
        @Override
        public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
            switchControl(aPosition);
        }
    };

    /** マーククリックリスナ (Music)**/
    private final OnClickListener mMarkClickListener =
            new OnClickListener() {
        // Attached only to the mark on the Music row in getView.
        @Override
        public void onClick(View aView) {
            startMusicActivity();
        }
    };

    /** リスト長押しリスナ */
    private final AdapterView.OnItemLongClickListener mOnItemLongClickListener =
            new AdapterView.OnItemLongClickListener() {
        // Returning true consumes the long press, so only stored-app rows fall through to the
        // context menu registered in onCreate.
        @Override
        public boolean onItemLongClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
            Log.d(Tag.USER, "onItemLongClick view=" + aView);
            //インストールされたアプリの長押しのみメニューを表示
            return !mAdapter.isApps(aPosition);
        }
    };

    /**
     * コンストラクタ
     */
    public AppControlActivity() {
        // Starts as NO_DATA. onServiceConnected switches to a G'MIX or other screen type once a
        // device type is known.
        super(ScreenType.NO_DATA);
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setContentView(R.layout.activity_app_control);

        GshockplusApplication application = (GshockplusApplication) getApplication();
        mDbHelper = application.getDBHelper();
        mUiHandler = new Handler();

        // Provisional layout before the device type is known: there is no G'MIX row, so Music is
        // at 1 and apps start at 2.
        loadIndex(false);

        ListView lv = (ListView) findViewById(R.id.list_apps);
        // The adapter constructor reads the index fields and prefs through updateCheckedIndex, so
        // loadIndex must run first.
        mAdapter = new AppListAdapter();
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(mOnItemClickListener);
        lv.setOnItemLongClickListener(mOnItemLongClickListener);

        // Context menus come from long presses on this list, and onItemLongClick filters which
        // rows get one.
        registerForContextMenu(lv);

        //再度onServiceConnectedが呼ばれるかもしれないが、onDestroyが呼ばれた時
        //ダイアログが残ってクラッシュするのを防ぐため最初に追加
        showProgress(true, ShowProgressType.LOAD_LIST);
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mProgressDialog != null) {
            //onServiceConnectedでのshowDialogが残っているとクラッシュするためここで閉じる
            mProgressDialog.dismiss();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onServiceConnected(GattClientService aService) {
        // The type may be null. A null type gives the full layout without a settings row, the
        // other title, and no screen-type change.
        DeviceType type = aService.getConnectionDeviceType();

        boolean fixMusic = false;
        // Type B 2-key and 3-key models are fixed to Music: they get no G'MIX row, and isEnabled
        // disables every row.
        if ((type == DeviceType.GSHOCK_TYPE_B_2KEY) || (type == DeviceType.GSHOCK_TYPE_B_3KEY)) {
            fixMusic = true;
        }

        boolean supportedHP = false;
        if ((type != null) && (type.isEnableHighPerformanceMode())) {
            supportedHP = true;
        }

        // Example: a non-fixed model gets G'MIX at 1, Music at 2 and apps from 3. A fixed model
        // gets Music at 1 and apps from 2.
        loadIndex(!fixMusic);

        // setFixMusic must come first, because setShowAppControlSettings calls
        // notifyDataSetChanged, which recomputes the checked row using the fixed flag.
        mAdapter.setFixMusic(fixMusic);
        mAdapter.setShowAppControlSettings(supportedHP);

        if (type == DeviceType.GMIX_GBA_400) {
            setTitle(R.string.app_control_gmix);
        } else {
            setTitle(R.string.app_control_other);
        }

        // The load runs even when the service has no AppControlServer; in that case the task
        // yields an empty list.
        new LoadAppControlInfoListTask().execute();

        AppControlServer appControlServer = aService.getAppControlServer();
        if (appControlServer != null) {
            // Removed again in onServiceDisconnected, so the list only hears from the server while
            // the service is bound.
            appControlServer.addListener(mAppControlServerListener);
        }

        // Registered here and unregistered in onServiceDisconnected, so these two callbacks must
        // stay paired.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        registerReceiver(mBroadcastReceiver, intentFilter);

        // BLUETOOTH outranks the LOAD_LIST progress from onCreate. The spinner therefore stays up
        // until the settings read ends, even if the list finishes loading first.
        if (supportedHP) {
            showProgress(true, ShowProgressType.BLUETOOTH);
            requestReadWFSforBLE();
        }

        if (type != null) {
            if (type == DeviceType.GMIX_GBA_400) {
                setScreenType(ScreenType.APP_CONTROL_GMIX);
            } else {
                setScreenType(ScreenType.APP_CONTROL_OTHER);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onServiceDisconnected(GattClientService aService) {
        AppControlServer appControlServer = aService.getAppControlServer();
        if (appControlServer != null) {
            appControlServer.removeListener(mAppControlServerListener);
        }
        unregisterReceiver(mBroadcastReceiver);
    }

    /** {@inheritDoc} */
    @Override
    public void finish() {
        // Closes the dialog before super.finish, because showProgress does nothing once
        // isFinishing is true.
        showProgress(false, mShowProgressType);
        super.finish();
    }

    /**
     * Assigns positions after the spacer at 0: G'MIX only when aHasExclusiveMusic, then Music,
     * then the first stored app. A missing G'MIX row is -1, which isChecked never treats as
     * checked.
     */
    private void loadIndex(boolean aHasExclusiveMusic) {
        int index = INDEX_SPACE + 1;
        if (aHasExclusiveMusic) {
            mIndexExMusic = index;
            index++;
        } else {
            mIndexExMusic = -1;
        }
        mIndexMusic = index;
        index++;

        mIndexFirstApps = index;
    }

    /**
     * 長押しによって表示されるコンテキストメニュー
     */
    @Override
    public void onCreateContextMenu(ContextMenu aMenu, View aView,
                                    ContextMenuInfo aMenuInfo) {
        super.onCreateContextMenu(aMenu, aView, aMenuInfo);
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) aMenuInfo;
        int viewId = aView.getId();
        if (viewId == R.id.list_apps) {
            if (mAdapter.isApps(info.position)) {
                // Maps a list position to a list index. With apps starting at 3, a long press at 4
                // picks mAppControlInfos.get(1).
                int index = info.position - mIndexFirstApps;
                AppControlInfo aci = mAppControlInfos.get(index);
                aMenu.setHeaderTitle(aci.getAppName());
                aMenu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);
            }
        }
    }

    /**
     * コンテキストメニューの選択に応じて処理を行う
     *
     * @param aItem 選択されたメニュー
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        boolean ret = false;
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) aItem.getMenuInfo();
        switch (aItem.getItemId()) {
            case MENU_DELETE:
                // The row is checked again because the menu info's position is re-read at
                // selection time.
                if (mAdapter.isApps(info.position)) {
                    int index = info.position - mIndexFirstApps;
                    // Removed from memory and from the database before the redraw.
                    AppControlInfo aci = mAppControlInfos.remove(index);
                    mDbHelper.deleteAppControl(aci.getAppName());

                    // mCheckedIndex still holds the position from before the delete, because
                    // notifyDataSetChanged has not run yet. This tells whether the deleted app was
                    // the active target.
                    boolean affectChecked = mAdapter.isChecked(info.position);
                    if (affectChecked) {
                        // Writes Music to the watch so it does not keep pointing at the deleted
                        // app.
                        switchControl(mIndexMusic);
                    }
                    mAdapter.notifyDataSetChanged();
                }
                ret = true;
                break;

            default:
                ret = super.onContextItemSelected(aItem);
                break;
        }
        return ret;
    }

    /**
     * プログレスの表示・非表示を切り替える.
     *
     * @param aShow 表示／非表示
     */
    private void showProgress(boolean aShow, ShowProgressType aType) {
        // Both showing and hiding are skipped here, which is why finish closes the dialog before
        // calling super.
        if (isFinishing()) {
            //finish処理中は、ダイアログを出さないようにする
            return;
        }

        if (aShow) {
            // The higher priority takes ownership. Example: LOAD_LIST(0) is shown, then
            // BLUETOOTH(1), so BLUETOOTH owns it, and a later hide with LOAD_LIST is ignored.
            if ((mShowProgressType == null) || (mShowProgressType.mPriority < aType.mPriority)) {
                mShowProgressType = aType;
            }
            // Only one dialog exists. Repeated show calls only change the owner and keep the first
            // timeout.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(getString(R.string.waiting));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

                mUiHandler.postDelayed(mCloseProgressTask, PROGRESS_TIMEOUT);
            }
        } else {
            // Only the owning type can close the dialog; the fallback task passes whatever type
            // owns it.
            if (mShowProgressType == aType) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;

                    mUiHandler.removeCallbacks(mCloseProgressTask);
                    mShowProgressType = null;
                }
            }
        }
    }

    /**
     * ミュージック画面へ遷移する
     */
    private void startMusicActivity() {
        Intent intent = new Intent(this, MusicActivity.class);
        startActivityUnMultiple(intent);
    }

    /**
     * アプリがインストールされているか
     * @param aPackageName パッケージ名
     * @return true:インストールされている false:いない
     */
    private boolean isInstalledApplication(String aPackageName) {
        // getApplicationInfo throws NameNotFoundException for an absent package, and that
        // exception is the not-installed signal.
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getApplicationInfo(aPackageName, PackageManager.GET_META_DATA);
            installed = true;
        } catch (NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Dispatches on the dialog number. DEFAULT_DIALOG_NO, used by the music-choice, success and
     * write-error dialogs, has no action here.
     */
    @Override
    public void onClickPositiveButton(int aDialogNumber) {
        if (aDialogNumber == DIALOG_NUMBER_OPEN_DOWNLOAD_SITE) {
            startExMusicAppDownloadSiteActivity();
        } else if (aDialogNumber == DIALOG_READ_ERROR) {
            // A failed settings read closes the screen rather than showing the list without
            // mBLEValue.
            finish();
        } else if (aDialogNumber == DIALOG_HIGH_PERFORMANCE_ON) {
            //アプリ連携切り替え可能なら、直接書き込み
            if (GshockplusUtil.isEnableSwitchAppControl(this)) {
                requestWriteHighPerformance(true, false);
            } else {
                //再接続が必要なら再接続待ちダイアログを表示
                showDialog(R.string.reconnect_message, true, DIALOG_HIGH_PERFORMANCE_ON_RECONNECT);
            }
        } else if (aDialogNumber == DIALOG_HIGH_PERFORMANCE_ON_RECONNECT) {
            // The true second argument zeroes byte 9 of the written data. That sends the write
            // completion down the success-dialog path instead of resetAppControl.
            requestWriteHighPerformance(true, true);
        } else if (aDialogNumber == DIALOG_HIGH_PERFORMANCE_OFF_RECONNECT) {
            requestWriteHighPerformance(false, true);
        }
    }

    /**
     * Dismissing the read-error dialog or the ON warning acts like its positive button. Dismissing
     * a reconnect dialog only redraws, which rebuilds the switch from the unchanged mBLEValue and
     * so reverts the toggle.
     */
    @Override
    public void onDismiss(int aDialogNumber) {
        if (aDialogNumber == DIALOG_READ_ERROR) {
            finish();
        } else if (aDialogNumber == DIALOG_HIGH_PERFORMANCE_ON) {
            //アプリ連携切り替え可能なら、直接書き込み
            if (GshockplusUtil.isEnableSwitchAppControl(this)) {
                requestWriteHighPerformance(true, false);
            } else {
                //再接続が必要なら再接続待ちダイアログを表示
                showDialog(R.string.reconnect_message, true, DIALOG_HIGH_PERFORMANCE_ON_RECONNECT);
            }
        } else if (aDialogNumber == DIALOG_HIGH_PERFORMANCE_ON_RECONNECT) {
            mAdapter.notifyDataSetChanged();
        } else if (aDialogNumber == DIALOG_HIGH_PERFORMANCE_OFF_RECONNECT) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * アプリ連携を切り替える
     *
     * @param aPosition ポジション
     */
    private void switchControl(int aPosition) {
        // Needs a bound GATT service; without one a tap does nothing.
        GattClientService gattClientService = getGattClientService();
        if (gattClientService != null) {
            // isChecked returns false for -1, so a layout without a G'MIX row never sends the stop
            // broadcast.
            boolean affectExMusic = mAdapter.isChecked(mIndexExMusic);
            if (affectExMusic) {
                //切り替え前のミュージックアプリが外部音楽アプリなら
                //ブロードキャストを送信して、フロントの演奏を停止させる
                BluetoothDevice device = gattClientService.getConnectionDevice();
                if (device != null) {
                    GMix.sendGMixBroadcast(this, device, 0);
                }
            }

            String appName = getAppControlNameFromPosition(aPosition);

            // With G'MIX installed, picking Music opens a choice dialog and writes nothing.
            // Without it, the placeholder G'MIX row leads to the download-site dialog.
            if (GMix.isInstalledApplication(this)) {
                if (getString(R.string.gatt_name_of_application).equals(appName)) {
                    //Music再生を選択したときは、内部音楽アプリか外部音楽アプリか選択してもらう
                    showDialog(R.string.select_music_message, false, DEFAULT_DIALOG_NO);
                    return;
                }
            } else {
                //ダウンロードサイトへ誘導
                if ("-----".equals(appName)) {
                    showDialog(R.string.open_download_gmix_app_site_message,
                                    true, DIALOG_NUMBER_OPEN_DOWNLOAD_SITE);
                    return;
                }
            }

            // Every other row, including Music when G'MIX is absent, is written directly.
            requestWriteMansMoreAlertForLong(appName, false);
        }
    }

    /**
     * リストのポジションからアプリ連携の名称を取得する
     *
     * @param aPosition ポジション
     * @return アプリ連携の名称。取得できなかった場合はnull
     */
    private String getAppControlNameFromPosition(int aPosition) {
        // Returns null for positions that match no row, such as the spacer. When there is no G'MIX
        // row, -1 matches mIndexExMusic because both are -1.
        String appName = null;
        if (aPosition == mIndexMusic) {
            appName = getString(R.string.gatt_name_of_application);//Musicは内部であっても外部であっても名前は変わらない

        } else if (aPosition == mIndexExMusic) {
            if (GMix.isInstalledApplication(this)) {
                appName = "G'MIX";
            } else {
                appName = "-----";
            }
        } else if (aPosition >= mIndexFirstApps) {
            int index = aPosition - mIndexFirstApps;
            // Assumes the position lies inside the stored-app range; callers only pass enabled
            // rows or mCheckedIndex.
            AppControlInfo aci = mAppControlInfos.get(index);
            appName = aci.getAppName();
        }
        return appName;
    }

    /**
     * アプリ連携をリセットする
     */
    private void resetAppControl() {
        // Re-sends the checked row's name after a high-performance write. On failure it closes the
        // BLUETOOTH progress. Otherwise the progress stays open until onChangedAppControlName or
        // the 50 s fallback closes it.
        GattClientService gattClientService = getGattClientService();
        if (gattClientService == null) {
            showProgress(false, ShowProgressType.BLUETOOTH);
            return;
        }

        AppControlServer appControlServer = gattClientService.getAppControlServer();
        if (appControlServer == null) {
            showProgress(false, ShowProgressType.BLUETOOTH);
            return;
        }

        // The name comes from the current check mark, which reflects the prefs, not the last
        // tapped row.
        int checkedIndex = mAdapter.getCheckedIndex();
        String appName = getAppControlNameFromPosition(checkedIndex);

        GshockplusPrefs.setNameOfApplication(this, appName);
        appControlServer.switchAppControl(appName);
    }

    /**
     * アプリ連携名書き込みを行う
     * @param aValue 書き込む値
     * @param aFromReset リセットで書き込んだ場合はTrue
     */
    private void requestWriteMansMoreAlertForLong(final String aValue,
                                                  final boolean aFromReset) {
        Log.d(Tag.BLUETOOTH, "start requestWriteMansMoreAlertForLong");

        // Both service lookups happen before the progress is shown, so the early error returns
        // leave no spinner.
        final GattClientService gattClientService = getGattClientService();
        if (gattClientService == null) {
            Log.d(Tag.BLUETOOTH, "not found GattClientService.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        final RemoteMoreAlertNotificationService service =
                gattClientService.getMoreAlertNotificationService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found More Alert Notification Service.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        showProgress(true, ShowProgressType.BLUETOOTH);

        //書き込みタイムアウトの指定
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message aMessage) {
                if (aMessage.what == 1) {
                    showProgress(false, ShowProgressType.BLUETOOTH);
                    showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        // One-shot listener that unregisters itself on the first callback. If message 1 is already
        // gone, the timeout has fired and the result is dropped, so only one outcome is ever
        // reported.
        service.addListener(new IRemoteMoreAlertNotificationServiceListener() {
            @Override
            public void onWriteMoreAlertForLong(final int aStatus) {
                //タイムアウト防止のハンドラ処理を抹消
                service.removeListener(this);
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                    // UI work is posted to the main thread whichever thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false, ShowProgressType.BLUETOOTH);

                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                if (aFromReset) {
                                    showWriteSuccessDialog();
                                } else {
                                    // Saving the name is what moves the check mark, because
                                    // notifyDataSetChanged re-reads it through updateCheckedIndex.
                                    GshockplusPrefs.setAppControlName(AppControlActivity.this, aValue);
                                    mAdapter.notifyDataSetChanged();

                                    if ("G'MIX".equals(aValue)) {
                                        //G'MIXを起動し、開始処理を促す
                                        BluetoothDevice device =
                                                gattClientService.getConnectionDevice();
                                        if (device != null) {
                                            // Sends broadcast value 1 after choosing G'MIX,
                                            // whereas switchControl sends 0 when leaving it.
                                            GMix.sendGMixBroadcast(AppControlActivity.this,
                                                    device, 1);
                                        }
                                    }
                                }
                            } else {
                                showWriteErrorDialog(aStatus);
                            }
                        }
                    });
                }
            }
        });
        service.writeMoreAlertForLong(
                (byte) 10,
                (byte) 1,
                aValue);
    }

    /**
     * BLE機能値読み込みを行う
     */
    private void requestReadWFSforBLE() {
        Log.d(Tag.BLUETOOTH, "start requestReadWFSforBLE");

        // Unlike the writes, no progress is shown here; onServiceConnected shows BLUETOOTH before
        // calling.
        final GattClientService gattClientService = getGattClientService();
        if (gattClientService == null) {
            Log.w(Tag.BLUETOOTH, "not found GattClientService.");
            showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        final RemoteCasioWatchFeaturesService service =
                gattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found Watch Features Service.");
            showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        //読み込みタイムアウトの指定
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message aMessage) {
                if (aMessage.what == 1) {
                    showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        // Same one-shot pattern as the write: the listener removes itself, and a result that
        // arrives after the timeout is ignored.
        service.addListener(new RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForBLE(final int aStatus,
                                            final byte[] aValue,
                                            boolean aFindCharacteristic) {
                //タイムアウト防止のハンドラ処理を抹消
                service.removeListener(this);
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                showProgress(false, ShowProgressType.BLUETOOTH);
                                // Keeps a private copy of the callback's array. A non-null
                                // mBLEValue is what makes getView wire up the high-performance
                                // switch.
                                mBLEValue = Arrays.copyOf(aValue, aValue.length);
                                mAdapter.notifyDataSetChanged();
                            } else {
                                showReadErrorDialog(aStatus);
                            }
                        }
                    });
                }
            }
        });
        service.readCasioSettingForBLE();
    }

    /**
     * BLE読み込みエラーダイアログを表示する
     *
     * @param aStatus ステータス
     */
    private void showReadErrorDialog(final int aStatus) {
        // Closes the BLUETOOTH progress and shows the inherited error dialog as DIALOG_READ_ERROR,
        // so closing it finishes the activity. Posting through runOnUiThread lets it be called
        // from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false, ShowProgressType.BLUETOOTH);
                showReadErrorDialog(aStatus, DIALOG_READ_ERROR);
            }
        });
    }

    /**
     * 切り替えボタンでハイパフォーマンスモード設定書き込みを行う
     *
     * @param aEnable 有効化する場合は true
     * @param aDisconnect 接続しなおす場合は true
     */
    private void requestWriteHighPerformance(boolean aEnable, boolean aDisconnect) {
        // Requires a non-null mBLEValue. This holds because every caller is reached from the
        // switch listener, which getView sets only when mBLEValue is set. It edits a copy, so
        // mBLEValue changes only after a successful write.
        byte[] data = Arrays.copyOf(mBLEValue, mBLEValue.length);
        RemoteCasioWatchFeaturesService.setBLEHighPerformanceMode(data, aEnable);
        if (aDisconnect) {
            // A zero byte 9 makes the write completion show the success dialog instead of calling
            // resetAppControl.
            data[9] = 0;
        }
        requestWriteWFSforBLE(data);
    }

    /**
     * BLE値の書き込みを行う
     *
     * @param aValue 書き込み値
     */
    private void requestWriteWFSforBLE(final byte[] aValue) {
        Log.d(Tag.BLUETOOTH, "start requestWriteWFSforBLE");

        final GattClientService gattClientService = getGattClientService();
        if (gattClientService == null) {
            Log.d(Tag.BLUETOOTH, "not found GattClientService.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        final RemoteCasioWatchFeaturesService service =
                gattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Tag.BLUETOOTH, "not found Watch Features Service.");
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        showProgress(true, ShowProgressType.BLUETOOTH);

        //書き込みタイムアウトの指定
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message aMessage) {
                if (aMessage.what == 1) {
                    showProgress(false, ShowProgressType.BLUETOOTH);
                    showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        service.addListener(new RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForBLE(final int aStatus, boolean aFindCharacteristic) {
                //タイムアウト防止のハンドラ処理を抹消
                service.removeListener(this);
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean isDismissProgress = true;
                            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                                // Stores the written array itself, which is the copy built in
                                // requestWriteHighPerformance.
                                mBLEValue = aValue;
                                // A zero byte 9 ends with the success dialog and closes the
                                // spinner. A nonzero byte 9 keeps the spinner while
                                // resetAppControl re-sends the target.
                                if (aValue[9] == 0) {
                                    showWriteSuccessDialog();
                                } else {
                                    //プログレスダイアログは表示したままにする
                                    isDismissProgress = false;
                                    //アプリ連携設定の切り替えはここのタイミングでリクエストする
                                    resetAppControl();
                                }
                            } else {
                                showWriteErrorDialog(aStatus);
                            }
                            if (isDismissProgress) {
                                showProgress(false, ShowProgressType.BLUETOOTH);
                            }
                            // Redraws after every outcome so the switch matches mBLEValue, which
                            // reverts it after a failure.
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        service.writeCasioSettingForBLE(aValue);
    }

    /**
     * 書き込みエラーダイアログを表示する
     *
     * @param aStatus ステータス
     */
    private void showWriteErrorDialog(int aStatus) {
        // DEFAULT_DIALOG_NO is ignored by both onClickPositiveButton and onDismiss, so this dialog
        // triggers nothing further.
        showWriteErrorDialog(aStatus, DEFAULT_DIALOG_NO);
    }

    /**
     * 書き込み成功ダイアログを表示する
     */
    private void showWriteSuccessDialog() {
        showWriteSuccessDialog(DEFAULT_DIALOG_NO);
    }

    /** アプリリストアダプタ */
    private class AppListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        private final PackageManager mPackageManager;
        /**
         * Position of the row showing the check mark. updateCheckedIndex recomputes it on every
         * notifyDataSetChanged.
         */
        private int mCheckedIndex;
        private boolean mFixMusic;
        /**
         * Cached GMix.isInstalledApplication result, refreshed on each data change, that decides
         * how the Music row is drawn.
         */
        private boolean mIsInstallExMusic;
        /**
         * When true, one extra row for the high-performance switch is appended after the stored
         * apps.
         */
        private boolean mShowAppControlSettings;

        /**
         * コンストラクタ
         */
        public AppListAdapter() {
            mInflater =
                    (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPackageManager = getPackageManager();

            // Runs while the app list is empty and mFixMusic is false, so the first result is
            // Music, G'MIX or the G'MIX index.
            updateCheckedIndex();
        }

        /**
         * 演奏機能固定設定
         *
         * @param aFixMusic ミュージックで固定するならTrue
         */
        public void setFixMusic(boolean aFixMusic) {
            mFixMusic = aFixMusic;
        }

        /**
         * アプリ連携設定表示有効化
         *
         * @param aShow 表示する場合はTrue
         */
        public void setShowAppControlSettings(boolean aShow) {
            mShowAppControlSettings = aShow;
            findViewById(R.id.divider).setVisibility(aShow ? View.GONE : View.VISIBLE);
            notifyDataSetChanged();
        }

        /**
         * Maps the saved name to a row. Fixed models always check Music. Otherwise the saved name
         * selects Music, G'MIX or a stored app, and the G'MIX index is used when no name matches
         * or none is saved. Example: apps start at 3 and the name equals the second stored app,
         * giving 4.
         */
        private void updateCheckedIndex() {
            if (mFixMusic) {
                mCheckedIndex = mIndexMusic;
            } else {
                mCheckedIndex = mIndexExMusic;
                String appName = GshockplusPrefs.getAppControlName(AppControlActivity.this);
                if (appName != null) {
                    String music = getString(R.string.gatt_name_of_application);
                    if (appName.equals(music)) {
                        mCheckedIndex = mIndexMusic;
                    } else if (appName.equals("G'MIX")) {
                        mCheckedIndex = mIndexExMusic;
                    } else {
                        for (int i = 0; i < mAppControlInfos.size(); i++) {
                            AppControlInfo aci = mAppControlInfos.get(i);
                            String name = aci.getAppName();
                            if (appName.equals(name)) {
                                mCheckedIndex = mIndexFirstApps + i;
                                break;
                            }
                        }
                    }
                }
            }
        }

        /**
         * チェックされているアイテムの位置を取得する
         *
         * @return アイテムの位置。どのアイテムもチェックされていない場合は-1
         */
        public int getCheckedIndex() {
            return mCheckedIndex;
        }

        /**
         * 選択されたリストアイテムか判断する
         *
         * @param aPosition ポジション
         * @return true:選択されている false:されていない
         */
        public boolean isChecked(int aPosition) {
            // Negative positions are never checked, so a -1 G'MIX index never matches a -1
            // mCheckedIndex.
            return (aPosition >= 0) && (aPosition == mCheckedIndex);
        }

        /**
         * Stored-app rows run from mIndexFirstApps up to, but not including, the settings row when
         * it is shown.
         */
        public boolean isApps(int aPosition) {
            boolean ret;
            if (mShowAppControlSettings) {
                ret = (mIndexFirstApps <= aPosition) && (aPosition < getCount() - 1);
            } else {
                ret = mIndexFirstApps <= aPosition;
            }
            return ret;
        }

        @Override
        public Object getItem(int aPosition) {
            // There are no item objects; callers work with positions and mAppControlInfos.
            return null;
        }

        @Override
        public long getItemId(int aPosition) {
            return aPosition;
        }

        @Override
        public int getCount() {
            // Example: with a G'MIX row (apps start at 3), two stored apps and the settings row,
            // the count is 3 + 2 + 1 = 6, positions 0 to 5.
            int ret = 0
                    + mIndexFirstApps
                    + mAppControlInfos.size();
            if (mShowAppControlSettings) {
                ret += 1;
            }
            return ret;
        }

        @Override
        public boolean isEnabled(int aPosition) {
            boolean ret;
            // Fixed-music models get a read-only list: every row is disabled, so taps never reach
            // switchControl.
            if (mFixMusic) {
                ret = false;
            } else {
                if (mShowAppControlSettings) {
                    // In the example above only positions 1 to 4 are tappable; the spacer and the
                    // settings row are excluded.
                    ret = (INDEX_SPACE < aPosition) && (aPosition < getCount() - 1);
                } else {
                    ret = INDEX_SPACE < aPosition;
                }
            }
            return ret;
        }

        @Override
        public void notifyDataSetChanged() {
            // After notifying observers, refreshes the install flag and the check mark so later
            // getView calls see current prefs and packages.
            super.notifyDataSetChanged();

            mIsInstallExMusic = GMix.isInstalledApplication(AppControlActivity.this);
            updateCheckedIndex();
        }

        @Override
        public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
            // aConvertView is not reused. Each call inflates a fresh row, so every redraw rebuilds
            // the switch and its listener from mBLEValue.
            View view;
            if (aPosition == INDEX_SPACE) {
                view = mInflater.inflate(R.layout.app_control_list_top, null);
            } else if (mShowAppControlSettings && (aPosition == getCount() - 1)) {
                view = mInflater.inflate(R.layout.app_control_list_settings, null);

                // Until the settings have been read, the switch is shown without a state or a
                // listener.
                if (mBLEValue != null) {
                    Switch switchHP = (Switch) view.findViewById(R.id.switch_high_performance);
                    //EventListenerとの矛盾が起こらないよういったんnullに初期化してから値をセットする
                    switchHP.setOnCheckedChangeListener(null);
                    // The state comes from mBLEValue, not from the last toggle, so any redraw
                    // shows the value last read or written.
                    switchHP.setChecked(
                            RemoteCasioWatchFeaturesService.isBLEHighPerformanceMode(mBLEValue));
                    switchHP.setOnCheckedChangeListener(new CompoundButton.
                                                                OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton aButtonView,
                                                     boolean aIsChecked) {
                            Log.d(Tag.USER,
                                 "on HighPerformance checked changed. checked=" + aIsChecked);
                            // Turning on first needs the battery warning dialog. Turning off
                            // writes directly when switching is allowed, or goes through the
                            // reconnect dialog.
                            if (aIsChecked) {
                                //ハイパフォーマンストグルONでダイアログ表示
                                showDialog(R.string.warning_battery_message,
                                           false, DIALOG_HIGH_PERFORMANCE_ON);
                            } else {
                                if (GshockplusUtil.isEnableSwitchAppControl(AppControlActivity.this)) {
                                    //アプリ連携切り替え可能なら、直接書き込み
                                    requestWriteHighPerformance(false, false);
                                } else {
                                    //再接続が必要なら再接続待ちダイアログを表示
                                    showDialog(R.string.reconnect_message,
                                               true, DIALOG_HIGH_PERFORMANCE_OFF_RECONNECT);
                                }
                            }
                        }
                    });

                }
            } else {
                view = mInflater.inflate(R.layout.app_control_list_item, null);
                View imageCheck = view.findViewById(R.id.image_check);
                ImageView imageAppIcon = (ImageView) view.findViewById(R.id.image_app_icon);
                TextView textAppCtrlName = (TextView) view.findViewById(R.id.text_app_ctrl_name);
                TextView textAppName = (TextView) view.findViewById(R.id.text_app_name);
                View spaceNoMark = view.findViewById(R.id.space_no_mark);
                View imageMark = view.findViewById(R.id.image_mark);

                // The spacer and settings rows never get here, so only G'MIX, Music and stored-app
                // rows can show the check.
                imageCheck.setVisibility((isChecked(aPosition)) ? View.VISIBLE : View.INVISIBLE);

                if (aPosition == mIndexMusic) {
                    textAppCtrlName.setText(R.string.gatt_name_of_application);
                    textAppName.setText(R.string.music);
                    imageAppIcon.setVisibility(View.GONE);
                    spaceNoMark.setVisibility(View.GONE);
                    imageMark.setOnClickListener(mMarkClickListener);

                    //固定ミュージックでなく、
                    //G'MIXがインストールされている場合は非表示
                    if (!mFixMusic && mIsInstallExMusic) {
                        // When G'MIX is installed and selectable, Music is drawn in the sub text
                        // color and without the mark that opens MusicActivity.
                        textAppCtrlName.setTextColor(getResources().getColor(R.color.text_sub));
                        imageMark.setVisibility(View.GONE);
                    }

                } else if (aPosition == mIndexExMusic) {
                    // Drawn the same whether or not G'MIX is installed;
                    // getAppControlNameFromPosition decides whether choosing it writes or offers
                    // the download site.
                    textAppCtrlName.setText("G'MIX");
                    textAppName.setText(R.string.exclusive_music_player_app_name);
                    imageAppIcon.setVisibility(View.GONE);
                    imageMark.setVisibility(View.GONE);

                } else if (aPosition >= mIndexFirstApps) {
                    int index = aPosition - mIndexFirstApps;
                    AppControlInfo aci = mAppControlInfos.get(index);
                    Drawable icon = null;
                    CharSequence name = aci.getAppName();
                    // Entries with a package name show the installed app's icon and label. If the
                    // lookup fails, or there is no package name, the row falls back to the stored
                    // name with no icon.
                    if (aci.getPackageName() != null) {
                        try {
                            ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(
                                    aci.getPackageName(),
                                    PackageManager.GET_META_DATA);
                            icon = applicationInfo.loadIcon(mPackageManager);
                            name = applicationInfo.loadLabel(mPackageManager);
                        } catch (NameNotFoundException e) {
                            Log.d(Tag.OTHER, "Application is not found. app:" + aci.getPackageName());
                        }
                    }

                    textAppCtrlName.setText(aci.getAppName());
                    imageAppIcon.setImageDrawable(icon);
                    textAppName.setText(name);
                    imageMark.setVisibility(View.GONE);
                }
            }

            return view;
        }
    }

    /** アプリ連携リストを読み込む非同期処理 */
    private final class LoadAppControlInfoListTask
                                    extends AsyncTask<Void, Void, List<AppControlInfo>> {

        /**
         * Joins the shared dialog as LOAD_LIST. If BLUETOOTH already owns it, both this call and
         * the hide in onPostExecute leave it alone.
         */
        @Override
        protected void onPreExecute() {
            showProgress(true, ShowProgressType.LOAD_LIST);
        }

        @Override
        protected List<AppControlInfo> doInBackground(Void... aParams) {
            List<AppControlInfo> result;
            // Runs off the UI thread. Without a service or server, the result is an empty list
            // that is only copied from later.
            GattClientService gattClientService = getGattClientService();
            if (gattClientService == null) {
                result = Collections.emptyList();
            } else {
                AppControlServer server = gattClientService.getAppControlServer();
                if (server == null) {
                    result = Collections.emptyList();
                } else {
                    //アプリ連携リストを取得する
                    result = mDbHelper.getAppControlInfoList();
                    Iterator<AppControlInfo> iter = result.iterator();

                    //アンインストールされているアプリをリストから外す
                    while (iter.hasNext()) {
                        AppControlInfo info = iter.next();
                        String packageName = info.getPackageName();
                        // Entries without a package name are always kept. Only entries whose
                        // package lookup fails are dropped, from both the returned list and the
                        // database.
                        if (packageName != null) {
                            if (!isInstalledApplication(packageName)) {
                                iter.remove();
                                mDbHelper.deleteAppControl(info.getAppName());
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<AppControlInfo> aResult) {
            showProgress(false, ShowProgressType.LOAD_LIST);

            // Replaces the shared list on the UI thread; the redraw then recomputes the checked
            // row against the new entries.
            mAppControlInfos.clear();
            mAppControlInfos.addAll(aResult);
            mAdapter.notifyDataSetChanged();
        }
    }

    /** プログレス表示種別 */
    private enum ShowProgressType {
        /**
         * In showProgress a higher mPriority takes over the shared dialog, and only the owning
         * type can close it.
         */
        LOAD_LIST(0),
        BLUETOOTH(1);

        public final int mPriority;

        private ShowProgressType(int aPriority) {
            mPriority = aPriority;
        }
    }
}
