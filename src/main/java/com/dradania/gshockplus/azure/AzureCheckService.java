/*
 * Keeps the DST rule download on a schedule: a monthly slot in UTC, stored as seconds from the
 * start of the month, with 24-hour retries after a failure. A check request compares the stored
 * slot, the last access time and the current corrected time. It then either starts a download at
 * once or sets a single wake-up alarm that restarts this service with the access action. When the
 * download finishes, its callback records the access time, creates the slot after the first
 * success, counts failures and sets the next alarm. All of this state lives in GshockplusPrefs, so
 * every start reads it again.
 */
package com.dradania.gshockplus.azure;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;
import com.dradania.gshockpluslib.R;

import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Azureの更新チェックを行うサービスです。
 * スケジュールはUTCで管理されます。
 * <ul>
 * <li>現在時刻が次回更新時刻を超えていれば更新する。それより未来であれば更新しない。</li>
 * <li>更新に失敗した場合は24時間後に再試行する。初回でなく失敗回数が3回に達した場合は更新時刻を修復する。</li>
 * <li>現在時刻が前回更新時刻より過去に遡っていた場合、現在時刻を基準とし、更新失敗回数をクリアする。</li>
 * </ul>
 */
public class AzureCheckService extends Service {

	/**
	 * ｱｸｾｽ時間確認指示用のIntentアクション
	 */
	private static final String ACTION_CHECK_ACCESS_TIME = 
			"com.dradania.gshockplus.azure.intent.action.ACTION_CHECK_ACCESS_TIME";

	/**
	 * ｱｸｾｽ指示用のIntentアクション
	 */
	private static final String ACTION_ACCESS =
			"com.dradania.gshockplus.azure.intent.action.ACTION_ACCESS";

	/**
	 * Static entry point for other components; it only sends the check action, so the decision is
	 * always made later in onStartCommand.
	 */
	public static void checkAccessTime( Context aContext ) {
		Intent intent = new Intent( aContext, AzureCheckService.class );
		intent.setAction( ACTION_CHECK_ACCESS_TIME );
		aContext.startService( intent );
	}

	@Override
	public IBinder onBind( Intent aIntent ) {
		return null;
	}

	@Override
	public int onStartCommand( Intent aIntent, int aFlags, int aStartId ) {
		// The system passes null when it restarts the service with no intent to redeliver; there
		// is nothing to do, and not-sticky stops another restart.
		if( aIntent == null ) {
			return START_NOT_STICKY;
		}
		String action = aIntent.getAction();
		Log.d( Tag.OTHER, "AzureCheckService action=" + action );

		if( ACTION_CHECK_ACCESS_TIME.equals( action ) ) {
			checkAccessTime( aStartId );
		} else if( ACTION_ACCESS.equals( action ) ) {
			accessAzure( aStartId );
		}
		// Redeliver mode makes the system resend the same intent if the process dies before
		// stopSelf(aStartId), so an interrupted check or download runs again.
		return START_REDELIVER_INTENT;
	}
	
	private void checkAccessTime( int aStartId ) {
		int schedule = GshockplusPrefs.getAzureAccessTime( this );
		long lastAccess = GshockplusPrefs.getAzureLastAccessTime( this );
		
		long current = TimeCorrectInfo.getInstance().currentTimeMillis();

		Log.d( Tag.OTHER, "AzureCheckService checkAccessTime() schedule access =" + schedule );
		Log.d( Tag.OTHER,
				"AzureCheckService checkAccessTime() last access time=" +
						AzureConfig.toTimeString(lastAccess) );
		Log.d( Tag.OTHER,
				"AzureCheckService checkAccessTime() current time    =" +
						AzureConfig.toTimeString(current) );
		
		// Nothing is stored yet, as on the first run, so download immediately; the callback then
		// creates the monthly slot.
		if( schedule<=0 && lastAccess<=0 ) {// 未アクセス時はすぐにアクセスする
			accessAzure( aStartId );
			return;

		// 次回アクセス時刻が指定されていなかった時は、最後に更新した時刻+24時間後をスケジュールに設定する。
		} else if( schedule<=0 ) {
			// With no slot yet, retry one day after the last access: a last access at 10:00 on Mar
			// 3 UTC gives 10:00 on Mar 4.
			long next = lastAccess + TimeUnit.DAYS.toMillis( 1 );

			// A current time earlier than the last access means the clock was set back; that also
			// downloads now instead of waiting on a time computed from a future timestamp.
			if( next<current || current<lastAccess ) {// 時間を越えている or 現在が最終アクセスより過去
				accessAzure( aStartId );
				return;
			}
			setAccessSchedule( next );
			// stopSelf with the start id stops the service only if no newer start request has
			// arrived since.
			stopSelf( aStartId );
			return;
		}
		int failedCount = GshockplusPrefs.getAzureAccessFailedCount( this );

		// 時間が前に戻っているかチェックします
		if( current<lastAccess ) {
			
			// 最終アクセス時刻が現在時刻より未来なら、現在時刻を基準とする
			lastAccess = current;
			
			// ただし「失敗回数あり」だったら「失敗回数」を0に戻しておきます。
			if( 0<failedCount ) {
				GshockplusPrefs.setAzureAccessFailedCount( this, 0 );
				failedCount = 0;
			}
		}
		
		long next;
		// The normal case uses the next monthly slot at or after lastAccess: lastAccess on Mar 10
		// with a slot of day 3 05:10:20 gives Apr 3 05:10:20. After failures, the retry is simply
		// lastAccess + 24 h.
		if( failedCount<=0 ) {// 失敗回数が0(通常時)
			// 時刻スケジュールを前回アクセス時刻から生成します
			next = getAccessTimeCalendar( lastAccess ).getTimeInMillis();
		} else {// 失敗回数あり
			next = lastAccess + TimeUnit.DAYS.toMillis( 1 );
		}

		// 現在時刻が次回更新スケジュールを超えていれば次回時刻が到来しているのでアクセス実行
		if( next<current ) {
			// A slot that has already passed, for example while the device was off, triggers the
			// download now instead of setting an alarm in the past.
			accessAzure( aStartId );
			return;
		}

		setAccessSchedule( next );
		stopSelf( aStartId );
	}
	
	private void accessAzure( final int aStartId ) {
		// The callback comes either at once with FAILED when updates are disabled, or later,
		// posted through the Handler that FileUploader created on this thread.
		FileUploader.uploadAsync( this, new FileUploader.IOnFileUploadedListener() {

			@Override
			public void onFileUploaded( FileUploader.Result aResult ) {

				// The access time is stored for every result, success or failure, so later checks
				// and 24-hour retries count from this attempt.
				GshockplusPrefs.setAzureLastAccessTime( AzureCheckService.this,
						TimeCorrectInfo.getInstance().currentTimeMillis() );

				// 次回アクセス時間が取得できてない場合はアクセス時間を生成する
				boolean isInitAccessTime =
						GshockplusPrefs.getAzureAccessTime( AzureCheckService.this ) <= 0;

				// isInitAccessTime is read before setAzureAccessTime. It tells whether no slot
				// existed yet, and on failure it keeps the retry limit from applying.
				if( aResult==FileUploader.Result.SUCCESS_NO_UPDATE || aResult==FileUploader.Result.SUCCESS_UPDATE ) {

					if( isInitAccessTime ) {
						// SharedPreferencesヘ次回アクセス時間を生成して保存する
						setAzureAccessTime();
					}
					if( aResult==FileUploader.Result.SUCCESS_UPDATE ) {
						// Azureデータ更新の通知
						sendDstDataUpdatedNotification();
					}
					
					// Any success clears the failure count and schedules the next monthly slot
					// counted from now.
					restoreNextAccessSchedule();
					
				// 失敗時の次回スケジュール設定
				} else {
					sedNextAccessScheduleOnFailed( isInitAccessTime );
				}
				// The service stops only inside the callback, so it stays started for the whole
				// download.
				stopSelf( aStartId );
			}
		} );
	}
	
	/**
	 * アクセス時刻スケジュールを修復します。
	 * 更新失敗回数をクリアして、次回アクセス時刻を設定します。
	 */
	private void restoreNextAccessSchedule() {

		// 失敗回数をクリア
		GshockplusPrefs.setAzureAccessFailedCount( this, 0 );
		
		Calendar calendar = getAccessTimeCalendar();
		setAccessSchedule( calendar.getTimeInMillis() );
		
	}
	
	/**
	 * Example with a slot set: failures 1 and 2 store the count and retry 24 h from now. The third
	 * failure reaches AZURE_ACCESS_RETRY_COUNT (3), clears the count and falls back to the next
	 * monthly slot. While aAtFirst is true it keeps retrying daily with no limit.
	 */
	private void sedNextAccessScheduleOnFailed( boolean aAtFirst ) {
		int failedCount = GshockplusPrefs.getAzureAccessFailedCount( this );
		++failedCount;

		// 初回でなく失敗回数が上限に達した場合はスケジュールを修復
		if( !aAtFirst && failedCount>=AzureConfig.AZURE_ACCESS_RETRY_COUNT ) {
			
			// リトライオーバー
			restoreNextAccessSchedule();
			return;

		} else {
			Log.d( Tag.OTHER, "AzureCheckService retory next day." );
			GshockplusPrefs.setAzureAccessFailedCount( this, failedCount );
			// Azureのアクセス指示スケジュールを24時間後に再セット
			long next = TimeCorrectInfo.getInstance().currentTimeMillis()
					+ TimeUnit.DAYS.toMillis( 1 );
			setAccessSchedule( next );
		}

	}
	
	/**
	 * Cancelling first and then setting the same PendingIntent keeps at most one pending access
	 * alarm. RTC_WAKEUP fires at wall-clock millis even while the device sleeps.
	 */
	private void setAccessSchedule( long aTimeInMillis ) {
		PendingIntent intent = getAccessPendingIntent();
		
		AlarmManager alarm = (AlarmManager)getSystemService( ALARM_SERVICE );
		alarm.cancel( intent );
		alarm.set( AlarmManager.RTC_WAKEUP, aTimeInMillis, intent );

		Log.d( Tag.OTHER,
				"AzureCheckService setAccessSchedule() time="
						+ AzureConfig.toTimeString( aTimeInMillis ) );
		Log.d( Tag.OTHER,
				"[SCHD] " + AzureConfig.toTimeString( aTimeInMillis, AzureConfig.TIMEZONE_UTC ) );
		
	}
	/**
	 * Request code 0 with the same component and action gives a matching PendingIntent on every
	 * call, which is what lets cancel() find the earlier alarm.
	 */
	private PendingIntent getAccessPendingIntent() {
		Intent intent = new Intent( this, AzureCheckService.class );
		intent.setAction( ACTION_ACCESS );
		PendingIntent pendingIntent = PendingIntent.getService( this, 0, intent,
				PendingIntent.FLAG_ONE_SHOT );
		return pendingIntent;
	}
	
	/** ｱｸｾｽ時間(=月初からの秒数) */
	private void setAzureAccessTime() {

		// ここからランダム値で設定
		Random rand = new Random();
		// Builds a random slot as seconds from month start: day 1 to 28, hour 0 to 23, minute and
		// second 0 to 59. For day 3 at 05:10:20 this gives ((3*24+5)*60+10)*60+20 = 277820.
		int sec = 0;
		sec += rand.nextInt( 28 ) + 1;
		sec *= 24;
		sec += rand.nextInt( 24 );
		sec *= 60;
		sec += rand.nextInt( 60 );
		sec *= 60;
		sec += rand.nextInt( 60 );
		
		// 次回アクセス時間を保存
		GshockplusPrefs.setAzureAccessTime( this, sec );
		
	}
	
	private Calendar getAccessTimeCalendar() {
		return getAccessTimeCalendar( TimeCorrectInfo.getInstance().currentTimeMillis() );
	}
	
	private Calendar getAccessTimeCalendar( long aTimeInMillis ) {
		int schedule = GshockplusPrefs.getAzureAccessTime( this );
		
		// Decodes the stored seconds back into parts: 277820 gives s=20, m=10, h=5 and d=3.
		int s = schedule % 60;
		schedule /= 60;
		int m = schedule % 60;
		schedule /= 60;
		int h = schedule % 24;
		schedule /= 24;
		int d = schedule;
		
		// 2月があるので28日まで
		if( d<1 ) {
			// Clamping keeps the day on one that every month has; an unset slot of 0 becomes day
			// 1.
			d = 1;
		} else if( 28<d ) {
			d = 28;
		}
		
		// 指定時刻の月から、時刻スケジュールをセットする
		Calendar cal = TimeCorrectInfo.getCommonCalendar( AzureConfig.TIMEZONE_UTC, aTimeInMillis );
		cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), d, h, m, s );
		// If the slot in the reference time's month has already passed, move it to the same slot
		// next month; December rolls over to January of the next year.
		if( cal.getTimeInMillis()<aTimeInMillis ) { // 指定時刻より過去になった場合は、来月の同日を指定
			int month = cal.get( Calendar.MONTH );
			if( month==Calendar.DECEMBER ) {
				cal.set( Calendar.YEAR, cal.get( Calendar.YEAR ) + 1 );
				cal.set( Calendar.MONTH, Calendar.JANUARY );
			} else {
				cal.set( Calendar.MONTH, month + 1 );
			}
		}
		return cal;
	}
	
	
	private void sendDstDataUpdatedNotification() {
		Log.d( Tag.OTHER, "sendDstDataUpdatedNotification()" );
		GshockplusUtil.notifyMessage( this, getString( R.string.lib_cloud_dst_updated_message ), 2 );
	}
	
}
