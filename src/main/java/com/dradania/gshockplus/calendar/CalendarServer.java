/*
 * Keeps a single timer armed for the nearest upcoming calendar reminder and, when it fires, sends
 * the event title to the connected watch as an alert. When configuration completes, a content
 * observer is registered on the reminders URI and the notification preference is evaluated. From
 * then on, observer callbacks and preference changes re-run the search through setScheduleAlarm,
 * which replaces the armed timer only when a different reminder becomes nearest. The armed
 * reminder lives in mSetAlarmTimerInfo and, with mFinishedConfiguration, is guarded by
 * mCalenderLockObject. A fired timer clears that record and searches again, so reminders are
 * chained one after another until close cancels the timer and unregisters the observer.
 */
package com.dradania.gshockplus.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Handler;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectType;
import com.dradania.gshockplus.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class CalendarServer implements IGshockplusServer {
	
	/** 返答文字列(不明な予定の場合)：カレンダー */
	private static final String NOTIFY_STRING_IN_UNKNOWN_SCHEDULE_TITLE = "Calendar";
	/**
	 * Columns read from each instance row; indices are looked up by name, so their order here does
	 * not matter.
	 */
	private static final String[] INSTANCE_PROJECTION = new String[] {
		Instances.EVENT_ID,
		Instances.BEGIN,
		Instances.TITLE
   	};
	/**
	 * Only the reminder offset in minutes is needed; it is converted to milliseconds and
	 * subtracted from the instance start.
	 */
	private static final String[] REMINDERS_PROJECTION = new String[] {
		Reminders.MINUTES
	};
	/** 一度に検索する予定の最大件数 */
	private static final int CHECK_EVENT_SIZE = 100;
	/** アラームタイマーを設定時の早める秒数 */
	private static final long TIME_TO_SET_EARLY_A_TIMER = TimeUnit.SECONDS.toMillis(5);
	
	
//=========================================================================================
// Instance
//=========================================================================================
	private final GattClientService mGattClientService;
	/**
	 * Created in the constructor but registered only in onFinishedConfiguration and unregistered
	 * in close.
	 */
	private final ContentObserver mContentObserver;
	
	/**
	 * Set once configuration completes; a firing timer sends an alert only when this is true, but
	 * it still re-arms the next reminder either way.
	 */
	private boolean mFinishedConfiguration = false;
	private final Object mCalenderLockObject = new Object();
	/**
	 * The reminder currently armed, mutated in place rather than replaced; all-zero id, start and
	 * offset mean no timer is pending.
	 */
	private final AlarmEventInfo mSetAlarmTimerInfo = new AlarmEventInfo();
	
	/**
	 * コンストラクタ。
	 * @param aGattClientService	接続中のClientService
	 * @param aHandler				管理スレッドのHandler
	 */
	public CalendarServer(GattClientService aGattClientService, Handler aHandler) {
		mGattClientService = aGattClientService;
		// A new Handler on the managing handler's looper makes onChange, and the reminder search
		// it triggers, run on that looper's thread.
		mContentObserver = new ContentObserver(new Handler(aHandler.getLooper())) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				super.onChange(selfChange, uri);
				// カレンダープロバイダのURIが変更された場合のみ対応する
				String uriString = uri.toString();
				// Other authorities are ignored; a calendar change re-evaluates the nearest
				// reminder only when calendar notifications are enabled.
				if (uriString.startsWith("content://com.android.calendar")) {
					// 予定が変更された
					Calendar cal = TimeCorrectInfo.getDeviceCalendar();
					Log.d(Tag.OTHER, "onChange "+ cal.get(Calendar.DATE) + "日" + cal.get(Calendar.HOUR_OF_DAY) + "時" + cal.get(Calendar.MINUTE) + "分" + cal.get(Calendar.SECOND) + "秒" + cal.get(Calendar.MILLISECOND));
					onCalenderChanged();
				}
			}
		};
	}
	
	@Override
	public void close() {
		// The armed timer is cancelled before the observer is removed, so no further change
		// callbacks can re-arm it afterwards.
		cancelScheduleAlarm();
		mGattClientService.getContentResolver().unregisterContentObserver(mContentObserver);
	}

	@Override
	public void onFinishedConfiguration(ConnectType aConnectType) {
		// notifyForDescendants is false, so only notifications for this exact URI arrive. The flag
		// is written under the lock because the timer task reads it under the same lock; the call
		// below then performs the first search or cancel right away.
		mGattClientService.getContentResolver().registerContentObserver(Reminders.CONTENT_URI, false, mContentObserver);
		synchronized (mCalenderLockObject) {
			mFinishedConfiguration = true;
		}
		onCalendarNotificationChanged();
	}
	
	private void cancelScheduleAlarm() {
		synchronized (mCalenderLockObject) {
			// Uses the same tag as schedule, so any pending calendar timer is dropped even when
			// the record is already empty.
			mGattClientService.cancel("private/calendar");
			if (mSetAlarmTimerInfo.isEmpty()) {
				Log.d(Tag.USER, "cancelScheduleAlarm cancel Timer [ nil ]");
			} else {
				Calendar cal = TimeCorrectInfo.getDeviceCalendar(mSetAlarmTimerInfo.getBeginMillis() - mSetAlarmTimerInfo.getReminderMillis() - TIME_TO_SET_EARLY_A_TIMER);
				Log.d(Tag.USER, "cancelScheduleAlarm cancel Timer [" + cal.get(Calendar.DATE) + "日" + cal.get(Calendar.HOUR_OF_DAY) + "時" + cal.get(Calendar.MINUTE) + "分" + cal.get(Calendar.SECOND) + "秒" + cal.get(Calendar.MILLISECOND) + "]");
			}
			// Emptying the record lets the next setScheduleAlarm arm a timer even for a reminder
			// equal to the one just cancelled.
			mSetAlarmTimerInfo.clear();
		}
	}
	
	/**
	 * Finds the nearest reminder later than now plus five seconds and arms a timer for it, or
	 * cancels any timer when none exists.
	 */
	private void setScheduleAlarm() {
		long nowTime = TimeCorrectInfo.getInstance().getDeviceCurrentTimeMillis();
		
		AlarmEventInfo eventInfo = getNearestAlarmEventInfo(nowTime + TIME_TO_SET_EARLY_A_TIMER); 
		if (eventInfo != null) {
			synchronized (mCalenderLockObject) {
				// The same event id, start and offset as the armed record leaves the timer
				// untouched; the title is not compared, so a title-only edit keeps the text
				// already captured by the task.
				if (eventInfo.equals(mSetAlarmTimerInfo)) {
					return;
				}
				// Cancel takes the same lock again, which Java monitors allow, and empties the
				// record before the new values are copied in.
				cancelScheduleAlarm();
				mSetAlarmTimerInfo.set(eventInfo);
				// 前に通知するためにTIME_TO_SET_EARLY_A_TIMER秒引く
				long alarmTime = mSetAlarmTimerInfo.getBeginMillis() - mSetAlarmTimerInfo.getReminderMillis() - nowTime - TIME_TO_SET_EARLY_A_TIMER;
				// Delay example: start 10:00:00, offset 10 min, now 09:30:00 gives 1,195,000 ms,
				// firing at 09:49:55. The task copies the title now, so later edits do not change
				// its text.
				mGattClientService.schedule("private/calendar", new AlarmTimerTask(mSetAlarmTimerInfo.getTitle()), alarmTime);
				Calendar cal = TimeCorrectInfo.getDeviceCalendar(alarmTime + nowTime);
				Log.d(Tag.USER, "setScheduleAlarm set Timer [" + cal.get(Calendar.DATE) + "日" + cal.get(Calendar.HOUR_OF_DAY) + "時" + cal.get(Calendar.MINUTE) + "分" + cal.get(Calendar.SECOND) + "秒" + cal.get(Calendar.MILLISECOND) + "]");
			}
		} else {
			cancelScheduleAlarm();
		}
	}
	
	/**
	 * 次に評価される予定のAlarmEventInfoを取得する。
	 * 
	 * @param aTime 基準となる時刻（ミリ秒）
	 * @return 予定がない場合はnull、予定がある場合はAlarmEventInfo
	 */
	private AlarmEventInfo getNearestAlarmEventInfo(long aTime) {
		// Filled in place as earlier reminders are found; returned only if at least one reminder
		// qualified.
		AlarmEventInfo tmpEventInfo = new AlarmEventInfo();
		
		ContentResolver contentResolver = mGattClientService.getContentResolver();
		// 日付問わずにチェック
		Builder builder = Instances.CONTENT_URI.buildUpon();
		// The instance range runs from aTime to Long.MAX_VALUE, so every future date is searched.
		ContentUris.appendId(builder, aTime);
    	ContentUris.appendId(builder, Long.MAX_VALUE);
    	// Only instances starting at or after aTime are read, and the limit appended to the sort
    	// clause keeps just the first CHECK_EVENT_SIZE of them by start time.
    	String where = Instances.BEGIN + ">=" + aTime;
    	String orderBy = Instances.BEGIN
    			+ " asc limit "
    			+ String.valueOf(CHECK_EVENT_SIZE);
		Cursor instanceCursor = contentResolver.query(
        		builder.build(),
        		INSTANCE_PROJECTION,
        		where,
        		null,
        		orderBy
        );
    	// Long.MAX_VALUE doubles as the nothing-found marker checked before returning.
    	long minReminderTime = Long.MAX_VALUE;
		int eventidIndex = instanceCursor.getColumnIndex(Instances.EVENT_ID);
		int beginIndex = instanceCursor.getColumnIndex(Instances.BEGIN);
		int titleIndex = instanceCursor.getColumnIndex(Instances.TITLE);
		while (instanceCursor.moveToNext()) {
			long eventId = instanceCursor.getLong(eventidIndex);
			long beginMillis = instanceCursor.getLong(beginIndex);
			String title = instanceCursor.getString(titleIndex);
			// Each instance's reminders are queried separately; an event with no reminder rows
			// contributes nothing.
			Cursor reminderCursor = Reminders.query(contentResolver, eventId, REMINDERS_PROJECTION);
			int minutesIndex = reminderCursor.getColumnIndex(Reminders.MINUTES);
			while (reminderCursor.moveToNext()) {
				long minuteMillis = TimeUnit.MINUTES.toMillis(reminderCursor.getLong(minutesIndex));
				long alarmTime = beginMillis - minuteMillis;
				// Skips reminder times not strictly earlier than the best so far, so on a tie the
				// first one seen is kept.
				if (minReminderTime <= alarmTime) {
					continue;
				}
				// Reminder times at or before aTime are past or too close to schedule. Example: an
				// event at 10:00 with 10- and 30-minute reminders, at aTime 09:35, skips 09:30 and
				// keeps 09:50.
				if (alarmTime <= aTime) {
					continue;
				}
				minReminderTime = alarmTime;
				tmpEventInfo.setId(eventId);
				tmpEventInfo.setBeginMillis(beginMillis);
				tmpEventInfo.setReminderMillis(minuteMillis);
				tmpEventInfo.setTitle(title);
			}
			reminderCursor.close();
		}
		instanceCursor.close();

		tmpEventInfo = minReminderTime == Long.MAX_VALUE ? null : tmpEventInfo;
		return tmpEventInfo;
	}
	
	/**
	 * イベント内容情報を示すクラス
	 */
	private final class AlarmEventInfo {
		/**
		 * Zero ids and times double as the empty state tested by isEmpty.
		 */
		private long mId = 0;
		private long mBeginMillis = 0;
		private long mReminderMillis = 0;
		private String mTitle = null;
		
		private void set(AlarmEventInfo aInfo) {
			mId = aInfo.mId;
			mBeginMillis = aInfo.mBeginMillis;
			mReminderMillis = aInfo.mReminderMillis;
			mTitle = aInfo.mTitle;
		}
		
		private void clear() {
			mId = 0;
			mBeginMillis = 0;
			mReminderMillis = 0;
			mTitle = null;
		}
		
		/**
		 * The title is ignored here, matching equals.
		 */
		private boolean isEmpty() {
			return mId == 0 && mBeginMillis == 0 && mReminderMillis == 0; 
		}

		private void setId(long id) {
			this.mId = id;
		}

		private long getBeginMillis() {
			return mBeginMillis;
		}

		private void setBeginMillis(long beginMillis) {
			this.mBeginMillis = beginMillis;
		}

		private long getReminderMillis() {
			return mReminderMillis;
		}

		private void setReminderMillis(long reminderMillis) {
			this.mReminderMillis = reminderMillis;
		}

		private String getTitle() {
			return mTitle;
		}

		private void setTitle(String title) {
			this.mTitle = title;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			} else if (o instanceof AlarmEventInfo) {
				AlarmEventInfo info = (AlarmEventInfo) o;
				return mId == info.mId
						&& mBeginMillis == info.mBeginMillis
						&& mReminderMillis == info.mReminderMillis;
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			int intBitSize = 32;
			int defaultHashCode = 17;
			int timesNum = 31;
			int eventHash = defaultHashCode;
			// Folds each long to 32 bits by XOR with its high half and combines the same three
			// fields equals uses with the 17/31 multiply-add scheme.
			eventHash = timesNum * eventHash + (int)(mId ^ (mId >>> intBitSize));
			eventHash = timesNum * eventHash + (int)(mBeginMillis ^ (mBeginMillis >>> intBitSize));
			eventHash = timesNum * eventHash + (int)(mReminderMillis ^ (mReminderMillis >>> intBitSize));
			return eventHash;
		}
	}
	
	/**
	 * アラーム通知タイマーTask。
	 */
	private class AlarmTimerTask implements Runnable {
		/**
		 * Created when the task is constructed, so it posts to the looper of the thread that armed
		 * the timer.
		 */
		private final Handler mHandler = new Handler();
		private final String mTitle;
		public AlarmTimerTask(String aTitle) {
			mTitle = aTitle;
		}
		@Override
		public void run() {
			// The alert and re-arming are moved onto that handler rather than run directly on the
			// timer's thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Calendar cal = TimeCorrectInfo.getDeviceCalendar();
					Log.d(Tag.USER, "AlarmTimerTask "+ cal.get(Calendar.DATE) + "日" + cal.get(Calendar.HOUR_OF_DAY) + "時" + cal.get(Calendar.MINUTE) + "分" + cal.get(Calendar.SECOND) + "秒" + cal.get(Calendar.MILLISECOND));
					// 以降はロック必須
					synchronized (mCalenderLockObject) {
						
						if (mFinishedConfiguration) {
							// Falls back to the generic label when the title is empty or
							// getIndexOfSubstituteChar returns a non-negative index for its
							// display form.
							String infomation = NOTIFY_STRING_IN_UNKNOWN_SCHEDULE_TITLE;
							if (!TextUtils.isEmpty(mTitle)) {
								DeviceType deviceType = mGattClientService.getConnectionDeviceType();
								String displayTrackStr = GshockplusUtil.convertToDisplayString(mTitle, deviceType);
								if (GshockplusUtil.getIndexOfSubstituteChar(displayTrackStr, 18) < 0) {
									infomation = displayTrackStr;
								}
							}
							RemoteCasioAlertNotificationService alertNotificationService = mGattClientService.getCasioAlertNotificationService();
							// Without an alert service the reminder is dropped, but the timer is
							// still re-armed below.
							if (alertNotificationService != null) {
								alertNotificationService.writeNewAlert(
										(byte) 7,
										(byte) 1,
										infomation);
							}
						}
						// Cleared so the record no longer describes a pending timer before the
						// next search runs.
						mSetAlarmTimerInfo.clear();

					}

					// Called after the lock is released, so the next nearest reminder is armed and
					// the chain continues.
					setScheduleAlarm();
				}
			});
		}
	}

	private void onCalenderChanged() {
		Log.d(Tag.OTHER, "onCalenderChanged");
		
		// A disabled preference leaves any armed timer as it is; only
		// onCalendarNotificationChanged cancels it.
		if (!GshockplusPrefs.isEnabledCalendarNotification(mGattClientService)) {
			Log.d(Tag.USER, "no notify schedule's alarm. calendar notification setting is false.");
		} else {
			// 予定を設定する
			this.setScheduleAlarm();
		}
		
	}
	
	/**
	 * Also called from onFinishedConfiguration for the first evaluation; enabling arms the nearest
	 * reminder and disabling cancels the timer.
	 */
	public void onCalendarNotificationChanged() {
		Log.d(Tag.USER, "onCalendarNotificationChanged");
		if (GshockplusPrefs.isEnabledCalendarNotification(mGattClientService)) {
			//カレンダー通知が有効になった時
			this.setScheduleAlarm();
		} else {
			//カレンダー通知が無効になった時
			this.cancelScheduleAlarm();
		}
	}
}
