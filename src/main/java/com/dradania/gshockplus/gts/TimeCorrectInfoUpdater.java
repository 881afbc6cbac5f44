/*
 * Collects the device, network and clock-setting data behind a time correction, then runs two
 * chained steps: a time zone and DST step, then an OS clock offset step. Elapsed-realtime stamps
 * kept in the TimeCorrectInfo singleton gate both steps, and the singleton also receives their
 * results. The time zone step uses either the OS time zone or a location fix resolved through
 * TzLibApi. The offset step queries the enabled NTP servers in parallel on a fixed pool, takes the
 * reply with the lowest round trip, and falls back to a stored GPS-derived offset. One Result
 * object travels through the whole chain and reaches the caller's IOnLoadListener.onLoad, posted
 * on the given Handler where the work ran asynchronously.
 */
package com.dradania.gshockplus.gts;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.DstRules;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.ble.client.DstWatchStateValuesCreator;
import com.dradania.gshockplus.util.Log;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.tzlibandroid.TzLibApi;

class TimeCorrectInfoUpdater {

	/**
	 * Formats a minute offset as signed hours and two-digit minutes, for example 330 gives
	 * 330/60=5 and 330%60=30, so "+5:30", and -210 gives "-3:30" because the minute part is passed
	 * through Math.abs.
	 */
	private static final String FORMAT_TIME_ZONE_GMT = "%+d:%02d";

	/**
	 * NTP replies are kept only when their stratum is in 1..4; stratum 0 and anything above 4 are
	 * dropped in loadNtp.
	 */
	private static final int ST_MAX = 4;
	/**
	 * Upper bound, in meters, on a fix's reported accuracy; only fixes strictly below it produce a
	 * GPS time offset.
	 */
	private static final float Acc_Limit = 50.0F;
	private static final long Offset_Interval = TimeUnit.SECONDS.toMillis(1800);
	/**
	 * Minimum elapsed realtime between two NTP offset updates, 30 minutes.
	 */
	private static final long OffsetTimer_MAX = TimeUnit.SECONDS.toMillis(1800);
	/**
	 * Minimum elapsed realtime between two time zone and DST updates for interval-timer and
	 * device-time-changed triggers, 10 minutes.
	 */
	private static final long TzDST_Timer_MAX = TimeUnit.SECONDS.toMillis(600);
	static final long OffsetTimer_LIMIT = TimeUnit.SECONDS.toMillis(24L * 60 * 60);

	/**
	 * Test mode divides both timers by 60 (30 minutes becomes 30 s, 10 minutes becomes 10 s) and
	 * multiplies the accuracy limit by 40 (50 m becomes 2000 m).
	 */
	private boolean mGlobalTimeSyncTestEnabled;
	public void setGlobalTimeSyncTestEnabled(boolean aGlobalTimeSyncTestEnabled) {
		mGlobalTimeSyncTestEnabled = aGlobalTimeSyncTestEnabled;
	}
	private long getOffsetTimer_MAX() {
		return mGlobalTimeSyncTestEnabled
				? OffsetTimer_MAX / 60
				: OffsetTimer_MAX;
	}
	private long getTzDST_Timer_MAX() {
		return mGlobalTimeSyncTestEnabled
				? TzDST_Timer_MAX / 60
				: TzDST_Timer_MAX;
	}
	private float getAcc_Limit() {
		return mGlobalTimeSyncTestEnabled
				? Acc_Limit * 40
				: Acc_Limit;
	}
	
	/**
	 * The fastest NTP reply must have a round trip of at most 200 ms, or no NTP offset is applied.
	 */
	private static final long RTT_MAX = TimeUnit.MILLISECONDS.toMillis(200);
	private static final long TzDST_Interval = TimeUnit.SECONDS.toMillis(600);

	/**
	 * The location path is considered only when more than 10 minutes have passed since the last
	 * stored TzDST update, or when the time zone is set manually.
	 */
	private static final long TZ_PASSED_TIME_LIMIT = TimeUnit.SECONDS.toMillis(600L);

	//時刻取得のTimeout値(msec)
	private static final int NTP_RES_TO = (int) TimeUnit.MILLISECONDS.toMillis(1000L);

	/**
	 * Sized to one thread per NtpServer constant. The collector task in loadNtp shares this pool,
	 * so when every server is enabled it waits in the queue until an SNTP task frees a thread.
	 */
	private final ExecutorService mExecutor;
	private final Context mContext;
	private final TelephonyManager mTelephonyManager;
	private final ConnectivityManager mConnectivityManager;
	private final WifiManager mWifiManager;

	/**
	 * Callback contract for each step. getUpdateReason is read repeatedly to decide which work
	 * runs. onSkipped is left empty by every wrapper in this class.
	 */
	public interface IOnLoadListener{
		void onLoad(@NonNull Result aResult);
		void onSkipped();
		@NonNull
		GTSClock.UpdateReason getUpdateReason();
	}

	public TimeCorrectInfoUpdater(@NonNull Context aContext){
		mContext = aContext;
		mExecutor = Executors.newFixedThreadPool(NtpServer.values().length);
		mTelephonyManager = (TelephonyManager)
				mContext.getSystemService(Context.TELEPHONY_SERVICE);
		mConnectivityManager = (ConnectivityManager)
				mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifiManager = (WifiManager)
				mContext.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * shutdownNow interrupts running SNTP tasks. Any later loadNtp returns early, so a chain
	 * started after close never reaches onLoad from the offset step.
	 */
	public void close(){
		mExecutor.shutdownNow();
	}

	/**
	 * Entry point. It snapshots the environment into a new Result and then starts the TzDST step,
	 * which in turn chains into the offset step.
	 */
	public void requestUpdateAll(@NonNull final IOnLoadListener aOnLoadListener, @NonNull final Handler aHandler){
		final Result data = new Result(aOnLoadListener.getUpdateReason());

		// The SIM operator is recorded only when the SIM is ready. The network type and the active
		// connection type are always read.
		if(mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY){
			data.setSimOperator(mTelephonyManager.getSimOperator());
		}

		data.setNetworkType(mTelephonyManager.getNetworkType());

		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		if ( info != null ){
			final int connectionType = info.getType();
			data.setConnectionType(connectionType);
			// Wi-Fi link speed is stored only when the active connection is Wi-Fi.
			if ( connectionType == ConnectivityManager.TYPE_WIFI ) {
				final WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
				data.setWiFiLinkSpeed(wifiInfo.getLinkSpeed());
			}
		}
		// All three settings share one try block, so if AUTO_TIME is missing, AUTO_TIME_ZONE and
		// the time zone ID are left unset as well.
		try {
			data.setAutoTime(Settings.Global.getInt(mContext.getContentResolver(),
					Settings.Global.AUTO_TIME) == 1);
			data.setAutoTimeZone(Settings.Global.getInt(mContext.getContentResolver(),
					Settings.Global.AUTO_TIME_ZONE) == 1);
			data.setTimeZoneID(TimeZone.getDefault().getID());
		} catch (Settings.SettingNotFoundException e) {
			Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME or AUTO_TIME_ZONE settings.", e);
		}

		// onRequestStart is called before any step runs; the steps later call onRequestEnd before
		// handing the Result on.
		data.onRequestStart(mContext);
		updateRequestForTzDST(aOnLoadListener, aHandler, data);
	}

	/**
	 * Decides whether the TzDST step runs. Every reason except INTERVAL_TIMER and
	 * DEVICE_TIME_CHANGED always runs it. Those two run it only when no update has been stored yet
	 * (stamp 0) or at least 10 minutes have elapsed: a stamp of 1,000,000 ms and a current value
	 * of 1,400,000 ms give 400,000 < 600,000, so the step is skipped.
	 */
	private void updateRequestForTzDST(@NonNull final IOnLoadListener aOnLoadListener, @NonNull Handler aHandler, @NonNull Result aData){
		final GTSClock.UpdateReason reason = aOnLoadListener.getUpdateReason();

		boolean isUpdate = !(reason == GTSClock.UpdateReason.INTERVAL_TIMER || reason == GTSClock.UpdateReason.DEVICE_TIME_CHANGED);

		final long savedTzDSTUpdateRealtime = TimeCorrectInfo.getInstance().getTzDSTUpdateRealtime();
		final long tzDstUpdateTimer = SystemClock.elapsedRealtime() - savedTzDSTUpdateRealtime;
		final boolean isTzDstUpdateTimerOver = tzDstUpdateTimer >= getTzDST_Timer_MAX();
		if (!isUpdate) {
			TimeCorrectInfo.getInstance().addFlowLog("check offsetUpdateTimer=" + TimeUnit.MILLISECONDS.toSeconds(tzDstUpdateTimer) + " (>=TzDST_Timer_MAX=" +  isTzDstUpdateTimerOver + ")");
			isUpdate = savedTzDSTUpdateRealtime == 0 || isTzDstUpdateTimerOver;
		}
		if(isUpdate){
			if(savedTzDSTUpdateRealtime == 0){
				TimeCorrectInfo.getInstance().addFlowLog("Start to update TzDST(Init)");
			}else{
				TimeCorrectInfo.getInstance().addFlowLog("Start to update TzDST");
			}
			// The wrapper makes the offset step start only after the TzDST step has delivered its
			// Result, which keeps the two steps sequential.
			updateForTzDST(new IOnLoadListener() {
				@Override
				public void onLoad(@NonNull Result aResult) {
					updateRequestForOSTimeOffset(aOnLoadListener, aHandler, aResult);
				}

				@Override
				public void onSkipped() {
					// do nothing
				}

				@NonNull
				@Override
				public GTSClock.UpdateReason getUpdateReason() {
					return aOnLoadListener.getUpdateReason();
				}
			}, aHandler, aData);
		}else{
			TimeCorrectInfo.getInstance().addFlowLog("Skipped to update TzDST.");
			updateRequestForOSTimeOffset(aOnLoadListener, aHandler, aData);
		}
	}

	/**
	 * Runs NTP when no offset has been stored yet or at least 30 minutes have passed. Otherwise it
	 * ends the request and calls onLoad synchronously on the current thread.
	 */
	private void updateRequestForOSTimeOffset(@NonNull IOnLoadListener aOnLoadListener, @NonNull Handler aHandler, @NonNull Result aData) {

		final long savedOSTimeOffsetRealtime = TimeCorrectInfo.getInstance().getOSTimeOffsetRealtime();
		final long osTimeOffsetUpdateTimer = (SystemClock.elapsedRealtime() - savedOSTimeOffsetRealtime);
		TimeCorrectInfo.getInstance().addFlowLog("check tzDstUpdateTimer=" + TimeUnit.MILLISECONDS.toSeconds(osTimeOffsetUpdateTimer));
		if (savedOSTimeOffsetRealtime == 0 || osTimeOffsetUpdateTimer >= getOffsetTimer_MAX()) {
			if(savedOSTimeOffsetRealtime == 0){
				TimeCorrectInfo.getInstance().addFlowLog("Start to update OS Time Offset(Init)");
			}else{
				TimeCorrectInfo.getInstance().addFlowLog("Start to update OS Time Offset");
			}
			loadNtp(aOnLoadListener, aHandler, aData);
		} else {
			Log.d(Log.Tag.GTS, "  ignored by Offset_Interval");
			TimeCorrectInfo.getInstance().addFlowLog("Skipped to update OS Time Offset.");
			aData.onRequestEnd();
			aOnLoadListener.onLoad(aData);
		}
	}

	/**
	 * Derives the UTC offset string for the last known location, including the DST shift when
	 * TzLib's data puts the current time in summer time, and stores it in the Result. The city
	 * info is built exactly as in loadGps, so both paths interpret TzLib output the same way.
	 */
	private void setDiffCacheLOC(@NonNull Result aData, @NonNull final Location aLastKnownLocation) {

		Calendar cal = TimeCorrectInfo.getCommonCalendarUTC();
		cal.setTime(TimeCorrectInfo.getInstance().currentDate());
		final TzLibApi tzLibApi = TzLibApi.getInstance();
		TzLibApi.TzInfo tz_info;

		double pLatitude = aLastKnownLocation.getLatitude();
		double pLongitude = aLastKnownLocation.getLongitude();
		tz_info = tzLibApi.getTzInfo(pLatitude, pLongitude, cal);

		final Integer timezoneCorrectMin = tz_info.timezoneCorrectMin;
		final DstRules dstRules = getDstRules(mContext);
		// A DST correction of 0 minutes is replaced by 60 for both the rule lookup and the city
		// info.
		final int dstRule = dstRules.getDstRuleFromStartEnd(tz_info.dstStart, tz_info.dstEnd, tz_info.dstCorrectMin == 0 ? 60 : tz_info.dstCorrectMin, timezoneCorrectMin);
		final CityInfo cityInfoUsingTzLib = CityInfo.createDummyCityInfoFrom(65533, timezoneCorrectMin, tz_info.dstCorrectMin == 0 ? 60 : tz_info.dstCorrectMin, dstRule);

		final int gtsCityInfoTimeZone = cityInfoUsingTzLib.getTimeZone(null);
		final int gtsCityInfoDstDiff = cityInfoUsingTzLib.getDstDiff(null);
		final long gtsCurrentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
		boolean isGtsCityInfoSummerTime = cityInfoUsingTzLib.isSummerTime(
				mContext, gtsCurrentTimeMillis, null);
		// Example: a zone of 60 minutes with a 60-minute DST shift during summer time gives 120,
		// which formats as "+2:00"; outside summer time it gives "+1:00".
		final int gtsCityInfoDiff1stHour = gtsCityInfoTimeZone + (isGtsCityInfoSummerTime ? gtsCityInfoDstDiff : 0);
		final String gtsCityInfoTimeDiffString = String.format(
				Locale.ENGLISH,
				FORMAT_TIME_ZONE_GMT,
				gtsCityInfoDiff1stHour / 60,
				Math.abs(gtsCityInfoDiff1stHour % 60));
		aData.setDiffCacheLOC(gtsCityInfoTimeDiffString);
	}

	/**
	 * Chooses between the location source and the OS time zone for the TzDST step. A last known
	 * location, if any, is recorded and its offset string computed whichever branch is taken.
	 */
	private void updateForTzDST(@NonNull final IOnLoadListener aOnLoadListener, @NonNull final Handler aHandler, @NonNull final Result aData) {
		Log.d(Log.Tag.GTS, "updateForTzDST");

		final LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// 最後に取得できたロケーション情報を取得
		final Location lastKnownLocation = GpsClient.getLastKnownLocation(locationManager);
		if (lastKnownLocation != null) {
			aData.setLastKnownLocation(lastKnownLocation);
			setDiffCacheLOC(aData, lastKnownLocation);
		}

		// Defaults to on when the setting cannot be read, so a missing setting does not block the
		// location path.
		boolean isAutoTimeZoneOn = true;
		try {
			isAutoTimeZoneOn = Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) != 0;
		} catch (Settings.SettingNotFoundException e) {
			Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", e);
		}
		TimeCorrectInfo.getInstance().addFlowLog("check Auto Timezone ON=" + isAutoTimeZoneOn);

		final long savedTzDSTUpdateRealtime = TimeCorrectInfo.getInstance().getTzDSTUpdateRealtime();
		final long tzPassedTime = SystemClock.elapsedRealtime() - savedTzDSTUpdateRealtime;
		final boolean isTzPassedTimeLimitOver = tzPassedTime > TZ_PASSED_TIME_LIMIT;
		TimeCorrectInfo.getInstance().addFlowLog("check tzPassedTime=" + TimeUnit.MILLISECONDS.toSeconds(tzPassedTime) + " (> TZ_PASSED_TIME_LIMIT=" + isTzPassedTimeLimitOver + ")");
		final boolean isTzManually = TimeCorrectInfo.getInstance().isTimeZoneManually();
		TimeCorrectInfo.getInstance().addFlowLog("check Tz Manually=" + isTzManually);

		final GTSClock.UpdateReason reason = aOnLoadListener.getUpdateReason();
		final boolean isInit = GTSClock.UpdateReason.INITIALIZE.equals(reason);
		final boolean isAirplane = GTSClock.UpdateReason.AIRPLANE_MODE_OFF.equals(reason);
		TimeCorrectInfo.getInstance().addFlowLog("check Init=" + isInit);
		TimeCorrectInfo.getInstance().addFlowLog("check Airplane=" + isAirplane);
		// The location path needs all three conditions: auto time zone on, an INITIALIZE or
		// AIRPLANE_MODE_OFF trigger, and either more than 10 minutes since the last stored update
		// or a manually set zone.
		boolean isUseLocationTzDST = isAutoTimeZoneOn && (isInit || isAirplane) && (isTzPassedTimeLimitOver || isTzManually);
		if (isUseLocationTzDST) {
			loadGps(new IOnLoadListener() {
				@Override
				public void onLoad(@NonNull Result aResult) {
					// The GPS path ends the request here, after loadGps has posted back, so
					// onRequestEnd runs on the handler's thread.
					aResult.onRequestEnd();
					aOnLoadListener.onLoad(aResult);
				}

				@Override
				public void onSkipped() {
					// do nothing
				}

				@NonNull
				@Override
				public GTSClock.UpdateReason getUpdateReason() {
					return aOnLoadListener.getUpdateReason();
				}
			}, aHandler, aData);
		} else {
			// The OS path derives city info from the OS time zone and marks the Result changed
			// only when the stored city info actually changed. It then clears both TzDST failure
			// flags and completes synchronously.
			final TimeZone osTimeZone = TimeCorrectInfo.getInstance().getOSTimeZone();
			TimeCorrectInfo.getInstance().addFlowLog("Set TzDST(OS) Tz=" + osTimeZone.getID());

			final CityInfo cityInfoByOSTimeZone = DstWatchStateValuesCreator.getHTCityInfo(mContext, osTimeZone);
			final boolean isCityInfoChanged = TimeCorrectInfo.getInstance().setCityInfoByOsTimezone(cityInfoByOSTimeZone);
			TimeCorrectInfo.getInstance().addFlowLog("check TzDST Changed=" + isCityInfoChanged);
			if (isCityInfoChanged) {
				aData.setTimezoneChanged();
			}
			TimeCorrectInfo.getInstance().setTzDSTUpdateFailed(false);
			aData.setTzDSTUpdateFailed(false);

			TimeCorrectInfo.getInstance().addFlowLog("Finished to update TzDST");
			aData.onRequestEnd();
			aOnLoadListener.onLoad(aData);
		}
	}

	/**
	 * Queries every enabled NTP server in parallel and applies the best reply. If none qualifies,
	 * it falls back to a previously stored GPS time. The listener is reached through the callback
	 * handler from a pool thread.
	 */
	private void loadNtp(final IOnLoadListener aOnLoadListener, final Handler aCallbackHandler, final Result aData) {
		Log.d(Log.Tag.GTS, "loadNtp()");

		// Returning here ends the chain without any onLoad call.
		if (mExecutor.isShutdown()) {
			return;
		}
		TimeCorrectInfo.getInstance().addFlowLog("NTP-Pool");
		final ArrayList<Future<Result.NtpData>> ntpResults = new ArrayList<>();
		for (NtpServer ntpServer : NtpServer.values()) {
			if (!ntpServer.isEnable()) {
				continue;
			}
			Future<Result.NtpData> future = mExecutor.submit(new SntpCallable(ntpServer));
			ntpResults.add(future);
		}

		// The collector blocks on each future in submission order, so it finishes only after the
		// slowest SNTP task. Each SNTP query is bounded by its own 1000 ms timeout.
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				for (Future<Result.NtpData> future : ntpResults) {
					try {
						final Result.NtpData ntpData = future.get();
						if (ntpData == null) {
							Log.d(Log.Tag.GTS, "Can not get NtpData.");
							continue;
						}
						// Only SUCCESS replies are considered; failed servers are logged with
						// their state and skipped.
						if (ntpData.getState() != Result.NtpData.State.SUCCESS) {
							Log.d(Log.Tag.GTS, String.format(Locale.US, "%s is ignored because status %s",
									ntpData.getNtpServer().getUrl(), ntpData.getState().toString()));
							continue;
						}
						int stratum = ntpData.getStratum();
						TimeCorrectInfo.getInstance().addFlowLog("Stratum=" + stratum);
						if (0 < stratum && stratum <= ST_MAX) {
							aData.addData(ntpData);
						} else {
							Log.d(Log.Tag.GTS, String.format(Locale.US, "%s is ignored because stratum %d",
									ntpData.getNtpServer().getUrl(), ntpData.getStratum()));
						}
					} catch (InterruptedException | ExecutionException e) {
						Log.e(Log.Tag.GTS, "Failed to get aResult from Future.", e);
					}
				}

				boolean isNtpOffsetUpdated = false;
				final List<Result.NtpData> dataList = aData.getDataList();
				TimeCorrectInfo.getInstance().addFlowLog("NTP Data List num=" + dataList.size());

				if (!dataList.isEmpty()) {
					// Sorts ascending by round trip, so index 0 is the fastest accepted reply.
					Collections.sort(dataList, new Comparator<Result.NtpData>() {
						@Override
						public int compare(Result.NtpData aLhs, Result.NtpData aRhs) {
							long lhs = aLhs.getRoundtrip();
							long rhs = aRhs.getRoundtrip();

							return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
						}
					});

					Result.NtpData ntpData = dataList.get(0);
					long roundtrip = ntpData.getRoundtrip();
					TimeCorrectInfo.getInstance().addFlowLog("RTT=" + roundtrip);

					// Only the fastest reply is tested. Every other reply has an equal or larger
					// round trip, so if this one exceeds 200 ms, none would pass.
					if (roundtrip <= RTT_MAX) {
						// The realtime and wall-clock stamps are taken together so that setOffset
						// relates the NTP time to one moment on both clocks.
						final long ert = SystemClock.elapsedRealtime();
						final long ntpOffsetTimerStart = System.currentTimeMillis();
						ntpData.setOffset(ert, ntpOffsetTimerStart);
						TimeCorrectInfo.getInstance().setNtpTimeAndReference(ntpData.getTime(), ntpData.getReference());
						TimeCorrectInfo.getInstance().setOSTimeOffsetByNTP(ntpData.getOffset(), ert);
						isNtpOffsetUpdated = true;
						TimeCorrectInfo.getInstance().addFlowLog("OS Time Offset(by NTP)=" + TimeCorrectInfo.getInstance().getOSTimeOffset());
					} else {
						Log.d(Log.Tag.GTS,
								String.format("%s is ignored because rtt too large(%d)",
										ntpData.getNtpServer().getUrl(), roundtrip));
					}
				}
				if (isNtpOffsetUpdated) {
					//NTPでオフセットを更新できた場合
					TimeCorrectInfo.getInstance().clearGpsTimeAndOffset();
				} else {
					//NTPでオフセットを更新できなかった場合
					boolean isGpsOffsetUpdated = TimeCorrectInfo.getInstance().hasGpsTime();
					TimeCorrectInfo.getInstance().addFlowLog("check Has GPS Offset=" + isGpsOffsetUpdated);
					if (isGpsOffsetUpdated) {
						TimeCorrectInfo.getInstance().setOSTimeOffsetByGps(SystemClock.elapsedRealtime());
						TimeCorrectInfo.getInstance().addFlowLog("OS Time Offset(by GPS)=" + TimeCorrectInfo.getInstance().getOSTimeOffset());
					}
					// The offset is marked failed only when NTP gave nothing usable and no GPS
					// time is stored.
					TimeCorrectInfo.getInstance().setOSTimeOffsetFailed(!isGpsOffsetUpdated);
					TimeCorrectInfo.getInstance().addFlowLog("set OSTimeOffsetFailed=" + !isGpsOffsetUpdated);
				}
				aData.setOffsetUpdateFailed(TimeCorrectInfo.getInstance().isOSTimeOffsetFailed());
				TimeCorrectInfo.getInstance().addFlowLog("Finished to update OS Time Offset");
				// With a null handler the listener is never called, even though the singleton has
				// already been updated.
				if (aCallbackHandler != null) {
					aCallbackHandler.post(new Runnable() {

						@Override
						public void run() {
							if (aOnLoadListener != null) {
								aOnLoadListener.onLoad(aData);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Gets a location fix through GpsClient, seeded with the last known location. A null fix marks
	 * the TzDST update failed. A fix is resolved through TzLibApi into city info and, under strict
	 * conditions, into a GPS time offset. In both cases the Result is posted to the listener
	 * through the handler.
	 */
	private void loadGps(final IOnLoadListener aOnLoadListener, final Handler aCallbackHandler, final Result aData) {
		Log.d(Log.Tag.GTS, "loadGps()");
		GpsClient gpsClient = new GpsClient(mContext);
		gpsClient.loadLocation(new GpsClient.IOnGpsLoadListener() {
			@Override
			public void onLoad(Location aLocation) {
				if (aLocation == null) {
					Log.d(Log.Tag.GTS, "TZ-DST Update failed.");
					TimeCorrectInfo.getInstance().addFlowLog("TZ-DST Update failed.");
					TimeCorrectInfo.getInstance().setTzDSTUpdateFailed(true);
					aData.setTzDSTUpdateFailed(true);
				} else {
					TimeCorrectInfo.getInstance().addFlowLog("Succeed to get Location.");
					TimeCorrectInfo.getInstance().setLastLocation(aLocation);

					Log.d(Log.Tag.GTS, "Use TzLib");
					TimeCorrectInfo.getInstance().addFlowLog("Use TzLib");
					final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

					Calendar cal = TimeCorrectInfo.getCommonCalendarUTC();
					cal.setTime(TimeCorrectInfo.getInstance().currentDate());

					final TzLibApi tzLibApi = TzLibApi.getInstance();
					TzLibApi.TzInfo tz_info;

					double pLatitude = aLocation.getLatitude();
					double pLongitude = aLocation.getLongitude();
					tz_info = tzLibApi.getTzInfo(pLatitude, pLongitude, cal);

					final Integer timezoneCorrectMin = tz_info.timezoneCorrectMin;

					Log.d(Log.Tag.GTS, "getTzInfo("
									+ pLatitude + ", "
									+ pLongitude + ", "
									+ sdf.format(cal.getTime())
					);
					Log.d(Log.Tag.GTS, "dstId=" + String.format("%x", tz_info.dstId));
					Log.d(Log.Tag.GTS, "dstStart=" + sdf.format(tz_info.dstStart.getTime()));
					Log.d(Log.Tag.GTS, "dstEnd=" + sdf.format(tz_info.dstEnd.getTime()));
					Log.d(Log.Tag.GTS, "dstCorrectMin=" + tz_info.dstCorrectMin);
					Log.d(Log.Tag.GTS, "timezoneCorrectMin=" + timezoneCorrectMin);

					aData.setUseTzLib(true);
					final int dstRule = getDstRules(mContext).getDstRuleFromStartEnd(tz_info.dstStart, tz_info.dstEnd, tz_info.dstCorrectMin == 0 ? 60 : tz_info.dstCorrectMin, timezoneCorrectMin);
					Log.d(Log.Tag.GTS, "dstRule=" + dstRule);

					final CityInfo cityInfoUsingTzLib = CityInfo.createDummyCityInfoFrom(65533, timezoneCorrectMin, tz_info.dstCorrectMin == 0 ? 60 : tz_info.dstCorrectMin, dstRule);

					final TimeZone osTimeZone = TimeCorrectInfo.getInstance().getOSTimeZone();
					final CityInfo cityInfoByOSTimeZone = DstWatchStateValuesCreator.getHTCityInfo(mContext, osTimeZone);
					// The Result is flagged as an unknown time zone when the OS zone's city info
					// disagrees with the location-based one; a null OS city info skips the check.
					if (cityInfoByOSTimeZone != null && !TimeCorrectInfo.isCityInfoEquals(cityInfoByOSTimeZone, cityInfoUsingTzLib)) {
						aData.setUnknownTimezone();
					}

					TimeCorrectInfo.getInstance().addFlowLog("Set TzDST(TzLib) Tz=" + cityInfoUsingTzLib.getTimeZoneId());
					final boolean isCityInfoChanged = TimeCorrectInfo.getInstance().setCityInfoByTzLib(cityInfoUsingTzLib);
					TimeCorrectInfo.getInstance().addFlowLog("check TzDST Changed=" + isCityInfoChanged);
					if (isCityInfoChanged) {
						aData.setTimezoneChanged();
					}
					// Only the singleton's failure flag is cleared on success; the Result's flag
					// keeps whatever value it had.
					TimeCorrectInfo.getInstance().setTzDSTUpdateFailed(false);

					String provider = aLocation.getProvider();
					boolean hasAccuracy = aLocation.hasAccuracy();
					float accuracy = aLocation.getAccuracy();
					// The accuracy comparison is computed even without accuracy data, but it only
					// matters together with hasAccuracy below.
					boolean isAccuracyValid = accuracy < getAcc_Limit();
					TimeCorrectInfo.getInstance().addFlowLog("check Provider=" + provider);
					if (hasAccuracy) {
						TimeCorrectInfo.getInstance().addFlowLog("check Accuracy=" + accuracy + " Valid=" + isAccuracyValid);
					} else {
						TimeCorrectInfo.getInstance().addFlowLog("check Accuracy=N/A");
					}

					long locERTNanos = aLocation.getElapsedRealtimeNanos();
					long locERT = TimeUnit.NANOSECONDS.toMillis(locERTNanos);

					aData.setLatitude(pLatitude);
					aData.setLongitude(pLongitude);
					aData.setProvider(provider);
					aData.setLocationRealtime(locERT);

					// A GPS time offset is taken only from the GPS provider with a reported
					// accuracy under the limit; network or fused fixes never set it.
					if (LocationManager.GPS_PROVIDER.equals(provider) && hasAccuracy && isAccuracyValid) {
						Log.d(Log.Tag.GTS, "Calc GPS Offset");
						long currentDeviceTimeNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
						long currentERTNanos = SystemClock.elapsedRealtimeNanos();
						long gpsTime = aLocation.getTime();
						long gpsTimeNanos = TimeUnit.MILLISECONDS.toNanos(gpsTime);
						// Projects the device wall clock back to the moment of the fix by
						// subtracting the realtime elapsed since the fix. Example: wall clock
						// 1,000,000 ms, realtime 50,000 ms, fix realtime 48,000 ms gives a device
						// time of 998,000 ms at the fix. A GPS time of 998,300 ms then yields an
						// offset of +300 ms, meaning GPS is ahead of the device clock.
						long gpsDeviceTime = currentDeviceTimeNanos - (currentERTNanos - locERTNanos);
						long gpsOffsetNanos = gpsTimeNanos - gpsDeviceTime;
						long gpsOffset = TimeUnit.NANOSECONDS.toMillis(gpsOffsetNanos);
						TimeCorrectInfo.getInstance().addFlowLog("Get GPS Time");
						TimeCorrectInfo.getInstance().addFlowLog("Calc GPS Offset=" + gpsOffset);

						TimeCorrectInfo.getInstance().setGpsTimeAndOffset(gpsTime, gpsOffset, locERT);
						aData.setGetGpsTime(true);
					}
				}
				TimeCorrectInfo.getInstance().addFlowLog("Finished to update TzDST");
				// Both the failure and the success paths post the Result, so the caller always
				// continues when a handler is given.
				if (aCallbackHandler != null) {
					aCallbackHandler.post(new Runnable() {

						@Override
						public void run() {
							if (aOnLoadListener != null) {
								aOnLoadListener.onLoad(aData);
							}
						}
					});
				}
			}
		}, aData.getLastKnownLocation());
	}

	/**
	 * The application context must be a GshockplusApplicationBase; any other type makes this cast
	 * throw ClassCastException.
	 */
	private static DstRules getDstRules(Context aContext) {
		return ((GshockplusApplicationBase) aContext.getApplicationContext()).getDstRules();
	}

	/**
	 * Runs one SNTP query against a single server with a 1000 ms timeout and wraps the outcome in
	 * an NtpData.
	 */
	private static class SntpCallable implements Callable<Result.NtpData> {

		private final NtpServer mNtpServer;

		public SntpCallable(NtpServer aNtpServer) {
			super();
			mNtpServer = aNtpServer;
		}

		@Override
		public Result.NtpData call() throws Exception {
			final SntpClient client = new SntpClient();
			final boolean isSuccess = client
					.requestTime(
							mNtpServer.getUrl(),
							NTP_RES_TO);

			final Result.NtpData ret;
			if (isSuccess) {
				// On success the NtpData carries the server, its IP address, stratum, NTP time,
				// reference and round trip, which loadNtp uses for filtering and sorting.
				ret = new Result.NtpData(mNtpServer,
						client.getIPAddress(),
						client.getStratum(),
						client.getNtpTime(),
						client.getNtpTimeReference(),
						client.getRoundTripTime());
			} else {
				final Exception error = client.getError();
				final Result.NtpData.State state;
				// Failures are classified by exception type: a socket timeout, an unknown host,
				// and everything else, including a null error, as unknown.
				if (error instanceof SocketTimeoutException) {
					state = Result.NtpData.State.FAILED_TIMEOUT;
				} else if (error instanceof UnknownHostException) {
					state = Result.NtpData.State.FAILED_UNKNOWN_HOST;
				} else {
					state = Result.NtpData.State.FAILED_UNKNOWN;
				}
				ret = new Result.NtpData(mNtpServer, state);
			}
			return ret;
		}

	}
}
