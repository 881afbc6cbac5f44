/*
 * Forwards incoming-call alerts to the connected watch and silences the phone ringer when the
 * watch asks. Phone-state callbacks and ringer-control notifications are both re-posted onto
 * mRingerControlHandler, so mRingerMode, the saved original ringer mode, is only touched on that
 * handler's thread. A ringing state sends an alert with the contact name or the number. A mute
 * request saves the ringer mode once and sets silent, and any later non-ringing state restores it.
 * The alert-status listener is attached in onFinishedConfiguration; close detaches it and restores
 * the ringer.
 */
package com.dradania.gshockplus.call;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectType;
import com.dradania.gshockplus.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.gshockplus.ble.client.RemoteCasioPhoneAlertStatusService;
import com.dradania.gshockplus.ble.client.RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

public class IncomingCallServer implements IGshockplusServer {

	private static final String NOTIFY_STRING_IN_UNKNOWN_INCOMING_NUMBER = "Incoming call";
	/**
	 * Sentinel meaning no ringer mode is saved; AudioManager ringer modes are zero or positive, so
	 * it cannot collide with a real mode.
	 */
	private static final int IDLE_RING_VALUE = -1;

	private final GattClientService mGattClientService;
	private final TelephonyManager mTelephonyManager;
	private final AudioManager mAudioManager;
	private final Handler mRingerControlHandler;
	private final RemoteCasioPhoneAlertStatusService mPhoneAlertStatusService;
	
	private int mRingerMode = IDLE_RING_VALUE;
	/**
	 * Assigned on the handler thread; close reads it on that same thread before unregistering.
	 */
	private PhoneStateListener mPhoneStateListener = null;


	/**
	 * Returns null when the watch lacks the phone alert status service, so callers must handle a
	 * missing server.
	 */
	public static IncomingCallServer create(GattClientService aGattClientService, Handler aRingerControlHandler) {
		RemoteCasioPhoneAlertStatusService alertStatusService = aGattClientService
				.getCasioPhoneAlertStatusService();
		if (alertStatusService == null) {
			//Alert Status Profileが無いとRingerControlPointが使えない
			return null;
		}
		IncomingCallServer ret = new IncomingCallServer(aGattClientService, alertStatusService, aRingerControlHandler);
		return ret;
	}
	
	private IncomingCallServer(GattClientService aGattClientService, 
			RemoteCasioPhoneAlertStatusService aPhoneAlertStatusService,
			Handler aRingerControlHandler) {
		mGattClientService = aGattClientService;
		mTelephonyManager = (TelephonyManager) aGattClientService.getSystemService(Context.TELEPHONY_SERVICE);
		mAudioManager = (AudioManager) aGattClientService.getSystemService(Context.AUDIO_SERVICE);
		mRingerControlHandler = aRingerControlHandler;
		mPhoneAlertStatusService = aPhoneAlertStatusService;
		// Listener creation and registration are posted, so they run later on the ringer-control
		// handler's thread.
		initPhoneStateListener();
	}
	
	private void initPhoneStateListener() {
		mRingerControlHandler.post(new Runnable() {
			@Override
			public void run() {
				mPhoneStateListener = new PhoneStateListener() {
					@Override
					public void onCallStateChanged(final int aState, final String aIncomingNumber) {
						// Re-posted so call-state handling shares a thread with mute requests and
						// never races on mRingerMode.
						mRingerControlHandler.post(new Runnable() {
							@Override
							public void run() {
								if (aState == TelephonyManager.CALL_STATE_RINGING) {
									// 着信中になったら着信を通知する
									onIncomingCall(aIncomingNumber);
								} else {
									// 着信中以外のステートに変わったらリンガーモードを戻す
									// (CALL_STATE_IDLE, CALL_STATE_OFFHOOK 両方通るため)
									backMuteIfNeeded();
								}
							}
						});
					}
					
				};
				mTelephonyManager.listen(mPhoneStateListener,  PhoneStateListener.LISTEN_CALL_STATE);
			}
		});
	}

	@Override
	public void close() {
		// Unregistering and restoring run on the handler after queued call-state and mute work,
		// while the alert listener below is removed at once on the calling thread.
		mRingerControlHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mPhoneStateListener != null) {
					mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
				}
				// Restored on the handler thread, after any mute request still queued there.
				backMuteIfNeeded();
			}
		});
		mPhoneAlertStatusService.removeListener(mPhoneAlertStatusServiceListener);
	}
	
	@Override
	public void onFinishedConfiguration(ConnectType aConnectType) {
		// Mute requests from the watch are only received after this point.
		mPhoneAlertStatusService.addListener(mPhoneAlertStatusServiceListener);
	}
	
	private void onIncomingCall(String aIncomingNumber) {
		Log.d(Tag.USER, "onIncomingCall incomingNumber=" + aIncomingNumber);
		//電話の着信通知設定が無効の場合は送信しない
		if (!GshockplusPrefs.isEnabledIncomingCallAlertNotification(mGattClientService)) {
			Log.d(Tag.USER, "no notify incoming call. incoming call alert notification setting is false.");
		} else {
			String infomation = aIncomingNumber;
			// A withheld number arrives empty or null, and the generic label is sent instead.
			if (TextUtils.isEmpty(infomation)) {
				//電話番号が非通知の場合は、デフォルトの文字列を表示する
				infomation = NOTIFY_STRING_IN_UNKNOWN_INCOMING_NUMBER;
			} else {
				long contactId = GshockplusUtil.getContactIdFromPhoneNumber(mGattClientService, aIncomingNumber);
				// A negative id means no contact matched; a null display name also keeps the raw
				// number.
				if (contactId >= 0) {
					DeviceType deviceType = mGattClientService.getConnectionDeviceType();
					String contactName = GshockplusUtil.getDisplayStringFromContactId(
							mGattClientService, contactId, 18, deviceType);
					if (contactName != null) {
						infomation = contactName;
					}
				}
			}
			RemoteCasioAlertNotificationService alertNotificationService = mGattClientService.getCasioAlertNotificationService();
			// Without an alert service the call is not announced, though muting still works
			// through the status service.
			if (alertNotificationService != null) {
				alertNotificationService.writeNewAlert(
						(byte) 3,
						(byte) 1,
						infomation);
			}
		}

	}
	
	/**
	 * 着信中の場合のみ、一時的にミュートにする
	 * （元のリンガーモードはbackMuteIfNeeded()で戻す）
	 */
	private void requestMuteOnce() {
		Log.d(Tag.USER, "requestMuteOnce");
		//着信中以外は処理しない
		if (mTelephonyManager.getCallState() !=	TelephonyManager.CALL_STATE_RINGING) {
			Log.d(Tag.USER, "cancel mute request because call state is not ringing.");
		} else {
			// 元のリンガーモードの保存（保存済みなら上書きしない）
			if (mRingerMode == IDLE_RING_VALUE) {
				mRingerMode = mAudioManager.getRingerMode();
			}
			// 一時的にミュートにする
			mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			Log.d(Tag.USER, "set mute once.");
		}
	}
	
	/**
	 * 状態を戻す。
	 * （一時的にミュートにしているなら元のリンガーモードに戻す）
	 */
	private void backMuteIfNeeded() {
		Log.d(Tag.USER, "backMuteIfNeeded");
		if (mRingerMode != IDLE_RING_VALUE) {
			// 元のリンガーモードに戻す
			mAudioManager.setRingerMode(mRingerMode);
			Log.d(Tag.USER, "back ringer mode " + mRingerMode);
			// Resetting the sentinel makes repeated idle or offhook callbacks do nothing until the
			// next mute.
			mRingerMode = IDLE_RING_VALUE;
		}
	}
	
	private final IRemoteCasioPhoneAlertStatusServiceListener mPhoneAlertStatusServiceListener = new IRemoteCasioPhoneAlertStatusServiceListener() {
		@Override
		public void onWriteRingerControlPointCcc(int aStatus,
				boolean aFindDescriptor) {
		}
		
		@Override
		public void onChangedRingerControlPoint(byte aKey) {
			// 仕様：ミュート要求が来た時のみ対応
			if (aKey == 2) {
				// Posted so the mute runs on the ringer-control thread alongside call-state
				// handling.
				mRingerControlHandler.post(new Runnable() {
					@Override
					public void run() {
						requestMuteOnce();
					}
				});
			} 
		}
	};
}
