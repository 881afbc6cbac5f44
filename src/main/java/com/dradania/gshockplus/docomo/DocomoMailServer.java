/*
 * Reads the newest mail ID, its receive date and its sender address from a carrier mail content
 * provider, and sends a new-mail alert through the alert notification service of
 * GattClientService. onFinishedConfiguration binds to the mail app's service; on connect, each
 * configured asset certificate is tried until one is accepted, which sets mIsEnabled and records
 * the current newest date as a baseline, and then the service is unbound. The receiver calls
 * getNewMailSenderAddress statically, and the intent it starts reaches onNewMailReceive. That
 * method drops requests until enabled, then applies the notification and contact-filtering
 * preferences before sending a display name or the raw address.
 */
package com.dradania.gshockplus.docomo;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import jp.co.ixvano.carriermail.service.IAppLinkService;

/**
 * ドコモメール処理.
 */
public class DocomoMailServer implements IGshockplusServer {

	// ドコモメールのContentProviderURI
	private static final Uri CONTENT_URI = Uri.parse("content://jp.co.ixvano.carriermail.applinkprovider");

	// appendPath用
	private static final String URI_APPEND_PATH_MAIL = "mail";
	// appendPath用
	private static final String URI_APPEND_PATH_DATE = "receive_date";
	// appendPath用
	private static final String URI_APPEND_PATH_SENDER_ADDRESS = "sender_address";
	// カラム用
	private static final String COLUMNS_ADDRESS = "address";
	// カラム用
	private static final String COLUMNS_DATE = "date";

	// 最新メールのID取得用URI
	private static final Uri CONTENT_URI_MAIL_ID = Uri.withAppendedPath(CONTENT_URI, "inbox/recent/id");

	// GshockplusService
	private final GattClientService mGattClientService;
	// ドコモメール機能が使用できるか
	private volatile boolean mIsEnabled = false;

	/**
	 * constructor.
	 * @param aGattClientService サービス
	 */
	public DocomoMailServer(GattClientService aGattClientService) {
		mGattClientService = aGattClientService;
	}

	// サービスの接続状態を検知するためのコネクション.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		// Runs after the bind in onFinishedConfiguration; the first certificate the service
		// accepts ends the loop, while a failure on one path only moves on to the next.
		@Override
		public void onServiceConnected(ComponentName aName, IBinder aService) {
			Log.d(Log.Tag.OTHER, "DocomoMailServer#onServiceConnected()");
			IAppLinkService service = IAppLinkService.Stub.asInterface(aService);
			GshockplusApplicationBase app = (GshockplusApplicationBase) mGattClientService.getApplication();
			String[] certificates = app.getConfig().mDocomoMailCertificates;
			if( certificates != null && 0 < certificates.length ) {
				for( String path : certificates ) {
					try {
						String cert = GshockplusUtil.getAssetsText(mGattClientService, path);
						service.attachCertificate(cert);
						// Set before the baseline lookup, so the feature counts as enabled even
						// when the inbox has no mail.
						mIsEnabled = true;
						// Records the current newest mail's date without notifying, so mails
						// already in the inbox are not announced later; the boolean result is
						// ignored, and an ID of -1 means no row or a failed query.
						long id = getRecentMailId(mGattClientService);
						if( 0 <= id ) {
							isNewestMail(mGattClientService, id);
						}
						Log.d(Log.Tag.OTHER, "success docomo mail certificat. " + path);
						break;
					} catch( RemoteException e ) {
						Log.w(Log.Tag.OTHER, "catch:", e);
					} catch( final IllegalArgumentException e ) {
						// This catch must stay above the RuntimeException one, because
						// IllegalArgumentException is its subclass and the later catch would make
						// it unreachable.
						Log.w(Log.Tag.OTHER, "Docomo mail attach Certificate error. " + path);
					} catch( final RuntimeException e ) {
						Log.w(Log.Tag.OTHER, "catch:", e);
					}
				}
			} else {
				Log.w(Log.Tag.OTHER, "Docomo mail certificate does not exist.");
			}
			// Unbinds whatever the outcome; only mIsEnabled keeps the result, and the same
			// connection object is reused on the next configuration.
			mGattClientService.unbindService(mServiceConnection);
		}

		@Override
		public void onServiceDisconnected(ComponentName aName) {
			//何もしない
		}
	};

	@Override
	public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {
		Intent intent = new Intent(IAppLinkService.class.getName());
		// The explicit package makes this an explicit service intent for the mail app, and
		// BIND_AUTO_CREATE starts that service if it is not running.
		intent.setPackage("jp.co.ixvano.carriermail");
		mGattClientService.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void close() {
	}

	/**
	 * ドコモメールが使用可能な状態であるか.
	 * @return true:可能 false:不可
	 */
	public boolean isEnabled() {
		return mIsEnabled;
	}

	/**
	 * メールが新規で受信された時に呼び出される.
	 * @param aContext コンテキスト
	 * @return 新規メールのSender address. 新規メールがない場合null.
	 */
	public static String getNewMailSenderAddress(Context aContext) {
		String ret = null;
		long id = getRecentMailId(aContext);
		// The short-circuit skips the date check when no ID was found; isNewestMail also advances
		// the stored date, so only the first call for a given mail gets an address.
		if( 0 <= id && isNewestMail(aContext, id) ) {
			ret = getSenderAddress(aContext, id);
		}
		return ret;
	}

	/**
	 * 最新メールのIDを取得する.
	 * @param aContext コンテキスト
	 * @return id ID
	 */
	private static long getRecentMailId(Context aContext) {
		// Stays -1 when the cursor is null or empty or the query throws; callers test 0 <= id.
		long ret = -1;
		ContentResolver cr = aContext.getContentResolver();
		Cursor cur = null;
		try {
			cur = cr.query(CONTENT_URI_MAIL_ID, null, null, null, null);
			if( cur != null && cur.moveToFirst() ) {
				int index = cur.getColumnIndexOrThrow("_id");
				ret = cur.getLong(index);
			}
		} catch( SecurityException e ) {
			// A SecurityException, such as the provider refusing access, is logged without its
			// stack trace, unlike other failures.
			Log.w(Log.Tag.OTHER, "catch SecurityException from DocomoMail.");
		} catch( Exception e ) {
			Log.w(Log.Tag.OTHER, "catch:", e);
		} finally {
			if( cur != null ) {
				cur.close();
			}
		}
		return ret;
	}

	/**
	 * 引数のメールが受信日時の最新のものか調べる.
	 * @param aContext コンテキスト
	 * @param aMailId メールID
	 * @return true:最新メール false最新でない
	 */
	private static boolean isNewestMail(Context aContext, long aMailId) {
		boolean ret = false;
		ContentResolver cr = aContext.getContentResolver();
		Uri uri = CONTENT_URI.buildUpon().appendPath(URI_APPEND_PATH_MAIL).appendPath(String.valueOf(aMailId)).appendPath(URI_APPEND_PATH_DATE).build();
		Cursor cur = null;
		try {
			cur = cr.query(uri, null, null, null, null);
			if( cur != null && cur.moveToFirst() ) {
				int index = cur.getColumnIndexOrThrow(COLUMNS_DATE);
				long date = cur.getLong(index);
				// Strictly greater: with 1000 stored, a mail dated 1000 is not new, while one
				// dated 1001 stores 1001 and returns true, so the stored date only rises.
				if( date > GshockplusPrefs.getDocomoMailNewestDate(aContext) ) {
					GshockplusPrefs.setDocomoMailNewestDate(aContext, date);
					ret = true;
				}
			}
		} catch( Exception e ) {
			Log.w(Log.Tag.OTHER, "catch:", e);
		} finally {
			if( cur != null ) {
				cur.close();
			}
		}
		return ret;
	}

	/**
	 * 引数のメールのsender addressを取得する.
	 * @param aContext コンテキスト
	 * @param aMailId メールID
	 * @return アドレス
	 */
	private static String getSenderAddress(Context aContext, long aMailId) {
		String ret = null;
		ContentResolver cr = aContext.getContentResolver();
		Uri uri = CONTENT_URI.buildUpon().appendPath(URI_APPEND_PATH_MAIL).appendPath(String.valueOf(aMailId)).appendPath(URI_APPEND_PATH_SENDER_ADDRESS).build();
		Cursor cur = null;
		try {
			cur = cr.query(uri, null, null, null, null);
			if( cur != null && cur.moveToFirst() ) {
				int index = cur.getColumnIndexOrThrow(COLUMNS_ADDRESS);
				// Null from an empty cursor or a failed query makes getNewMailSenderAddress return
				// null.
				ret = cur.getString(index);
			}
		} catch( Exception e ) {
			Log.w(Log.Tag.OTHER, "catch:", e);
		} finally {
			if( cur != null ) {
				cur.close();
			}
		}
		return ret;
	}

	/**
	 * 新着メール通知の指示を受けた(REQUEST_NOTIFICATION_DOCOMO_MAILの受信)場合はこのメソッドを呼び出す.
	 * @param aIntent インテント
	 */
	public void onNewMailReceive(Intent aIntent) {
		// Stays false until a certificate has been attached in onServiceConnected.
		if( !isEnabled() ) {
			Log.d(Log.Tag.OTHER, "DocomoMailServer is disable.");
			return;
		}

		// A missing extra gives null, and then no alert is sent even when both settings are on.
		String from = aIntent.getStringExtra(DocomoMailReceiver.EXTRA_ADDRESS);
		Log.d(Log.Tag.OTHER, "onReceive from = " + from);

		// 着信メール通知設定・ドコモメール通知設定
		if( GshockplusPrefs.isEnabledIncomingMailAlertNotification(mGattClientService) && GshockplusPrefs.isEnabledDocomoMailAlertNotification(mGattClientService) ) {
			// 新着メールをG-Shockに通知する
			if( from != null ) {
				// アドレス帳からIDを取得
				long contactId = GshockplusUtil.getContactIdFromAddress(mGattClientService, from);
				// メールフィルタリング(連絡帳)設定が有効、且つ、連絡帳登録されていないならば通知しない
				if( contactId < 0 && GshockplusPrefs.isEnabledMailFilteringContacts(mGattClientService) ) {
					Log.d(Log.Tag.OTHER, "This address is not registered contacts.");
				} else {
					// 接続デバイス取得
					GshockplusUtil.DeviceType deviceType = mGattClientService.getConnectionDeviceType();
					// アドレス帳からdisplayNameを取得
					String displayName = GshockplusUtil.getDisplayStringFromContactId(mGattClientService, contactId, 18, deviceType);
					if( displayName == null ) {
						displayName = from;
					}
					notifyNewMailToGshock(displayName);
				}
			}
		}
		// 設定が無効の場合は、何もしない
		else {
			Log.d(Log.Tag.OTHER, "DocomoMailServer settings is disable.");
		}
	}

	/**
	 * G-Shockに新着メール通知を指示する.
	 * @param aValue 通知する文字列
	 */
	private void notifyNewMailToGshock(String aValue) {
		RemoteCasioAlertNotificationService casioAlertNotificationService = mGattClientService.getCasioAlertNotificationService();
		// When GattClientService has no alert notification service, the alert is dropped without a
		// log.
		if( casioAlertNotificationService != null ) {
			casioAlertNotificationService.writeNewAlert((byte) 1, (byte) 1, aValue);
		}
	}
}
