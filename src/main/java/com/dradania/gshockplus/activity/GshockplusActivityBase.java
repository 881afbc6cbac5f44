/*
 * Base activity for the app's screens. It binds to the GATT client service in onCreate and, unless
 * its ActivityType is KEEP, finishes itself when the connection or Bluetooth state changes. Once
 * the service connects, it can ask the user to turn on Bluetooth and location, then calls the
 * subclass hook and runs any deferred check for other apps connected to the watch. When this
 * screen finishes, or starts another screen of the same package, a pending check is handed on
 * through a static flag. It also offers dialogs that wait for onResume, a single progress dialog,
 * action bar fragments swapped under one tag, throttled activity starts and screen tracking.
 */
package com.dradania.gshockplus.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.location.LocationSettings;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;
import com.dradania.gshockplus.view.AlertDialogFragment;

public abstract class GshockplusActivityBase extends Activity {

	/**
	 * Boolean intent extra that startTopActivity and startGuidanceSelectDeviceActivity set. When
	 * it is true, the started screen checks Bluetooth and location once the service connects.
	 */
	private static final String EXTRA_CHECK_BLUETOOTH_ENABLED = "extra_check_bluetooth_enabled";

	/**
	 * Saved-state key. For non-KEEP screens onSaveInstanceState always writes true here, so a
	 * recreated screen checks whether the watch is still connected.
	 */
	private static final String KEY_CHECK_CONNECTING = "key_check_connecting";
	/**
	 * Request code that links the system Bluetooth enable request to its result in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_BLUETOOTH_ENABLE = 9999;
	/**
	 * Throttle window in uptime milliseconds for the startActivity wrappers.
	 */
	private static final long START_ACTIVITY_UN_MULTIPLE_MARGIN = 1000;

	/**
	 * Set only from the binding callback and read through getGattClientService. It stays null
	 * until the first successful connection callback.
	 */
	private GattClientService mService = null;
	/**
	 * The order of steps matters. A recreated screen is first checked for a lost connection and,
	 * if so, finishes before mService is stored. mService must be set before the Bluetooth and
	 * location check, because isNeedLocationSettingsForScan reads it through getGattClientService.
	 * The subclass hook runs next, then any deferred other-app check, then listener registration.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName aName, final IBinder aService) {
			// A screen that is already finishing ignores the binding entirely, so mService stays
			// null and no listener is added.
			if (!isFinishing()) {
				GattClientService service = ((GattClientService.LocalBinder) aService).getService();
				// mIsCheckConnecting is true only after restoring from saved state. It is cleared
				// before use, so later reconnections skip this check.
				if ( mIsCheckConnecting ) {
					mIsCheckConnecting = false;

					if (service.getConnectionState() == GattClientService.ConnectionState.DISCONNECTED) {
						finish();
						return;
					}
				}

				mService = service;

				final Intent intent = getIntent();
				final boolean checkBluetoothEnabled = null!=intent
					&& intent.getBooleanExtra(EXTRA_CHECK_BLUETOOTH_ENABLED, false);
				if (checkBluetoothEnabled) {
					startRequestBluetoothEnableActivityIfNeeded();
				}
				GshockplusActivityBase.this.onServiceConnected(mService);

				if ( mCheckDisconnectOtherAppOnServiceConnected ) {
					mCheckDisconnectOtherAppOnServiceConnected = false;
					checkDisconnectOtherApp();
				}

				// KEEP screens never register the listener, so neither state callback can finish
				// them.
				if ( mActivityType != ActivityType.KEEP ) {
					mService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			mService = null;
		}
	};

	/**
	 * Both callbacks post to the UI thread through runOnUiThread, so finish always runs there,
	 * whatever thread delivers the event.
	 */
	private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {

		@Override
		public void onConnectionStateChange(final BluetoothDevice device,
										final int status, final GattClientService.ConnectionState newState, int aErrorMessageId) {
			// Every connection state change finishes the screen, whatever the new state, status or
			// error id.
			final Activity that = GshockplusActivityBase.this;
			that.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!that.isFinishing()) {
						finish();
					}
				}
			});
		}

		@Override
		public void onBluetoothStateChange(final int state) {
			// Only STATE_OFF acts. FINISH_AUTO screens finish when Bluetooth goes off.
			// FINISH_ON_CHANGE_CONNECTION screens stay open and finish only on a connection
			// change.
			final Activity that = GshockplusActivityBase.this;
			that.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (state == BluetoothAdapter.STATE_OFF){
						if (!that.isFinishing() && mActivityType != ActivityType.FINISH_ON_CHANGE_CONNECTION) { // finish
							finish();
						}
					}
				}
			});
		}

		@Override
		public void onChangedAdvertiseState(WatchInfo aWatchInfo) {}
	};

	/**
	 * Sent to analytics in onStart. It can be replaced later with setScreenType.
	 */
	private ScreenType mScreenType;

	/**
	 * Chooses which service events close the screen. Whether the listener is registered at all
	 * depends on this value.
	 */
	protected enum ActivityType {
		KEEP,		    // 画面 KEEP
		FINISH_AUTO,	// 切断から自動的にFinishする（デフォルト）
		FINISH_ON_CHANGE_CONNECTION, // Connection 切り替え時のみFinish
	}

	private final ActivityType mActivityType;

	/**
	 * Becomes true at the first onStart. After that, setScreenType reports immediately instead of
	 * waiting for onStart.
	 */
	private boolean mIsCalledOnStart = false;

	/**
	 * Restored from the saved-state bundle and consumed by the first binding callback.
	 */
	private boolean mIsCheckConnecting = false;

	/**
	 * True between onResume and onPause. isForeground returns it, and the dialog helpers use it to
	 * decide between showing now and deferring.
	 */
	private boolean mEnableUserEvent = false;

	/**
	 * Holds at most one deferred dialog. A later deferred call replaces an earlier one, so only
	 * the last request made in the background is shown on resume.
	 */
	private Runnable mShowDialogTask = null;

	/**
	 * Fragment currently providing the action bar item. It may be null even when the
	 * FragmentManager holds one, for example after recreation, so the helpers also look it up by
	 * tag.
	 */
	private Fragment mMenuFragment = null; // ActionBar アイコン表示機能
	private ProgressDialog mProgressDialog = null;// プログレス表示


	/**
	 * Activity connect Complete。<br>
	 * サービスに格納されたGattClientServiceが存在するようになる
	 * @param aGattClientService GattClientService
	 */
	protected void onServiceConnected(GattClientService aGattClientService){}

	/**
	 * サービス切断
	 * @param aGattClientService GattClientService
	 */
	protected void onServiceDisconnected(GattClientService aGattClientService){}

	/**
	 * GATTサービスを呼び出す。切断されていたらnull
	 * @return GATTサービス
	 */
	protected GattClientService getGattClientService(){
		return mService;
	}

	/**
	 * 接続しているDevice 種別を取得する
	 * @return DeviceType
	 */
	protected GshockplusUtil.DeviceType getConnectedDeviceType(){
		// Returns null when the service is not bound yet. Otherwise the service itself decides the
		// device type.
		return (mService == null)? null : mService.getConnectionDeviceType();
	}

	public GshockplusActivityBase(ScreenType aScreenType){
		// Screens built with this constructor finish automatically on connection and Bluetooth-off
		// events.
		this(aScreenType, ActivityType.FINISH_AUTO);
	}

	public GshockplusActivityBase(ScreenType aScreenType, ActivityType aActivityType) {
		mScreenType = aScreenType;
		mActivityType = aActivityType;
	}

	@Override
	protected void onCreate(final Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		Log.d(Tag.USER, "onCreate " + this.getClass().getSimpleName());

		// ActionBarに戻るアイコンをつける
		ActionBar actionBar = getActionBar();
		if ( null!=actionBar ) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Binding starts here; onServiceConnected of mServiceConnection receives the result.
		GattClientService.bindService(this, mServiceConnection);

		// Consumes the static flag set by the previous screen in finish or
		// putCheckDisconnectOtherAppExtraIfNeeded. If the service is not bound yet,
		// checkDisconnectOtherApp defers itself to onServiceConnected.
		if ( sCheckDisconnectOtherApp ) {
			sCheckDisconnectOtherApp = false;
			checkDisconnectOtherApp();
		}

		if ( null!=aSavedInstanceState ) {
			mIsCheckConnecting = aSavedInstanceState.getBoolean(KEY_CHECK_CONNECTING);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle aOutState) {
		super.onSaveInstanceState(aOutState);

		// 'Keep' 以外は必要、onCreate() 時に
		if ( mActivityType != ActivityType.KEEP ) {
			// Always true, not the current field value. Any non-KEEP screen restored from state
			// therefore re-checks the connection once the service binds.
			aOutState.putBoolean(KEY_CHECK_CONNECTING, true);
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing before the window goes away keeps the progress dialog from outliving the
		// activity.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		if (mService != null) {
			// The hook runs only if a service was ever delivered. unbindService is called either
			// way.
			mService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
			onServiceDisconnected(mService);
		}
		unbindService(mServiceConnection);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(Tag.USER, "onStart " + this.getClass().getSimpleName());
		mIsCalledOnStart = true;
		// The screen is reported on every start, including each return from another screen.
		sendScreenTracker(mScreenType);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mEnableUserEvent  = true;
		// Shows the dialog that was requested while the screen was in the background, at most
		// once.
		if ( null!=mShowDialogTask ) {
			mShowDialogTask.run();
			mShowDialogTask = null;
		}
	}

	protected boolean isForeground() {
		return mEnableUserEvent;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mEnableUserEvent = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		// The action bar up arrow enabled in onCreate simply closes the screen.
		case android.R.id.home:
			finish();
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		super.onActivityResult(aRequestCode, aResultCode, aData);

		if (aRequestCode == REQUEST_CODE_BLUETOOTH_ENABLE) {
			// After the user turns Bluetooth on, the location setting is checked too. A refusal
			// leads to nothing further.
			if (aResultCode == RESULT_OK) {
				if ( isNeedLocationSettingsForScan() ) { // 端末のLocation設定の確認を行う

					showRequestLocationEnableDialog();
				}
			}
		}
	}

	/**
	 * ScreenTypeの設定
	 * @param aScreenType ScreenType
	 */
	protected void setScreenType(ScreenType aScreenType) {
		mScreenType = aScreenType;

		// 既に画面遷移済みの場合は、すぐにスクリーン情報送信
		if (mIsCalledOnStart) {
			// Before the first onStart, storing the type is enough, because onStart will send it.
			sendScreenTracker(aScreenType);
		}
	}

	/**
	 * スクリーン情報送信
	 * @param aScreenType ScreenType
	 */
	protected void sendScreenTracker(ScreenType aScreenType){
		GshockplusApplication application = (GshockplusApplication)getApplication();
		application.getAnalytics().sendScreenTracker(aScreenType);
	}

	/**
	 * Picker表示を設定する。
	 * @param aViewGroup PickerのViewGroup
	 */
	protected void updatePickerView(ViewGroup aViewGroup){
		// Walks the tree depth first. Nested groups are searched, and each EditText found gets no
		// soft input and no focus, so it cannot be typed into. getDimension returns pixels, which
		// is why the size is set with COMPLEX_UNIT_PX.
		int count = aViewGroup.getChildCount();
		Resources res = getResources();
		for (int i = 0; i < count; i++) {
			View view = aViewGroup.getChildAt(i);
			if (view instanceof ViewGroup) {
				updatePickerView((ViewGroup)view);
			} else if (view instanceof EditText) {
				EditText editText = (EditText)view;
				editText.setRawInputType(InputType.TYPE_NULL);
				editText.setFocusable(false);

				float textSize = res.getDimension(R.dimen.picker_text_size);
				editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			}
		}
	}

	/**
	 * 再帰的にView要素すべてにEnabledを設定します。<br>
	 * ViewGroup自体も変更されます。
	 * @param aViewGroup 変更対象のViewGroup
	 * @param aEnabled setEnabledに設定する値。trueが活性、falseで非活性になります。
	 */
	protected void setDeepEnabled(ViewGroup aViewGroup, boolean aEnabled) {
		// The group itself is changed before its children, and nested groups are handled through
		// recursion.
		aViewGroup.setEnabled(aEnabled);
		int count = aViewGroup.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = aViewGroup.getChildAt(i);
			if (view instanceof ViewGroup) {
				setDeepEnabled((ViewGroup)view, aEnabled);
			} else {
				view.setEnabled(aEnabled);
			}
		}
	}

	/**
	 * ActionBar の メニューアイコンを表示する
	 * @param aIconRes アイコンリソースID
	 * @param aTitleRes 表示文字リソースID (Accessibility対応用)
	 */
	protected void setActonBarMenuIcon(int aIconRes, int aTitleRes) {
		// Removing the old fragment and adding the new one happen in one transaction, so only one
		// action bar item is ever attached. Both fragment classes use MenuFragment.TAG, so either
		// kind is found and replaced.
		if ( !isFinishing() ) {
			FragmentManager manager = getFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			if (mMenuFragment == null) {
				mMenuFragment = manager.findFragmentByTag(MenuFragment.TAG);
			}
			if (mMenuFragment != null) {
				transaction.remove(mMenuFragment);
			}
			mMenuFragment = MenuFragment.newInstance(aIconRes, aTitleRes);
			transaction.add(mMenuFragment, MenuFragment.TAG); // アイコンをセット

			transaction.commitAllowingStateLoss();// onSaveInstanceState 後でも例外にならないよう commitAllowingStateLoss で処理する
		}
	}

	/**
	 * setActonBarMenuIcon()で表示したアイコンのタッチイベント
	 */
	protected void onClickedActionBarMenuIcon() {}

	/**
	 * ActionBarのMenuのProgressを設定する。
	 */
	protected void setActionBarProgressMenuIcon() {
		// Works like setActonBarMenuIcon, but puts a disabled spinner item in place of an icon.
		if ( !isFinishing() ) {
			FragmentManager manager = getFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			if (mMenuFragment == null) {
				mMenuFragment = manager.findFragmentByTag(MenuFragment.TAG);
			}
			if (mMenuFragment != null) {
				transaction.remove(mMenuFragment);
			}
			mMenuFragment = new ProgressMenuFragment();
			transaction.add(mMenuFragment, MenuFragment.TAG); // アイコンをセット

			transaction.commitAllowingStateLoss();// onSaveInstanceState 後でも例外にならないよう commitAllowingStateLoss で処理する
		}
	}

	/**
	 * ActionBarのアイコン表示を削除する
	 */
	protected void removeActonBarMenuIcon() {
		// Nothing is committed when no fragment is attached under the tag.
		if ( !isFinishing() ) {
			FragmentManager manager = getFragmentManager();
			if (mMenuFragment == null) {
				mMenuFragment = manager.findFragmentByTag(MenuFragment.TAG);
			}
			if (mMenuFragment != null) {
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.remove(mMenuFragment);
				mMenuFragment = null;

				transaction.commitAllowingStateLoss();// onSaveInstanceState 後でも例外にならないよう commitAllowingStateLoss で処理する
			}
		}
	}

	/**
	 * ダイアログの表示
	 * @param aMessageId メッセージ文字ID
	 * @param aHasNegativeButton NegativeButton の表示
	 * @param aDialogNumber 表示されたダイアログ番号
	 */
	protected void showDialog(final int aMessageId, final boolean aHasNegativeButton, final int aDialogNumber){
		// In the foreground the dialog is shown at once. Otherwise the call is stored as a task,
		// and onResume re-runs it through this same method.
		if (isForeground()) {
			AlertDialogFragment fragment = AlertDialogFragment.newInstance(aMessageId, aHasNegativeButton, aDialogNumber);
			fragment.show(getFragmentManager());
		} else {
			mShowDialogTask = new Runnable() {

				@Override
				public void run() {
					showDialog(aMessageId, aHasNegativeButton, aDialogNumber);
				}

			};
		}
	}

	/**
	 * ダイアログの表示
	 * @param aMessage メッセージ
	 * @param aHasNegativeButton NegativeButton の表示
	 * @param aDialogNumber 表示されたダイアログ番号
	 */
	protected void showDialog(final String aMessage, final boolean aHasNegativeButton, final int aDialogNumber){
		// Same deferral as the message-id variant. Both variants share the single mShowDialogTask
		// slot.
		if (isForeground()) {
			AlertDialogFragment fragment = AlertDialogFragment.newInstance(aMessage, aHasNegativeButton, aDialogNumber);
			fragment.show(getFragmentManager());
		} else {
			mShowDialogTask = new Runnable() {

				@Override
				public void run() {
					showDialog(aMessage, aHasNegativeButton, aDialogNumber);
				}

			};
		}
	}

	/**
	 * ダイアログのキャンセル
	 */
	protected void dismissDialog(){
		// In the background there is no shown dialog to delete, so only the pending one is
		// dropped.
		if (isForeground()) {
			AlertDialogFragment.deleteDialogFragment(getFragmentManager());
		} else {
			mShowDialogTask = null;
		}
	}

	/**
	 * Progressの表示
	 * @param aShow true:表示 false:非表示
	 */
	protected void showProgress(boolean aShow) {
		showProgress(aShow, R.string.waiting);
	}

	/**
	 * Progressの表示
	 * @param aShow true:表示 false:非表示
	 * @param aMessageResId 表示時のメッセージ
	 */
	protected void showProgress(boolean aShow, int aMessageResId) {
		// Only one progress dialog exists at a time. A second show call, even with another message
		// id, leaves the current dialog and its text unchanged. The dialog cannot be cancelled by
		// the user, so it must be hidden with showProgress(false).
		if ( !isFinishing() ) {
			if (aShow) {
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(this);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDialog.setMessage(getString(aMessageResId));
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
				}
			} else {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		}
	}

	/**
	 * Read Errorダイアログの表示
	 * @param aStatus GATTステータス
	 * @param aDialogNumber 表示されたダイアログ番号
	 */
	protected void showReadErrorDialog(int aStatus, int aDialogNumber){
		// エラーダイアログ表示
		int messId;
		// Status 130 picks the waiting message; any other status picks the retry message.
		if (aStatus == 130) {
			messId = R.string.waiting;
		} else {
			messId = R.string.retry;
		}
		showDialog(messId, false, aDialogNumber);// OKのみ
	}

	/**
	 * Writ Errorダイアログの表示
	 * @param aStatus GATTステータス
	 * @param aDialogNumber 表示されたダイアログ番号
	 */
	protected void showWriteErrorDialog(int aStatus, int aDialogNumber){
		// エラーダイアログ表示
		int messId;
		// Same split as the read case, with the setting-failed message for all other statuses.
		if (aStatus == 130) {
			messId = R.string.waiting;
		} else {
			messId = R.string.failed_to_setting;
		}
		showDialog(messId, false, aDialogNumber);// OKのみ
	}

	/**
	 * WriteSuccessダイアログの表示
	 * @param aDialogNumber 表示されたダイアログ番号
	 */
	protected void showWriteSuccessDialog(int aDialogNumber){
		// 成功ダイアログ表示
		showDialog(R.string.success_to_setting, false, aDialogNumber);// OKのみ
	}

	/**
	 * 時計設定結果決定用のアラートダイアログを表示
	 * @param aOnClickListener 各ボタン共通のOnClickListener
	 */
	protected void showSetWatchAlertDialog(final OnClickListener aOnClickListener) {
		// The three buttons share one listener. The caller's listener, which may be null, receives
		// the clicked view, so it can tell the buttons apart by id. The dialog then closes
		// whichever button was pressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.set_watch_alert_dialog_theme);
		builder.setTitle(R.string.send_watch_setting_message);

		View view = LayoutInflater.from(this).inflate(R.layout.set_watch_alert_dialog, null);
		builder.setView(view);

		final AlertDialog dialog = builder.create();

		// 全てのボタンで共通のリスナ
		OnClickListener universalOnClickLIstener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (aOnClickListener != null) {
					aOnClickListener.onClick(v);
				}
				dialog.dismiss();
			}
		};

		view.findViewById(R.id.button_set).setOnClickListener(universalOnClickLIstener);
		view.findViewById(R.id.button_destruct).setOnClickListener(universalOnClickLIstener);
		view.findViewById(R.id.button_cancel).setOnClickListener(universalOnClickLIstener);

		dialog.show();
	}

	//----------------------------------------------------------------------------
	// Disconnect other app

	private boolean mCheckDisconnectOtherAppOnServiceConnected = false; // サービス接続後にチェック開始
	private Dialog mCheckDisconnectOtherAppDialog = null; // 切断ダイヤログ表示用

	/**
	 * 他アプリの接続を確認し、接続中なら切断確認ダイアログを表示する
	 */
	public void checkDisconnectOtherApp() {
		// Without a bound service the check is only marked, and onServiceConnected runs it later.
		// Any earlier dialog is closed first, so repeated calls never stack two dialogs.
		final GattClientService service = getGattClientService();
		if ( null==service ) {
			mCheckDisconnectOtherAppOnServiceConnected = true;

		} else {
			Log.d(Tag.USER, "checkDisconnectOtherApp()");

			if ( null!=mCheckDisconnectOtherAppDialog
					&& mCheckDisconnectOtherAppDialog.isShowing() ) {

				mCheckDisconnectOtherAppDialog.dismiss();
			}

			if ( service.isConnectOtherApp() ) {
				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setMessage(R.string.disconnect_other_app_message);
				dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
						// Yes disconnects all apps through the service. No just closes the dialog.
						service.disconnectAllApps();
					}
				});
				dialogBuilder.setNegativeButton(R.string.no, null);
				mCheckDisconnectOtherAppDialog = dialogBuilder.create();
				mCheckDisconnectOtherAppDialog.show();
			}
		}
	}

	@Override
	public void finish() {
		// A dialog still on screen, or a check still waiting for the service, is handed to the
		// next screen through the static flag, so the user is asked again there.
		final boolean dialogShowing = null!=mCheckDisconnectOtherAppDialog
				&& mCheckDisconnectOtherAppDialog.isShowing();
		if ( dialogShowing ) {
			mCheckDisconnectOtherAppDialog.dismiss();
		}

		if ( mCheckDisconnectOtherAppOnServiceConnected || dialogShowing ) {
			mCheckDisconnectOtherAppOnServiceConnected = false;
			sCheckDisconnectOtherApp = true; // 次の画面で行い
		}

		super.finish();
	}

	private void putCheckDisconnectOtherAppExtraIfNeeded(Intent aIntent) {
		// Same hand-off as finish, but the flag is set only for an explicit intent whose component
		// is in this app's package. For an implicit intent or another package, the dialog is
		// dismissed and the pending check is dropped.
		final boolean dialogShowing = null!=mCheckDisconnectOtherAppDialog
				&& mCheckDisconnectOtherAppDialog.isShowing();
		if ( dialogShowing ) {
			mCheckDisconnectOtherAppDialog.dismiss();
		}

		if ( mCheckDisconnectOtherAppOnServiceConnected || dialogShowing ) {
			mCheckDisconnectOtherAppOnServiceConnected = false;
			ComponentName name = aIntent.getComponent();
			if ( null!=name && getPackageName().equals(name.getPackageName()) ) {
				sCheckDisconnectOtherApp = true; // 次の画面で行う
			}
		}
	}

	//----------------------------------------------------------------------------
	// startActivityUnMultiple

	/**
	 * startActivity の多重起動防止
	 * @param aIntent 起動するIntent
	 */
	protected void startActivityUnMultiple(Intent aIntent){ // 一定時間内の連続起動をブロック
		// A start is dropped unless at least 1000 ms have passed since the last accepted one.
		// Example: last accepted at 5000 ms, so a call at 5600 ms is ignored, since 6000 > 5600,
		// and a call at 6000 ms goes through. The timestamp is stored before starting.
		final long  current = SystemClock.uptimeMillis();
		if ( mCallStartActivityLastTime + START_ACTIVITY_UN_MULTIPLE_MARGIN <= current ) {

			putCheckDisconnectOtherAppExtraIfNeeded(aIntent);
			mCallStartActivityLastTime = current;
			startActivity(aIntent);
		}
	}
	/**
	 * Shared by both throttled start methods, so a start through either one blocks the other for
	 * the margin. It starts at 0, so the first call is accepted once uptime reaches 1000 ms.
	 */
	private long mCallStartActivityLastTime = 0; // 前回の呼び出し時間

	/**
	 * startActivityForResult の多重起動防止。<br>
	 * 動作は startActivityUnMultiple()と同じ。
	 * @param aIntent 起動するIntent
	 * @param aRequestCode リクエストコード
	 */
	protected void startActivityForResultUnMultiple(Intent aIntent, int aRequestCode){ // 一定時間内の連続起動をブロック
		// Same throttle and timestamp as startActivityUnMultiple.
		final long  current = SystemClock.uptimeMillis();
		if ( mCallStartActivityLastTime + START_ACTIVITY_UN_MULTIPLE_MARGIN <= current ) {

			putCheckDisconnectOtherAppExtraIfNeeded(aIntent);
			mCallStartActivityLastTime = current;
			startActivityForResult(aIntent, aRequestCode);
		}
	}

	//----------------------------------------------------------------------------

	protected void startGshockplus() {
	    // Opens the top screen when the database holds at least one paired watch; otherwise it
	    // opens model selection.
	    if (hasPairedWatch()) {
	        startTopActivity();
	    } else {
	    	startGuidanceSelectDeviceActivity();
	    }
	}

	private void startRequestBluetoothEnableActivityIfNeeded() {
		// With Bluetooth on, only location is checked. With Bluetooth off, location is checked
		// later in onActivityResult, once the user enables it.
		if (GattClientService.isBluetoothEnabled(this)) {
			if ( isNeedLocationSettingsForScan() ) { // 端末のLocation設定の確認を行う
				showRequestLocationEnableDialog();
			}

		} else {
			startRequestBluetoothEnableActivity();
		}
	}

	// 登録済みの時計を持っていればtrue、無ければfalseを返す
	private boolean hasPairedWatch() {
		GshockplusApplication application =
				(GshockplusApplication)getApplication();
		return !application.getDBHelper().getPairedWatchInfoList().isEmpty();
	}

	private void startTopActivity() {
		Log.d(Tag.USER, "startTopActivity");
		Intent intent = new Intent(this, TopActivity.class);
		// CLEAR_TOP with NEW_TASK brings this screen up over the stack. The extra makes it check
		// Bluetooth once its service connects. This start is not throttled.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_CHECK_BLUETOOTH_ENABLED, true);
		startActivity(intent);
	}

	private void startGuidanceSelectDeviceActivity() {
		Log.d(Tag.USER, "startGuidanceSelectDeviceActivity");
		// Same flags and extra as startTopActivity.
		Intent intent = new Intent(this, GuidanceSelectModelActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_CHECK_BLUETOOTH_ENABLED, true);
		startActivity(intent);
	}

	// Bluetooth有効化リクエスト
	private void startRequestBluetoothEnableActivity() {
		Log.d(Tag.USER, "startRequestBluetoothEnableActivity");
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(intent, REQUEST_CODE_BLUETOOTH_ENABLE);
	}

	// Location有効化が必要か
	private boolean isNeedLocationSettingsForScan() {
		// Returns false when there is no service or no location settings object, so the prompt
		// appears only when location is known to be off.
		boolean ret = false;
		GattClientService gattService = getGattClientService();
		if ( null!=gattService ) {
			LocationSettings locationSettings = gattService.getLocationSettings();
			if ( null!=locationSettings && !locationSettings.isEnabled() ) {
				ret = true;
			}
		}
		return ret;
	}

	// Location有効化リクエスト
	private void showRequestLocationEnableDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(GshockplusActivityBase.this);
		builder.setMessage(getString(R.string.sheet5_178) + "\n" + getString(R.string.sheet5_179));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes opens the system location settings screen. No only closes the dialog.
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	protected void startExMusicAppDownloadSiteActivity() {
		// Opens a store page through the market scheme. The throttled start is used, and a device
		// with no app to handle the intent only logs the exception.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dradania.gmixapp"));
		try{
		startActivityUnMultiple(intent);
		}catch (ActivityNotFoundException e) {
			// 対応するアプリが無い場合
			Log.w(Tag.USER, "catch:",e);
		}
	}

	//----------------------------------------------------------------------------

	private static volatile boolean sCheckDisconnectOtherApp = false; // 共通（静的）

	//----------------------------------------------------------------------------
	// ActionBar MenuFragment

	/**
	 * ActionBarに使用するFragment
	 */
	public static class MenuFragment extends Fragment {
		/**
		 * Shared by both fragment classes, so the action bar helpers find whichever one is
		 * attached.
		 */
		private static final String TAG = MenuFragment.class.getSimpleName();
		private static final String KEY_ICON_RES = "icon_res";
		private static final String KEY_TITLE_RES = "title_res";

		private int mIconRes;
		private int mTitleRes;
		/**
		 * Values travel in the arguments bundle rather than in fields, so a fragment that the
		 * system recreates can read them again.
		 */
		public static MenuFragment newInstance(int aIconRes, int aTitleRes) {
			MenuFragment fragment = new MenuFragment();

			Bundle args = new Bundle();
			args.putInt(KEY_ICON_RES, aIconRes);
			args.putInt(KEY_TITLE_RES, aTitleRes);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public void onCreate(Bundle aSavedInstanceState) {
			super.onCreate(aSavedInstanceState);
			Bundle args = getArguments();
			if (args != null) {
				// The icon resource also serves as the menu item id. The defaults apply only when
				// a key is missing.
				mIconRes = args.getInt(KEY_ICON_RES, R.drawable.icn_watchlist);
				mTitleRes = args.getInt(KEY_TITLE_RES, R.string.app_name);
			}
			setHasOptionsMenu(true); // ActionBar Menu使用の宣言
		}

		@Override
		public void onCreateOptionsMenu(Menu aMenu, MenuInflater aInflater) { // ActionBar Menu生成
			// Added on every menu creation. The old item disappears when the old fragment is
			// removed.
			MenuItem item = aMenu.add(0, mIconRes, 0, mTitleRes); // アイコンを追加
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // 常に表示
			item.setIcon(mIconRes);// ActionBaｒに表示するアイコン
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// ここでタッチされたアイコンの処理を行う
			// 呼び出し元Activityの onClickedActionBarMenuIcon() を呼び出す
			Log.d(Tag.USER, "onClick fragment menu " + item.getItemId());
			// Forwards the tap to the host's hook when the host is a GshockplusActivityBase, and
			// always reports the item as handled.
			Activity activity = getActivity();
			if ( activity instanceof GshockplusActivityBase ) {
				((GshockplusActivityBase)activity).onClickedActionBarMenuIcon();
			}
			return true;
		}
	}


	/**
	 * ActionBarに使用するFragment
	 */
	public static class ProgressMenuFragment extends Fragment {

		@Override
		public void onCreate(Bundle aSavedInstanceState) {
			super.onCreate(aSavedInstanceState);
			setHasOptionsMenu(true); // ActionBar Menu使用の宣言
		}

		@Override
		public void onCreateOptionsMenu(Menu aMenu, MenuInflater aInflater) { // ActionBar Menu生成
			// A fixed id of 0 and a disabled item: the item only shows the indeterminate progress
			// layout as its action view.
			MenuItem item = aMenu.add(0, 0, 0, "progress"); // アイコンを追加
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // 常に表示
			item.setEnabled(false);
			item.setActionView(R.layout.actionbar_indeterminate_progress);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Reports any item it receives as handled, without further action.
			Log.d(Tag.USER, "onClick fragment menu " + item.getItemId());
			return true;
		}
	}

}
