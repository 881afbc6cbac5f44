/*
 * Holds a table of 12-byte daylight-saving rules read from a CSV file and answers whether an
 * instant falls inside DST under a numbered rule. Rule -1 means DST always, rules 41 to 45 are
 * computed by built-in calendar methods, and other numbers are looked up in the table. The static
 * loaders build an instance from an AzureConfig file or an asset file, and checkDstRuleFile
 * validates a candidate file's codes and header column sums. Table rows become Calendar start and
 * end times in the year of the checked instant, which is then compared against them. getDstRule
 * and the two getDstRuleFrom methods find change points by stepping a week at a time and then
 * bisecting to the minute, and match rules by probing each one a minute either side of those
 * points.
 */
package com.dradania.gshockplus.application;

import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.dradania.gshockplus.azure.AzureConfig;
import com.dradania.gshockplus.ble.common.BleUtil;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.FileReader;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class DstRules {

	static final boolean ENABLE_LOG = false;

	private final GshockplusApplicationBase mApplication;
	/**
	 * Rows in file order, each laid out by the INDEX_ constants; lookups take the first row whose
	 * unsigned number matches, so a later duplicate number is never consulted.
	 */
	private final List<byte[]> mData;

	/**
	 * Only the static loaders construct instances; an empty list is allowed and makes every table
	 * lookup report no DST.
	 */
	private DstRules(final GshockplusApplicationBase aApplication, final List<byte[]> aData) {
		mApplication = aApplication;
		mData = aData;
	}

	/**
	 * Pattern for the debug log lines in checkDstRamadanPeriod.
	 */
	private static final CharSequence FORMAT = "yyyy年MM月dd日 E曜日 HH:mm z";

	/**
	 * A row holding this byte anywhere counts as undefined; load stores the file value 255 as this
	 * because the cast to byte keeps the low eight bits.
	 */
	private static final byte UNDEFINE_DATA = -1;
	/**
	 * Day byte value (254 in the file) meaning the day of month is unused and the week byte gives
	 * an nth weekday instead.
	 */
	private static final byte UNUSE_DAY_DATA = -2;

	/**
	 * Highest rule number probed by the rule-matching loops, which run from 0 through this value
	 * inclusive.
	 */
	private static final int DST_DEFINE_SIZE = 45;
	/**
	 * Rule number that isSummerTime treats as DST at every instant, before any table lookup.
	 */
	public static final int DST_RULE_DST_ON = -1;

	/**
	 * Byte positions in a row: rule number, then start month, day, week, hour and minute, then the
	 * same five for the end, then the flag byte.
	 */
	private static final int INDEX_NO = 0;
	private static final int INDEX_START_MONTH = 1;
	private static final int INDEX_START_DAY = 2;
	private static final int INDEX_START_WEEK = 3;
	private static final int INDEX_START_HOUR = 4;
	private static final int INDEX_START_MINUTE = 5;
	private static final int INDEX_END_MONTH = 6;
	private static final int INDEX_END_DAY = 7;
	private static final int INDEX_END_WEEK = 8;
	private static final int INDEX_END_HOUR = 9;
	private static final int INDEX_END_MINUTE = 10;
	private static final int INDEX_FLAG = 11;

	/**
	 * Exact column count a file line must have for load to keep it.
	 */
	private static final int DST_RULE_VALUE_LENGTH = 12;

	/**
	 * When set, start and end are read in UTC instead of the city zone, and no DST offset is taken
	 * off the end.
	 */
	private static final int FLAG_USE_UTC_MASK = 0x01;
	/**
	 * When set, DST holds outside the end-to-start interval instead of inside start-to-end, for
	 * spans that cross the year boundary.
	 */
	private static final int FLAG_OVER_YEAR_MASK = 0x02;

	/**
	 * High nibble of a week byte that the setDst methods turn into -1, Calendar's value for the
	 * last such weekday of the month.
	 */
	private static final int LAST_WEEK_VALUE = 0x0e;

	/**
	 * Week bytes carry the week in month in the high nibble and the weekday in the low nibble;
	 * these split them apart.
	 */
	private static final int BCD_BIT_MASK = 0x0f;
	private static final int BCD_BIT_SHIFT = 4;

	/**
	 * Reads the rule number byte as unsigned, giving 0 to 255.
	 */
	private static final int NO_MASK = 0xff;

	/**
	 * Fixed amount rules 41 to 45 take off their end time, independent of the city's DST
	 * difference.
	 */
	private static final long DST_OFFSET_ONE_HOUR = TimeUnit.HOURS.toMillis(1);
	private static final TimeZone TIME_ZONE_UTC = TimeCorrectInfo.getCommonTimeZoneUTC();

	/**
	 * Same as the three-argument form, checked at TimeCorrectInfo's current time with Ramadan
	 * suppression on.
	 */
	@Deprecated
	public boolean isSummerTime(CityInfo aCityInfo, DeviceType aDeviceType) {
		return isSummerTime(aCityInfo, aDeviceType, TimeCorrectInfo.getInstance().currentTimeMillis());
	}

	/**
	 * Public check with Ramadan suppression on; getDstRule uses the private form with it off.
	 */
	public boolean isSummerTime(CityInfo aCityInfo, DeviceType aDeviceType, long aTimeInMillis) {
		return isSummerTime(aCityInfo, aDeviceType, aTimeInMillis, true);
	}

	/**
	 * Takes the rule number, GMT zone and DST difference in minutes from the city for the given
	 * device type and passes them on.
	 */
	private boolean isSummerTime(CityInfo aCityInfo, DeviceType aDeviceType, long aTimeInMillis, boolean aUseRamadan) {
		int lDstRule = aCityInfo.getDstRule(aDeviceType);
		TimeZone lTimeZone = TimeCorrectInfo
				.getCommonTimeZoneGMT(aCityInfo.getTimeZoneString(aDeviceType));
		int lDstDiff = aCityInfo.getDstDiff(aDeviceType);
		return isSummerTime(lDstRule, lTimeZone, lDstDiff, aTimeInMillis, aUseRamadan);
	}

	/**
	 * -1 is always DST, 41 to 45 go to the built-in methods, and any other number is looked up in
	 * the table; a number with no row gives false.
	 */
	private boolean isSummerTime(int aDstRule, TimeZone aTimeZone, int aDstOffsetOnMinute, long aTimeInMillis, boolean aUseRamadan) {
		if (aDstRule == DST_RULE_DST_ON) {
			return true;
		} else
		if (aDstRule == 41) {
			return isSummerTimeOnDstRule41(aTimeZone, aTimeInMillis);
		} else
		if (aDstRule == 42) {
			return isSummerTimeOnDstRule42(aTimeZone, aTimeInMillis);
		} else
		if (aDstRule == 43) {
			return isSummerTimeOnDstRule43(aTimeZone, aTimeInMillis);
		} else
		if (aDstRule == 44) {
			return isSummerTimeOnDstRule44(aTimeZone, aTimeInMillis);
		} else
		if (aDstRule == 45) {
			return isSummerTimeOnDstRule45(aTimeZone, aTimeInMillis);
		} else {
			// Only the first row with this number decides; an undefined row yields false without
			// looking further.
			final int lSize = getSize();
			for (int i = 0; i < lSize; i++) {
				if (getNo(i) == aDstRule) {
					if (isUndefine(i)) {
						return false;
					} else {
						// Ramadan suppression applies only here, to table rules; rule -1 and rules
						// 41 to 45 have already returned.
						if (aUseRamadan) {
							// ラマダン期間中はサマータイムとしない
							DstRamadan lDstRamadan = mApplication.getDstRamadan();
							if (lDstRamadan.isRamadan(aDstRule, aTimeZone, aTimeInMillis, aDstOffsetOnMinute)) {
								return false;
							}
						}
						// The DST difference is passed so a non-UTC row's end can be shifted by
						// it.
						return isSummerTime(aTimeZone, aTimeInMillis, aDstOffsetOnMinute, getData(i));
					}
				}
			}
			return false;
		}
	}

	/**
	 * True for rules 41 to 45 and for a number whose first row is defined; getNo returns 0 to 255,
	 * so -1 never matches and gives false.
	 */
	private boolean hasSummerTime(int aDstRule) {
		if (aDstRule == 41
				|| aDstRule == 42
				|| aDstRule == 43
				|| aDstRule == 44
				|| aDstRule == 45) {
			return true;
		} else {
			final int lSize = getSize();
			for (int i = 0; i < lSize; i++) {
				if (getNo(i) == aDstRule) {
					if (isUndefine(i)) {
						return false;
					} else {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * True when a defined row's start month, day, week, hour and minute equal its end ones; such
	 * rows resolve to equal start and end calendars, which the byte-array isSummerTime treats as
	 * DST all year.
	 */
	private boolean isAlwaysSummerTime(int aDstRule) {
		final int lSize = getSize();
		for (int i = 0; i < lSize; i++) {
			if (getNo(i) == aDstRule) {
				if (isUndefine(i)) {
					return false;
				} else {
					byte[] lData = getData(i);
					boolean result = true;
					// Bytes 1 to 5 are compared with 6 to 10 directly; the flag byte takes no
					// part.
					result &= lData[1] == lData[6];
					result &= lData[2] == lData[7];
					result &= lData[3] == lData[8];
					result &= lData[4] == lData[9];
					result &= lData[5] == lData[10];
					return result;
				}
			}
		}
		return false;
	}

	/**
	 * Returns null for a null city, a rule without DST, or a change point not found; {0, 0} for a
	 * rule that is DST all year; otherwise the start and end instants, in milliseconds, of the DST
	 * span that is current or next.
	 */
	public long[] getDstRule(final CityInfo aCityInfo, final DeviceType aDeviceType) {

		if (aCityInfo == null) {
			return null;
		}

		int lDstRule = aCityInfo.getDstRule(aDeviceType);
		if (!hasSummerTime(lDstRule)) {
			return null;
		} else if (isAlwaysSummerTime(lDstRule)) {
			return new long[] { 0, 0 };
		} else {

			// Probes the city's rule with Ramadan suppression off, so a Ramadan break does not
			// appear as change points inside the span.
			IDstCheckable lDstCheckable = new IDstCheckable() {

				@Override
				public boolean isSummerTime(long aTimeInMillis) {
					return DstRules.this.isSummerTime(aCityInfo, aDeviceType, aTimeInMillis, false);
				}
			};

			long lChangeDstAfter = 0;
			long lChangeDstBefore = 0;

			long lCheckDate = TimeCorrectInfo.getInstance().currentTimeMillis();

			// For rule 22 the search may start from 1 January 2016 instead of now.
			lCheckDate = updateDstRuleStartTime(lCheckDate, aCityInfo, aDeviceType);

			// Inside DST the span began at the last change before now; outside it begins at the
			// next one. The end is then searched forward from that start. Example: in July under a
			// rule running March to October, the backward search finds the March change and the
			// forward one the October change.
			if (isSummerTime(aCityInfo, aDeviceType, lCheckDate, false)) {
				// DST中の場合は直前の変化点を開始日時とする.
				lChangeDstBefore = getChangeDstTime(lDstCheckable, lCheckDate, true);
			} else {
				// DST外の場合は次の変化点を開始日時とする.
				lChangeDstBefore = getChangeDstTime(lDstCheckable, lCheckDate, false);
			}
			// 開始日時からみた次の変化点を終了日時とする.
			lChangeDstAfter = getChangeDstTime(lDstCheckable, lChangeDstBefore, false);

			long[] lDstRuleDate = null;
			// getChangeDstTime returns 0 or -1 when no change turns up within 60 weeks, and either
			// makes the whole result null.
			if (lChangeDstBefore > 0 && lChangeDstAfter > 0) {
				lDstRuleDate = new long[]{lChangeDstBefore, lChangeDstAfter};
			}

			return lDstRuleDate;
		}
	}

	/**
	 * DSTルール22の場合、日時が2014年9月25日24時から2015年12月31日24時の間であれば2016年1月1日1時に置き換える.
	 * @param aDate 日時
	 * @param aCityInfo 都市情報
	 * @param aDeviceType 端末種類
	 * @return 更新後の日時
	 */
	private long updateDstRuleStartTime(long aDate, final CityInfo aCityInfo, final DeviceType aDeviceType) {

		// Only rule 22 is adjusted; every other rule returns aDate unchanged.
		if (aCityInfo.getDstRule(aDeviceType) == 22) {

			TimeZone lTimeZone = TimeCorrectInfo.getCommonTimeZoneGMT(aCityInfo.getTimeZoneString(aDeviceType));
			// lCurrent keeps the minutes and seconds of aDate, so a replaced date is 1 o'clock on
			// 1 January 2016 with those same minutes and seconds.
			Calendar lCurrent = createCalendar(lTimeZone, aDate);

			// Both bounds are truncated to the hour before their date fields are overwritten, so
			// they land exactly on the hour.
			Calendar lStart = createHourCalendar(lTimeZone, aDate);
			Calendar lEnd = createHourCalendar(lTimeZone, aDate);

			lStart.set(Calendar.YEAR, 2014);
			// 0オリジンの月（0:1月, 1:2月, …, 11: 12月	）
			lStart.set(Calendar.MONTH, Calendar.SEPTEMBER);
			lStart.set(Calendar.DAY_OF_MONTH, 25);
			// On a lenient Calendar hour 24 rolls over, so the bounds are 26 September 2014 00:00
			// and 1 January 2016 00:00 in the city zone.
			lStart.set(Calendar.HOUR_OF_DAY, 24);

			lEnd.set(Calendar.YEAR, 2015);
			lEnd.set(Calendar.MONTH, Calendar.DECEMBER);
			lEnd.set(Calendar.DAY_OF_MONTH, 31);
			lEnd.set(Calendar.HOUR_OF_DAY, 24);

			// Both bounds are exclusive, so an instant exactly on either is left as it is.
			if (isSummerTime(lCurrent, lStart, lEnd)) {
				lCurrent.set(Calendar.YEAR, 2016);
				lCurrent.set(Calendar.MONTH, Calendar.JANUARY);
				lCurrent.set(Calendar.DAY_OF_MONTH, 1);
				lCurrent.set(Calendar.HOUR_OF_DAY, 1);
				aDate = lCurrent.getTimeInMillis();
			}
		}
		return aDate;
	}

	/**
	 * Infers a rule number from a Java TimeZone, 0 meaning no DST or no match. It finds the zone's
	 * next two DST changes after now, keeps the rules 0 through 45 that switch the same way a
	 * minute around both, and narrows several matches by raw offset.
	 */
	public int getDstRuleFromTimeZone(final TimeZone aTimeZone) {
		TimeZone lTimeZone = aTimeZone;
		int lDstOffsetOnMinute = (int)TimeUnit.MILLISECONDS.toMinutes(lTimeZone.getDSTSavings());

		// A zone with no DST savings returns 0 before any searching.
		if (lDstOffsetOnMinute == 0) {
			return 0;
		} else {
			// Asks the zone itself through Calendar.DST_OFFSET, not any rule.
			IDstCheckable lDstChecker = new IDstCheckable() {

				@Override
				public boolean isSummerTime(long aTimeInMillis) {
					return DstRules.isSummerTime(lTimeZone, aTimeInMillis);
				}
			};

			long lCheckDate = TimeCorrectInfo.getInstance().currentTimeMillis();

			long lDstAfter = getChangeDstTime(lDstChecker, lCheckDate, false);
			// -1 means 60 weekly probes from now found no change while the zone is out of DST.
			if (lDstAfter < 0) {
				return 0; // DST = off
			} else
			if (lDstAfter == 0) {
				// Reached when no change was found while the zone is in DST; the first rule number
				// whose row has equal start and end fields is returned.
				for (int i = 0; i <= DST_DEFINE_SIZE; i++) {
					if (isAlwaysSummerTime(i)) {
						return i;
					}
				}
				return 0;
			}

			// A second change is needed so each candidate is tested at both transitions.
			long lDstNext = getChangeDstTime(lDstChecker, lDstAfter, false);
			if (lDstNext <= 0) {
				return 0;
			}

			// The state now matches the state just before lDstAfter; a candidate must share it
			// before lDstAfter, be in the other state between the changes, and return to it after
			// lDstNext.
			boolean lDstOn = isSummerTime(lTimeZone, lCheckDate);
			List<Integer> lDstCandidate = new ArrayList<Integer>();
			// Probes use Ramadan suppression, so a table rule whose Ramadan period covers a probe
			// instant reads as not DST there.
			for (int i = 0; i <= DST_DEFINE_SIZE; i++) {
				// 2つの変化点の前後1分でタイムゾーンと同じ状態変化をするルールを候補とする
				if (hasSummerTime(i)
						&& (isSummerTime(i, lTimeZone, lDstOffsetOnMinute, lDstAfter - TimeUnit.MINUTES.toMillis(1), true) == lDstOn)
						&& (isSummerTime(i, lTimeZone, lDstOffsetOnMinute, lDstAfter + TimeUnit.MINUTES.toMillis(1), true) != lDstOn)
						&& (isSummerTime(i, lTimeZone, lDstOffsetOnMinute, lDstNext - TimeUnit.MINUTES.toMillis(1), true) != lDstOn)
						&& (isSummerTime(i, lTimeZone, lDstOffsetOnMinute, lDstNext + TimeUnit.MINUTES.toMillis(1), true) == lDstOn)) {
					lDstCandidate.add(i);
				}
			}
			// One candidate is the answer; no candidate gives 0.
			int lRet = lDstCandidate.isEmpty() ? 0 : lDstCandidate.get(0);
			// Several candidates are narrowed by raw offset in three separate steps, each able to
			// overwrite the result. Example: {2, 14} at +1 h gives 2 in the first step and is left
			// alone by the later two; {3, 14} at +1 h gives 0.
			if (lDstCandidate.size() > 1) {
				// 候補が複数ある場合はオフセットで絞り込む
				long lTimeZoneRawOffset = lTimeZone.getRawOffset();

				// 45 is picked only at exactly -3 h and 2 only from -1 h to +2 h inclusive;
				// otherwise any of 2, 3, 14 or 45 in the list resets the result to 0.
				if (lDstCandidate.contains(45)
						&& TimeUnit.HOURS.toMillis(-3) == lTimeZoneRawOffset) {
					lRet = 45;
				} else
				if (lDstCandidate.contains(2)
						&& TimeUnit.HOURS.toMillis(-1) <= lTimeZoneRawOffset
						&& lTimeZoneRawOffset <= TimeUnit.HOURS.toMillis(2)) {
					lRet = 2;
				} else
				if (lDstCandidate.contains(2)
						|| lDstCandidate.contains(3)
						|| lDstCandidate.contains(14)
						|| lDstCandidate.contains(45)) {
					lRet = 0;
				}

				// The offset tested for 23 is 3 × 255 = 765 minutes, which is +12 h 45 min; 20
				// needs exactly +13 h, and any of 5, 20 or 23 otherwise gives 5, overriding the
				// first step, so {2, 5} at +1 h ends as 5.
				if (lDstCandidate.contains(23)
						&& TimeUnit.MINUTES.toMillis((3 * 255) + 0) == lTimeZoneRawOffset) {
					lRet = 23;
				}
				else if (lDstCandidate.contains(20)
						&& TimeUnit.HOURS.toMillis(13) == lTimeZoneRawOffset) {
					lRet = 20;
				}
				else if (lDstCandidate.contains(5)
						|| lDstCandidate.contains(23)
						|| lDstCandidate.contains(20)) {
					lRet = 5;
				}

				// Last step: 24 at exactly -6 h, otherwise 17 whenever 17 or 24 is listed.
				if (lDstCandidate.contains(24)
						&& TimeUnit.HOURS.toMillis(-6) == lTimeZoneRawOffset) {
					lRet = 24;
				} else
				if (lDstCandidate.contains(17)
						|| lDstCandidate.contains(24)) {
					lRet = 17;
				}
			}
			return lRet;
		}
	}

	/**
	 * Same matching as getDstRuleFromTimeZone, but with the transitions given: a candidate must be
	 * off just before aDstStartTime, on just after it, on just before aDstEndTime and off just
	 * after it. The zone comes from GshockplusUtil.getTimeZone for aTimezoneCorrectMin, which also
	 * drives the narrowing.
	 */
	public int getDstRuleFromStartEnd(Calendar aDstStartTime, Calendar aDstEndTime, int aDstOffsetOnMinute, int aTimezoneCorrectMin) {
		int lDstOffsetOnMinute = aDstOffsetOnMinute;

		// A zero DST offset returns 0 at once.
		if (lDstOffsetOnMinute == 0) {
			return 0;
		} else {
			// lDstAfter holds the start instant and lDstBefore the end instant.
			long lDstAfter = aDstStartTime.getTimeInMillis();
			long lDstBefore = aDstEndTime.getTimeInMillis();
			// Both calendars at the epoch mean no DST period was given.
			if (lDstAfter == 0 && lDstBefore == 0) {
				return 0; // DST = off
			}

			final TimeZone lTimeZone = TimeCorrectInfo.getCommonTimeZoneGMT(GshockplusUtil.getTimeZone(aTimezoneCorrectMin));

			List<Integer> lDstCandidate = new ArrayList<Integer>();
			for (int i = 0; i <= DST_DEFINE_SIZE; i++) {
				if (hasSummerTime(i)
						&& !(isSummerTime(i, lTimeZone, lDstOffsetOnMinute, lDstAfter - TimeUnit.MINUTES.toMillis(1), true))
						&& (isSummerTime(i, lTimeZone, lDstOffsetOnMinute, lDstAfter + TimeUnit.MINUTES.toMillis(1), true))
						&& (isSummerTime(i, lTimeZone, lDstOffsetOnMinute, lDstBefore - TimeUnit.MINUTES.toMillis(1), true))
						&& !(isSummerTime(i, lTimeZone, lDstOffsetOnMinute, lDstBefore + TimeUnit.MINUTES.toMillis(1), true))) {
					lDstCandidate.add(i);
				}
			}
			int lRet = lDstCandidate.isEmpty() ? 0 : lDstCandidate.get(0);
			if (lDstCandidate.size() > 1) {
				// 候補が複数ある場合はオフセットで絞り込む
				long lTimeZoneRawOffset = TimeUnit.MINUTES.toMillis(aTimezoneCorrectMin);

				// Narrowing repeats getDstRuleFromTimeZone step by step, with the raw offset taken
				// from aTimezoneCorrectMin rather than from the zone.
				if (lDstCandidate.contains(45)
						&& TimeUnit.HOURS.toMillis(-3) == lTimeZoneRawOffset) {
					lRet = 45;
				} else
				if (lDstCandidate.contains(2)
						&& TimeUnit.HOURS.toMillis(-1) <= lTimeZoneRawOffset
						&& lTimeZoneRawOffset <= TimeUnit.HOURS.toMillis(2)) {
					lRet = 2;
				} else
				if (lDstCandidate.contains(2)
						|| lDstCandidate.contains(3)
						|| lDstCandidate.contains(14)
						|| lDstCandidate.contains(45)) {
					lRet = 0;
				}

				if (lDstCandidate.contains(23)
						&& TimeUnit.MINUTES.toMillis((3 * 255) + 0) == lTimeZoneRawOffset) {
					lRet = 23;
				}
				else if (lDstCandidate.contains(20)
						&& TimeUnit.HOURS.toMillis(13) == lTimeZoneRawOffset) {
					lRet = 20;
				}
				else if (lDstCandidate.contains(5)
						|| lDstCandidate.contains(23)
						|| lDstCandidate.contains(20)) {
					lRet = 5;
				}

				if (lDstCandidate.contains(24)
						&& TimeUnit.HOURS.toMillis(-6) == lTimeZoneRawOffset) {
					lRet = 24;
				} else
				if (lDstCandidate.contains(17)
						|| lDstCandidate.contains(24)) {
					lRet = 17;
				}
			}
			return lRet;
		}
	}

	/**
	 * True when the zone applies a nonzero DST offset at that instant.
	 */
	private static boolean isSummerTime(TimeZone aTimeZone, long aTimeInMillis) {
		Calendar lCurrent = TimeCorrectInfo.getCommonCalendar(aTimeZone, aTimeInMillis);
		return (lCurrent.get(Calendar.DST_OFFSET) != 0);
	}

	/**
	 * Finds the first DST change after aChangeDstAfter, or before it when aBack is true. It steps
	 * in whole weeks until the state differs from the state at the start, then bisects between the
	 * start and that probe down to the minute. Returns 0 when no change appears within 60 weeks
	 * and the start is in DST, -1 when it is not.
	 */
	private static long getChangeDstTime(IDstCheckable aDstChecker, long aChangeDstAfter, boolean aBack) {
		final boolean lDstCurrent = aDstChecker.isSummerTime(aChangeDstAfter);
		long lDstChange = aChangeDstAfter;

		long lCheckInterval = TimeUnit.DAYS.toMillis(7);
		if (aBack) {
			lCheckInterval = lCheckInterval * -1;// 逆順の処理.
		}
		// 7日間隔で最大60回まで状態が変わる日時を探す
		for (int i = 0; i <= 60; i++) {
			// The 61st pass ends the search, after 60 steps of 7 days, which is 420 days.
			if (i == 60) {
				// 変化点が見つからない場合、DST中なら0、それ以外は-1を返す
				Log.w(Tag.OTHER, "not found change Dst Time. dst=" + lDstCurrent);
				return lDstCurrent ? 0 : -1;
			}
			lDstChange = lDstChange + lCheckInterval;
			boolean lChange = lDstCurrent != aDstChecker.isSummerTime(lDstChange);
			if (lChange) {
				break;
			}
		}
		// The earlier instant always goes first, so forward and backward searches share one
		// bisection.
		return aBack ? getChangeDstTime(aDstChecker, lDstChange, aChangeDstAfter)
				: getChangeDstTime(aDstChecker, aChangeDstAfter, lDstChange);
	}

	// 二分探索で分単位の変化点を求める.
	private static long getChangeDstTime(IDstCheckable aDstChecker, long aChangeDstAfter, long aChangeDstBefore) {
		// Both bounds snap to the start of their minute plus 1 ms. Once they are equal or one
		// minute apart, the lower minute is returned if its state equals the state a minute later,
		// else the later minute. Example: 10:00:30 and 10:01:40 snap to 10:00:00.001 and
		// 10:01:00.001, and a state change between them returns 10:01:00.001.
		long lAfterMinute = aChangeDstAfter - (aChangeDstAfter % DateUtils.MINUTE_IN_MILLIS) + 1;
		long lBeforeMinute = aChangeDstBefore - (aChangeDstBefore % DateUtils.MINUTE_IN_MILLIS) + 1;
		if (lAfterMinute == lBeforeMinute || lAfterMinute + DateUtils.MINUTE_IN_MILLIS == lBeforeMinute) {
			if (aDstChecker.isSummerTime(lAfterMinute) == aDstChecker.isSummerTime(lAfterMinute + DateUtils.MINUTE_IN_MILLIS)) {
				return lAfterMinute;
			} else {
				return lAfterMinute + DateUtils.MINUTE_IN_MILLIS;
			}
		}

		// Midpoint of the raw, not the snapped, bounds.
		long lTemp = (aChangeDstAfter + aChangeDstBefore) / 2;

		// If the midpoint shares the lower bound's state the change lies above it, else below, so
		// the change stays between the bounds.
		if (aDstChecker.isSummerTime(aChangeDstAfter) == aDstChecker.isSummerTime(lTemp)) {
			return getChangeDstTime(aDstChecker, lTemp, aChangeDstBefore);
		} else {
			return getChangeDstTime(aDstChecker, aChangeDstAfter, lTemp);
		}
	}

	/**
	 * Open interval: an instant equal to either bound counts as outside.
	 */
	private static boolean isSummerTime(Calendar aCurrent, Calendar aStartTime, Calendar aEndTime) {
		return aCurrent.after(aStartTime) && aCurrent.before(aEndTime);
	}

	private static Calendar createCalendar(final TimeZone aTimeZone, long aTimeInMillis) {
		Calendar lCalender = TimeCorrectInfo.getCommonCalendar(aTimeZone, aTimeInMillis);
		return lCalender;
	}

	/**
	 * Zeroes seconds and milliseconds, so a bound built from it sits on a whole minute in the
	 * checked instant's year until its fields are overwritten.
	 */
	private static Calendar createMinuteCalendar(final TimeZone aTimeZone, long aTimeInMillis) {
		Calendar lCalander = createCalendar(aTimeZone, aTimeInMillis);
		lCalander.set(Calendar.SECOND, 0);
		lCalander.set(Calendar.MILLISECOND, 0);
		return lCalander;
	}

	/**
	 * Also zeroes minutes, for bounds given only to the hour.
	 */
	private static Calendar createHourCalendar(final TimeZone aTimeZone, long aTimeInMillis) {
		Calendar lCalander = createMinuteCalendar(aTimeZone, aTimeInMillis);
		lCalander.set(Calendar.MINUTE, 0);
		return lCalander;
	}

	/**
	 * Evaluates one table row for the year of aTimeInMillis. Both bounds start as copies of the
	 * checked instant, so after month, day and time are written they fall in its year. Example: a
	 * row from the last Sunday of March 02:00 to the last Sunday of October 03:00, no flags and a
	 * 60 minute difference, ends at 02:00 and is DST strictly between.
	 */
	private static boolean isSummerTime(TimeZone aTimeZone, long aTimeInMillis, int aDstOffsetOnMinute, byte[] aData) {
		boolean lUseUtc = (aData[INDEX_FLAG] & FLAG_USE_UTC_MASK) != 0;

		// A UTC row reads its fields in UTC and keeps its end unshifted below.
		final TimeZone lTimeZone = lUseUtc ? TIME_ZONE_UTC : aTimeZone;

		Calendar lCurrent = createCalendar(lTimeZone, aTimeInMillis);

		Calendar lStartTime = createMinuteCalendar(lTimeZone, aTimeInMillis);
		Calendar lEndTime = createMinuteCalendar(lTimeZone, aTimeInMillis);

		setDstStartData(aData, lStartTime);
		setDstEndData(aData, lEndTime);

		boolean result;
		// Equal start and end means DST all year, before any offset is applied.
		if (lStartTime.equals(lEndTime)) {
			result = true;
		} else {

			if (!lUseUtc) {
				// DSTの状態に合わせて実際の終了時刻を取得
				lEndTime.setTimeInMillis(lEndTime.getTimeInMillis() - TimeUnit.MINUTES.toMillis(aDstOffsetOnMinute));
			}

			// With the over-year flag DST holds unless the instant lies strictly between end and
			// start, so a start in October and end in March gives DST in January.
			if ((aData[INDEX_FLAG] & FLAG_OVER_YEAR_MASK) == 0) {
				// 開始月日<=終了月日の場合
				result = isSummerTime(lCurrent, lStartTime, lEndTime);
			} else {
				// 開始月日>=終了月日の場合
				result = !isSummerTime(lCurrent, lEndTime, lStartTime);
			}
		}
		return result;
	}

	/**
	 * Writes the row's start month, day or nth weekday, hour and minute into aCalendar, keeping
	 * its year; month 1 becomes Calendar.JANUARY.
	 */
	private static void setDstStartData(byte[] aData, Calendar aCalendar) {
		int lMonth = BleUtil.toIntFromBCD(aData[INDEX_START_MONTH]);
		aCalendar.set(Calendar.MONTH, lMonth + Calendar.JANUARY - 1);
		// 254 in the day byte switches to the week byte; any other value is read as a BCD day of
		// month.
		if (aData[INDEX_START_DAY] != UNUSE_DAY_DATA) {
			aCalendar.set(Calendar.DAY_OF_MONTH, BleUtil.toIntFromBCD(aData[INDEX_START_DAY]));
		} else{
			// The mask after the shift drops the sign bits a negative byte brings. Example: 0xE0
			// gives 0x0E, turned into -1, and weekday 0, the last Sunday; 0x21 gives the second
			// Monday.
			int lWeek = (aData[INDEX_START_WEEK] >> BCD_BIT_SHIFT) & BCD_BIT_MASK;
			int lDay = (aData[INDEX_START_WEEK] & BCD_BIT_MASK);
			if (lWeek == LAST_WEEK_VALUE) {
				lWeek = -1;
			}
			aCalendar.set(Calendar.DAY_OF_WEEK, lDay + Calendar.SUNDAY);
			aCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, lWeek);
		}
		aCalendar.set(Calendar.HOUR_OF_DAY, BleUtil.toIntFromBCD(aData[INDEX_START_HOUR]));
		aCalendar.set(Calendar.MINUTE, BleUtil.toIntFromBCD(aData[INDEX_START_MINUTE]));
	}

	/**
	 * Mirror of setDstStartData for the end fields at indexes 6 to 10.
	 */
	private static void setDstEndData(byte[] aData, Calendar aCalendar) {
		int lMonth = BleUtil.toIntFromBCD(aData[INDEX_END_MONTH]);
		aCalendar.set(Calendar.MONTH, lMonth + Calendar.JANUARY - 1);
		if (aData[INDEX_END_DAY] != UNUSE_DAY_DATA) {
			aCalendar.set(Calendar.DAY_OF_MONTH, BleUtil.toIntFromBCD(aData[INDEX_END_DAY]));
		} else{
			int lWeek = (aData[INDEX_END_WEEK] >> BCD_BIT_SHIFT) & BCD_BIT_MASK;
			int lDay = (aData[INDEX_END_WEEK]) & BCD_BIT_MASK;
			if (lWeek == LAST_WEEK_VALUE) {
				lWeek = -1;
			}
			aCalendar.set(Calendar.DAY_OF_WEEK, lDay + Calendar.SUNDAY);
			aCalendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, lWeek);
		}
		aCalendar.set(Calendar.HOUR_OF_DAY, BleUtil.toIntFromBCD(aData[INDEX_END_HOUR]));
		aCalendar.set(Calendar.MINUTE, BleUtil.toIntFromBCD(aData[INDEX_END_MINUTE]));
	}

	/**
	 * Built-in rule 41: DST from the third Sunday of October 00:00 until one hour before 00:00 on
	 * a Sunday in February, across the year boundary; the listed years move that Sunday from the
	 * third to the fourth.
	 */
	private static boolean isSummerTimeOnDstRule41(TimeZone aTimeZone, long aTimeInMillis) {
		Calendar lCurrent = createCalendar(aTimeZone, aTimeInMillis);
		int lYear = lCurrent.get(Calendar.YEAR);
		final boolean lMatch = !(lYear == 2012
				|| lYear == 2015
				|| lYear == 2023
				|| lYear == 2026
				|| lYear == 2034
				|| lYear == 2037
				|| lYear == 2039
				|| lYear == 2042
				|| lYear == 2045
				|| lYear == 2048
				|| lYear == 2050
				|| lYear == 2053
				|| lYear == 2061
				|| lYear == 2064
				|| lYear == 2066
				|| lYear == 2072
				|| lYear == 2075
				|| lYear == 2077
				|| lYear == 2080
				|| lYear == 2091);
		Calendar lStart = createHourCalendar(aTimeZone, aTimeInMillis);
		{
			lStart.set(Calendar.MONTH, Calendar.OCTOBER);
			lStart.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			lStart.set(Calendar.DAY_OF_WEEK_IN_MONTH, 3);
			lStart.set(Calendar.HOUR_OF_DAY, 0);
		}
		Calendar lEndTime = createHourCalendar(aTimeZone, aTimeInMillis);
		{
			lEndTime.set(Calendar.MONTH, Calendar.FEBRUARY);
			lEndTime.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			// 特定の年は終了を1週遅らせる
			lEndTime.set(Calendar.DAY_OF_WEEK_IN_MONTH, lMatch ? 3 : 4);
			lEndTime.set(Calendar.HOUR_OF_DAY, 0);
		}
		// One hour before that Sunday's midnight is 23:00 on the Saturday.
		lEndTime.setTimeInMillis(lEndTime.getTimeInMillis() - DST_OFFSET_ONE_HOUR);
		// DST unless the instant lies strictly between the February end and the October start of
		// the same year.
		return !isSummerTime(lCurrent, lEndTime, lStart);
	}

	/**
	 * Built-in rule 42: from 02:00 two days before the last Sunday of March until one hour before
	 * 02:00 on the last Sunday of October.
	 */
	private static boolean isSummerTimeOnDstRule42(TimeZone aTimeZone, long aTimeInMillis) {
		Calendar lCurrent = createCalendar(aTimeZone, aTimeInMillis);
		Calendar lStart = createHourCalendar(aTimeZone, aTimeInMillis);
		{
			lStart.set(Calendar.MONTH, Calendar.MARCH);
			lStart.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			lStart.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
			lStart.set(Calendar.HOUR_OF_DAY, 2);

			// The get call resolves the last Sunday first, so setting DAY_OF_MONTH afterwards
			// moves two days back from that date.
			lStart.set(Calendar.DAY_OF_MONTH, lStart.get(Calendar.DAY_OF_MONTH) - 2);
		}
		Calendar lEndTime = createHourCalendar(aTimeZone, aTimeInMillis);
		{
			lEndTime.set(Calendar.MONTH, Calendar.OCTOBER);
			lEndTime.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			lEndTime.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
			lEndTime.set(Calendar.HOUR_OF_DAY, 2);
		}
		lEndTime.setTimeInMillis(lEndTime.getTimeInMillis() - DST_OFFSET_ONE_HOUR);

		return isSummerTime(lCurrent, lStart, lEndTime);
	}

	/**
	 * Gregorian rule: divisible by 4 and not by 100, unless also by 400; 2000 is a leap year, 2100
	 * is not.
	 */
	private static boolean isLeapYear(int aYear) {
		boolean result = false;
		int lDiv = aYear % 4;
		if (lDiv == 0) {
			lDiv = aYear % 100;
			if (lDiv == 0) {
				lDiv = aYear % 400;
				if (lDiv == 0) {
					result = true;
				}
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Built-in rule 43: DST from 00:00 on 21 or 22 March until one hour before 00:00 on the same
	 * day in September.
	 */
	private static boolean isSummerTimeOnDstRule43(TimeZone aTimeZone, long aTimeInMillis) {
		Calendar lCurrent = createCalendar(aTimeZone, aTimeInMillis);
		int lYear = lCurrent.get(Calendar.YEAR);
		boolean lLeapYear = false;
		// Day 21 applies in leap years for 2000–2023, in a leap year or the year after for
		// 2024–2055, in a leap year or either of the two after for 2056–2087, and always for
		// 2088–2099; other years use 22. Example: 2025 follows leap year 2024, so it uses 21.
		if (2000 <= lYear && lYear <= 2023) {
			if (lYear == 2000 || isLeapYear(lYear)) {
				lLeapYear = true;
			}
		} else if (2024 <= lYear && lYear <= 2055) {
			if (isLeapYear(lYear) || isLeapYear(lYear - 1)) {
				lLeapYear = true;
			}
		} else if (2056 <= lYear && lYear <= 2087) {
			if (isLeapYear(lYear) || isLeapYear(lYear - 1) || isLeapYear(lYear - 2)) {
				lLeapYear = true;
			}
		} else if (2088 <= lYear && lYear <= 2099) {
			lLeapYear = true;
		}

		Calendar lStart = createHourCalendar(aTimeZone, aTimeInMillis);
		{
			lStart.set(Calendar.MONTH, Calendar.MARCH);
			lStart.set(Calendar.DAY_OF_MONTH, lLeapYear ? 21 : 22);
			lStart.set(Calendar.HOUR_OF_DAY, 0);
		}
		Calendar lEndTime = createHourCalendar(aTimeZone, aTimeInMillis);
		{
			lEndTime.set(Calendar.MONTH, Calendar.SEPTEMBER);
			lEndTime.set(Calendar.DAY_OF_MONTH, lLeapYear ? 21 : 22);
			lEndTime.set(Calendar.HOUR_OF_DAY, 0);
		}

		lEndTime.setTimeInMillis(lEndTime.getTimeInMillis() - DST_OFFSET_ONE_HOUR);
		return isSummerTime(lCurrent, lStart, lEndTime);
	}

	/**
	 * Built-in rule 44: from the midnight ending the last Thursday of March until one hour before
	 * 00:00 on the last Friday of September, or on the Friday before when that last Friday is the
	 * 28th or later.
	 */
	private static boolean isSummerTimeOnDstRule44(TimeZone aTimeZone, long aTimeInMillis) {
		Calendar lCurrent = createCalendar(aTimeZone, aTimeInMillis);
		Calendar lStartTime = createHourCalendar(aTimeZone, aTimeInMillis);
		{
			lStartTime.set(Calendar.MONTH, Calendar.MARCH);
			lStartTime.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
			lStartTime.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
			lStartTime.set(Calendar.HOUR_OF_DAY, 24);
		}
		Calendar lEndTime = createHourCalendar(aTimeZone, aTimeInMillis);
		{
			lEndTime.set(Calendar.MONTH, Calendar.SEPTEMBER);
			lEndTime.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
			lEndTime.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
			lEndTime.set(Calendar.HOUR_OF_DAY, 0);
			// 最終金曜日が28日以降の場合は1週前にする
			if (lEndTime.get(Calendar.DAY_OF_MONTH) >= 28) {
				// Reading DAY_OF_MONTH above resolved the date, so this later set makes the
				// second-to-last Friday win; a last Friday of the 29th moves the end to the 22nd.
				lEndTime.set(Calendar.DAY_OF_WEEK_IN_MONTH, -2);
			}
		}
		lEndTime.setTimeInMillis(lEndTime.getTimeInMillis() - DST_OFFSET_ONE_HOUR);
		return isSummerTime(lCurrent, lStartTime, lEndTime);
	}

	/**
	 * Built-in rule 45: from 22:00 on the Saturday before the last Sunday of March until one hour
	 * before 23:00 on the Saturday before the last Sunday of October, which is 22:00.
	 */
	private static boolean isSummerTimeOnDstRule45(TimeZone aTimeZone, long aTimeInMillis) {
		Calendar lCurrent = createCalendar(aTimeZone, aTimeInMillis);

		Calendar lStart = createHourCalendar(aTimeZone, aTimeInMillis);
		{
			lStart.set(Calendar.MONTH, Calendar.MARCH);
			lStart.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			lStart.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
			lStart.set(Calendar.HOUR_OF_DAY, 22);

			// As in rule 42, the get call resolves the last Sunday before stepping back one day.
			lStart.set(Calendar.DAY_OF_MONTH, lStart.get(Calendar.DAY_OF_MONTH) - 1);
		}
		Calendar lEndTime = createHourCalendar(aTimeZone, aTimeInMillis);
		{
			lEndTime.set(Calendar.MONTH, Calendar.OCTOBER);
			lEndTime.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			lEndTime.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
			lEndTime.set(Calendar.HOUR_OF_DAY, 23);

			lEndTime.set(Calendar.DAY_OF_MONTH, lEndTime.get(Calendar.DAY_OF_MONTH) - 1);
		}
		lEndTime.setTimeInMillis(lEndTime.getTimeInMillis() - DST_OFFSET_ONE_HOUR);
		return isSummerTime(lCurrent, lStart, lEndTime);
	}

	/**
	 * Predicate over an instant, letting the change-point search run against a city rule or a Java
	 * time zone alike.
	 */
	private interface IDstCheckable {
		boolean isSummerTime(long aTimeInMillis);
	}

	public int getSize() {
		return mData.size();
	}

	/**
	 * Returns the stored row array itself, so changes made by the caller alter the table.
	 */
	public byte[] getData(int aIndex) {
		return mData.get(aIndex);
	}

	/**
	 * True if any of the 12 bytes, the rule number included, is 0xFF.
	 */
	private boolean isUndefine(int aIndex) {
		boolean result = false;
		final byte[] lData = mData.get(aIndex);
		for (byte data : lData) {
			if (data == UNDEFINE_DATA) {
				result = true;
				break;
			}
		}
		return result;
	}
	private int getNo(int aIndex) {
		byte[] lData = mData.get(aIndex);
		return (lData[INDEX_NO] & NO_MASK);
	}

	/**
	 * True only when aStart is before aEnd, the first row with the rule number is defined and not
	 * DST all year, the years fit the rule, and both bounds lie strictly inside the DST span built
	 * around aStart's year. aCheckStr only labels the warning logs.
	 */
	boolean checkDstRamadanPeriod(int aDstRule, Calendar aStart, Calendar aEnd, String aCheckStr) {
		if (!aStart.before(aEnd)) {
			// ラマダン期限が正しくない
			Log.w(Tag.OTHER, "invalid ramadan (start < end):" + aCheckStr);
			return false;
		}

		final int lSize = getSize();
		byte[] lTemplate = null;
		// Stops at the first row with the number even when undefined, so a later defined duplicate
		// is not used.
		for (int i = 0; i < lSize; i++) {
			if (getNo(i) == aDstRule) {
				if (!isUndefine(i)) {
					lTemplate = getData(i);
				}
				break;
			}
		}
		if (lTemplate == null) {
			Log.w(Tag.OTHER, "invalid ramadan (undefine dst rule):" + aCheckStr);
			return false;
		}

		// An over-year rule lets the period run into the following year; otherwise both ends must
		// share a year.
		boolean lOverYear = (lTemplate[INDEX_FLAG] & FLAG_OVER_YEAR_MASK) != 0;
		if (lOverYear) {
			int lStartYear = aStart.get(Calendar.YEAR);
			int lEndYear = aEnd.get(Calendar.YEAR);
			if (lStartYear != lEndYear && (lStartYear + 1) != lEndYear) {
				// 年が正しくない
				Log.w(Tag.OTHER, "invalid ramadan (yaer flag 1):" + aCheckStr);
				return false;
			}
		} else {
			if (aStart.get(Calendar.YEAR) != aEnd.get(Calendar.YEAR)) {
				// 年が正しくない
				Log.w(Tag.OTHER, "invalid ramadan (yaer flag 0):" + aCheckStr);
				return false;
			}
		}

		// DST開始・終了日時を取得
		Calendar lDstStart = (Calendar)aStart.clone();
		// Cloning aStart gives both bounds its zone and year, and also keeps its seconds and
		// milliseconds.
		Calendar lDstEnd = (Calendar)aStart.clone();
		setDstStartData(lTemplate, lDstStart);
		// For an over-year rule the span must contain aStart: before this year's start, the span
		// began last year and ends this year; otherwise it ends next year. Example: start October,
		// end March, period in February uses last October to this March.
		if (lOverYear) {
			if (aStart.before(lDstStart)) {
				lDstStart.set(Calendar.YEAR, lDstStart.get(Calendar.YEAR) - 1);
				// Fields are written again so nth-weekday values are set against the new year.
				setDstStartData(lTemplate, lDstStart);
			} else {
				// End fields are written below, after this change, so they land in the following
				// year.
				lDstEnd.set(Calendar.YEAR, lDstEnd.get(Calendar.YEAR) + 1);
			}
		}
		setDstEndData(lTemplate, lDstEnd);

		Log.d(Tag.OTHER, "DST    :" + DateFormat.format(FORMAT, lDstStart) + ", " + DateFormat.format(FORMAT, lDstEnd));
		Log.d(Tag.OTHER, "Ramadan:" + DateFormat.format(FORMAT, aStart) + ", " + DateFormat.format(FORMAT, aEnd));

		// A rule with equal start and end is DST all year and is rejected.
		if (lDstStart.equals(lDstEnd)) {
			Log.w(Tag.OTHER, "invalid ramadan (dst on):" + aCheckStr);
			return false;
		}

		// Both tests are strict, so a period touching the DST start or end fails.
		if (lDstStart.before(aStart) && aStart.before(lDstEnd)) {
			if (lDstStart.before(aEnd) && aEnd.before(lDstEnd)) {
				return true;
			} else {
				Log.w(Tag.OTHER, "invalid ramadan (end year period):" + aCheckStr);
				return false;
			}
		} else {
			Log.w(Tag.OTHER, "invalid ramadan (start year period):" + aCheckStr);
			return false;
		}
	}

	/**
	 * Loads the AzureConfig rule file when the DST version says to use it and the file exists,
	 * falling back to the asset at mDstRuleFilePath only when that gives no rows; with no
	 * configured path the table stays empty.
	 */
	public static DstRules loadDstRules(final GshockplusApplicationBase aApplication) {
		List<byte[]> lData = new ArrayList<byte[]>();
		if (aApplication.getConfig().mDstRuleFilePath != null) {
			if (aApplication.getDstVersion().isUseAzure()) {
				File lFile = AzureConfig.DstFile.RULE.getFile(aApplication);
				if (lFile.exists()) {
					FileReader lFileread = null;
					try {
						lFileread = FileReader.createFromFile(lFile);
						load(lFileread, lData);
					} catch (IOException e) {
						Log.w(Tag.OTHER, "catch:", e);
					} finally {
						if (lFileread != null) {
							lFileread.close();
						}
					}
				}
			}
			// A read error after some rows leaves those rows in place and skips the fallback.
			if (lData.isEmpty()) {
				FileReader lFileread = null;
				try {
					lFileread = FileReader.createFromAssets(aApplication, aApplication.getConfig().mDstRuleFilePath);
					load(lFileread, lData);
				} catch (IOException e) {
					Log.w(Tag.OTHER, "catch:", e);
				} finally {
					if (lFileread != null) {
						lFileread.close();
					}
				}
			}
		}
		return new DstRules(aApplication, lData);
	}

	/**
	 * 指定されたDSTルールファイルを読み込む
	 */
	public static DstRules loadDstRulesFromFile(final GshockplusApplicationBase aApplication, File aFile) {
		// A missing or unreadable file gives an empty table rather than an exception.
		List<byte[]> lData = new ArrayList<byte[]>();
		if (aFile.exists()) {
			FileReader lFileread = null;
			try {
				lFileread = FileReader.createFromFile(aFile);
				load(lFileread, lData);
			} catch (IOException e) {
				Log.w(Tag.OTHER, "catch:", e);
			} finally {
				if (lFileread != null) {
					lFileread.close();
				}
			}
		}
		return new DstRules(aApplication, lData);
	}

	/**
	 * Skips the first line as a header and keeps each later line of exactly 12 comma-separated
	 * values. Integer.decode accepts decimal, 0x or # hex and leading-zero octal, and the byte
	 * cast keeps the low 8 bits, so 255 becomes -1 and 254 becomes -2. Bad lines are logged and
	 * skipped; an IOException from readLine ends loading and reaches the caller.
	 */
	private static void load(FileReader aFileread, List<byte[]> aData) throws IOException {
		boolean lFirst = true;
		while (true) {
			String lLine = aFileread.readLine();
			if (lLine == null) {
				break;
			} else
			if (lFirst) {
				lFirst = false;
			} else {
                String[] lSplvalue = lLine.split(",");
                if (lSplvalue.length != DST_RULE_VALUE_LENGTH) {
                	Log.w(Tag.OTHER, "Unknown DST Rule data:" + lLine);
                	continue;
                }
                try {
                    byte[] lReadValue = new byte[DST_RULE_VALUE_LENGTH];
                    for (int i = 0; i < DST_RULE_VALUE_LENGTH; i++) {
                        lReadValue[i] = (byte)((int)Integer.decode(lSplvalue[i]));
                    }
    				// A row is added only after all 12 values decode, so one bad value drops the
    				// whole line.
    				aData.add(lReadValue);
                } catch (NumberFormatException e) {
                    Log.w(Tag.OTHER, "Unknown value:" + lLine, e);
                }
			}
		}
	}

	/**
	 * Returns true only for SUCCESS. The first line holds 12 decimal column sums; each later line
	 * needs at least 12 values, numbers running 1, 2, 3 up to 40, and allowed codes in every
	 * field; each column's sum over the rows must then equal the header. Example: rows numbered 1
	 * and 2 need 3 in the header's first column.
	 */
	public static boolean checkDstRuleFile(File aFile) {
		boolean result = false;
		if (!aFile.exists()) {
			Log.w(Tag.OTHER, "checkDstRuleFile() file is not found.");
		} else {
	        // Stays NO_DATA for an empty file or an IOException while reading, both giving false.
	        AzureConfig.CheckFileResult lResultOf = AzureConfig.CheckFileResult.NO_DATA;
			final String REG = ",";
			FileReader lFileread = null;    // open the CSV file
			String lLine = null;
			try {
	    		lFileread = FileReader.createFromFile(aFile);
				boolean lSum = true;
				// firstはヘッダー行の読み飛ばし
				boolean lFirst = true;
				// sizeの合計値チェック
				int[] lSize = new int[DST_RULE_VALUE_LENGTH];	// 合計値
				// lSize starts at -1 so a missing header can be told apart; lCount gathers each
				// column's sum over the data rows.
				int[] lCount = new int[DST_RULE_VALUE_LENGTH];	// 合致
				Arrays.fill(lSize, -1);
				Arrays.fill(lCount, 0);
				// 処理中NO
				int lRenban = 0;
				while ((lLine = lFileread.readLine()) != null) {
					String[] lSplvalue = lLine.split(REG);
					// Fewer than 12 values, header included, is a format error; extra trailing
					// values pass.
					if (lSplvalue.length < DST_RULE_VALUE_LENGTH) {
						Log.w(Tag.OTHER, "Unknown value:" + lLine);
			        	lResultOf = AzureConfig.CheckFileResult.FORMAT_ERR;
						break;
					}
					if (lFirst) {
						lFirst = false;
						// The header is read with Integer.parseInt, so only decimal works there,
						// while data rows go through Integer.decode.
						lSize[0] = Integer.parseInt(lSplvalue[0]);
						lSize[1] = Integer.parseInt(lSplvalue[1]);
						lSize[2] = Integer.parseInt(lSplvalue[2]);
						lSize[3] = Integer.parseInt(lSplvalue[3]);
						lSize[4] = Integer.parseInt(lSplvalue[4]);
						lSize[5] = Integer.parseInt(lSplvalue[5]);
						lSize[6] = Integer.parseInt(lSplvalue[6]);
						lSize[7] = Integer.parseInt(lSplvalue[7]);
						lSize[8] = Integer.parseInt(lSplvalue[8]);
						lSize[9] = Integer.parseInt(lSplvalue[9]);
						lSize[10] = Integer.parseInt(lSplvalue[10]);
						lSize[11] = Integer.parseInt(lSplvalue[11]);
						continue;
					}
					// Sums grow before the field checks, but any failing check ends the loop with
					// FORMAT_ERR and the sums go unused.
					int lNo = Integer.decode(lSplvalue[0]);
					lCount[0] += lNo;
					int lStartMonth = Integer.decode(lSplvalue[1]);
					lCount[1] += lStartMonth;
					int lStartDay = Integer.decode(lSplvalue[2]);
					lCount[2] += lStartDay;
					int lStartWeek = Integer.decode(lSplvalue[3]);
					lCount[3] += lStartWeek;
					int lStartHour = Integer.decode(lSplvalue[4]);
					lCount[4] += lStartHour;
					int lStartMinute = Integer.decode(lSplvalue[5]);
					lCount[5] += lStartMinute;
					int lEndMonth = Integer.decode(lSplvalue[6]);
					lCount[6] += lEndMonth;
					int lEndDay = Integer.decode(lSplvalue[7]);
					lCount[7] += lEndDay;
					int lEndWeek = Integer.decode(lSplvalue[8]);
					lCount[8] += lEndWeek;
					int lEndHour = Integer.decode(lSplvalue[9]);
					lCount[9] += lEndHour;
					int lEndMinute = Integer.decode(lSplvalue[10]);
					lCount[10] += lEndMinute;
					int lFlag = Integer.decode(lSplvalue[11]);
					lCount[11] += lFlag;
					// No
					if (lRenban + 1 == lNo && lNo >= 1  && 40 >= lNo) {
						// Numbers must start at 1 and rise by exactly one per row up to 40;
						// isSummerTime and hasSummerTime handle 41 to 45 before any table lookup.
						lRenban = lNo;
					} else {
						Log.w(Tag.OTHER, "invalid no:" + lLine);
			        	lResultOf = AzureConfig.CheckFileResult.FORMAT_ERR;
						break;
					}
					// 開始月
					if ((lStartMonth >= 1  && 9 >= lStartMonth)
							|| (lStartMonth >= 16  && 18 >= lStartMonth)
							|| lStartMonth == 255) {
					} else {
						// Months pass as 1–9 or 16–18, which are 0x01–0x09 and 0x10–0x12, or as
						// 255, the undefined value.
						Log.w(Tag.OTHER, "invalid start month:" + lLine);
			        	lResultOf = AzureConfig.CheckFileResult.FORMAT_ERR;
						break;
					}
					// 開始日
					if ((lStartDay >= 1  && 9 >= lStartDay)
							|| (lStartDay >= 16 && 25 >= lStartDay)
							|| (lStartDay >= 32 && 41 >= lStartDay)
							|| (lStartDay >= 48 && 49 >= lStartDay)
							|| lStartDay == 254
							|| lStartDay == 255) {
					} else {
						// Days pass as 1–9, 16–25, 32–41 or 48–49, which are 0x01 to 0x31 with a
						// decimal digit in each nibble, or as 254 for the week byte and 255.
						Log.w(Tag.OTHER, "invalid start day:" + lLine);
			        	lResultOf = AzureConfig.CheckFileResult.FORMAT_ERR;
						break;
					}
					// 開始週
					if ((lStartWeek >= 0 && 6 >= lStartWeek)
							|| (lStartWeek >= 16 && 22 >= lStartWeek)
							|| (lStartWeek >= 32 && 38 >= lStartWeek)
							|| (lStartWeek >= 48 && 54 >= lStartWeek)
							|| (lStartWeek >= 64 && 70 >= lStartWeek)
							|| (lStartWeek >= 80 && 86 >= lStartWeek)
							|| (lStartWeek >= 224 && 230 >= lStartWeek)
							|| lStartWeek == 254
							|| lStartWeek == 255) {
					} else {
						// Week bytes pass with a high nibble of 0 to 5 or 0x0E and a low nibble of
						// 0 to 6, or as 254 or 255.
						Log.w(Tag.OTHER, "invalid start week:" + lLine);
			        	lResultOf = AzureConfig.CheckFileResult.FORMAT_ERR;
						break;
					}
					// 開始時
					if ((lStartHour >= 0 && 9 >= lStartHour)
							|| (lStartHour >= 16 && 25 >= lStartHour)
							|| (lStartHour >= 32 && 36 >= lStartHour)
							|| lStartHour == 255) {
					} else {
						// Hours pass as 0–9, 16–25 or 32–36, which are 0x00 to 0x24 with a decimal
						// digit in each nibble, or as 255.
						Log.w(Tag.OTHER, "invalid start hour:" + lLine);
			        	lResultOf = AzureConfig.CheckFileResult.FORMAT_ERR;
						break;
					}
					// 開始分
					if (lStartMinute == 0 || lStartMinute == 21 || lStartMinute == 48 || lStartMinute == 69 || lStartMinute == 255) {
					} else {
						// Minutes pass only as 0, 21, 48 or 69, which are 0x00, 0x15, 0x30 and
						// 0x45, or as 255.
						Log.w(Tag.OTHER, "invalid start minute:" + lLine);
			        	lResultOf = AzureConfig.CheckFileResult.FORMAT_ERR;
						break;
					}

					// 終了月
					if ((lEndMonth >= 1  && 9 >= lEndMonth)
							|| (lEndMonth >= 16  && 18 >= lEndMonth)
							|| lEndMonth == 255) {
					} else {
						// End fields take the same codes as the start fields above.
						Log.w(Tag.OTHER, "invalid end month:" + lLine);
			        	lResultOf = AzureConfig.CheckFileResult.FORMAT_ERR;
						break;
					}
					// 終了日
					if ((lEndDay >= 1  && 9 >= lEndDay)
							|| (lEndDay >= 16 && 25 >= lEndDay)
							|| (lEndDay >= 32 && 41 >= lEndDay)
							|| (lEndDay >= 48 && 49 >= lEndDay)
							|| lEndDay == 254
							|| lEndDay == 255) {
					} else {
						Log.w(Tag.OTHER, "invalid end day:" + lLine);
			        	lResultOf = AzureConfig.CheckFileResult.FORMAT_ERR;
						break;
					}
					// 終了週
					if ((lEndWeek >= 0 && 6 >= lEndWeek)
							|| (lEndWeek >= 16 && 22 >= lEndWeek)
							|| (lEndWeek >= 32 && 38 >= lEndWeek)
							|| (lEndWeek >= 48 && 54 >= lEndWeek)
							|| (lEndWeek >= 64 && 70 >= lEndWeek)
							|| (lEndWeek >= 80 && 86 >= lEndWeek)
							|| (lEndWeek >= 224 && 230 >= lEndWeek)
							|| lEndWeek == 254
							|| lEndWeek == 255) {
					} else {
						Log.w(Tag.OTHER, "invalid end week:" + lLine);
			        	lResultOf = AzureConfig.CheckFileResult.FORMAT_ERR;
						break;
					}
					// 終了時
					if ((lEndHour >= 0 && 9 >= lEndHour)
							|| (lEndHour >= 16 && 25 >= lEndHour)
							|| (lEndHour >= 32 && 36 >= lEndHour)
							|| lEndHour == 255) {
					} else {
						Log.w(Tag.OTHER, "invalid end hour:" + lLine);
			        	lResultOf = AzureConfig.CheckFileResult.FORMAT_ERR;
						break;
					}
					// 終了分
					if (lEndMinute == 0 || lEndMinute == 21 || lEndMinute == 48 || lEndMinute == 69 || lEndMinute == 255) {
					} else {
						Log.w(Tag.OTHER, "invalid end minute:" + lLine);
			        	lResultOf = AzureConfig.CheckFileResult.FORMAT_ERR;
						break;
					}

					// flag
					if ((lFlag >= 0 && 3 >= lFlag) || lFlag == 255) {
					} else {
						// Flags pass as 0 to 3, any mix of the UTC and over-year bits, or as 255.
						Log.w(Tag.OTHER, "invalid flag:" + lLine);
			        	lResultOf = AzureConfig.CheckFileResult.FORMAT_ERR;
						break;
					}

				}
	            // Sums are compared only when a header was read and no format error occurred; a
	            // header with no rows after it needs every sum to be 0.
	            if (lSize[0] != -1 && lResultOf != AzureConfig.CheckFileResult.FORMAT_ERR) {
					for (int i = 0; i < DST_RULE_VALUE_LENGTH; i++) {
						lSum &= lSize[i] == lCount[i];
					}
					lResultOf = lSum ? AzureConfig.CheckFileResult.SUCCESS : AzureConfig.CheckFileResult.SIZE_CHECK_ERR;
		            if (!lSum) {
		            	Log.w(Tag.OTHER, "checkDstRuleFile size=" + Arrays.toString(lSize) + ", count=" + Arrays.toString(lCount));
		            }
	            }
			} catch (NumberFormatException e) {
	        	// A non-numeric value in the header or a row counts as a format error.
	        	Log.w(Tag.OTHER, "Unknown value:" + lLine, e);
	        	lResultOf = AzureConfig.CheckFileResult.FORMAT_ERR;
			} catch (IOException e) {
				Log.w(Tag.OTHER, "catch:", e);
			} finally {
				if (lFileread != null) {
					lFileread.close();
				}
			}
			result = (lResultOf == AzureConfig.CheckFileResult.SUCCESS);
			Log.d(Tag.OTHER, "checkDstRuleFile() ret=" + result);
			Log.d(Tag.OTHER, "[VALD] " + aFile.getName() + ", result=" + lResultOf);
		}
		return result;
	}
}
