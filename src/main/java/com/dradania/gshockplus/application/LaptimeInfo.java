/*
 * Holds one saved lap-time record as a raw byte array: a six-byte BCD save timestamp followed by
 * fixed seven-byte lap records, all read by decoding that array on demand. When built from origin
 * data, the constructor widens each six-byte lap to seven bytes, drops laps numbered 0xFF and
 * corrects split hours that wrapped past a day. The inner Lap class is only an index into the
 * shared array, so deleteLap changes what existing Lap objects read. A title, a distance with its
 * unit and a photo id are kept beside the bytes. The whole record travels through a Parcel and can
 * be rendered as comma-separated share text.
 */
package com.dradania.gshockplus.application;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.dradania.gshockplus.ble.common.BleUtil;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 *	ラップタイムデータ
 */
public final class LaptimeInfo implements Comparable<LaptimeInfo>, Parcelable {
	
	// オフセット
	/** 保存日時：年(2000年からの差分)のオフセット(BCD) */
	private static final int OFFSET_YEAR = 0;
	/** 保存日時：月のオフセット(BCD) */
	private static final int OFFSET_MONTH = 1;
	/** 保存日時：日のオフセット(BCD) */
	private static final int OFFSET_DAY = 2;
	/** 保存日時：時のオフセット(BCD) */
	private static final int OFFSET_HOUR = 3;
	/** 保存日時：分のオフセット(BCD) */
	private static final int OFFSET_MINUTE = 4;
	/** 保存日時：秒のオフセット(BCD) */
	private static final int OFFSET_SECOND = 5;
	/** ラップデータの開始オフセット */
	private static final int OFFSET_FIRST_LAP = 6;
	/** 年は2000年始まり */
	private static final int START_YEAR = 2000;
	
	/** ラップナンバー：無効値 */
	private static final int LAP_NUMBER_NO_DATA = 0xFF;
	/** ラップナンバー：ビットマスク */
	private static final int LAP_NUMBER_BIT_MASK = 0xFF;
	
	// 各ラップデータのオフセット
	/** ラップ-ラップナンバーのオフセット */
	private static final int LAP_OFFSET_NUMBER = 0;
	/** ラップ-ラップ時間-時(下位)のオフセット(BCD) */
	private static final int LAP_OFFSET_HOUR_LOWER = 1;
	/** ラップ-ラップ時間-時(上位)のオフセット(BCD) */
	private static final int LAP_OFFSET_HOUR_UPPER = 2;
	/** ラップ-ラップ時間-分のオフセット(BCD) */
	private static final int LAP_OFFSET_MINUTE = 3;
	/** ラップ-ラップ時間-秒のオフセット(BCD) */
	private static final int LAP_OFFSET_SECOND = 4;
	/** ラップ-ラップ時間-ミリ秒(上位)のオフセット(BCD) */
	private static final int LAP_OFFSET_T1KCRH = 5;
	/** ラップ-ラップ時間-ミリ秒(下位)のオフセット(BCD) */
	private static final int LAP_OFFSET_T1KCRL = 6;
	
	/**
	 * Each lap record is number, hour low, hour high, minute, second and two sub-second bytes; lap
	 * k starts at OFFSET_FIRST_LAP + 7*k, so lap 2 starts at byte 20.
	 */
	private static final int ONE_LAP_DATA_LENGTH = 7;

	/** 平均速度MAX表示による最大数値 */
	private static final int LENGTH_PER_HOUR_MAX_VALUE = 999999;
	
	/** 時間(時:分:秒.ミリ秒) */
	private static final String TIME_FORMAT = "%1$02d:%2$02d:%3$02d.%4$03d";
	/** 時間ゼロ表示用 */
	private final static String TIME_ZERO_HTML_PREFIX = "<font color=#333333>";
	private final static String TIME_ZERO_HTML_SUFFIX = "</font>";
	/**
	 * The zero pattern "00:00:00.000", whose leading characters getTimeString paints grey in place
	 * of the real digits.
	 */
	private final static String TIME_ZERO = String.format(Locale.US, TIME_FORMAT, 0, 0, 0, 0);
	
	/** 共有するデータの改行コード */
	private static final String LF = "\n";
	
	/** デフォルトの距離単位 */
	private static final String DEFAULT_UNIT = "km";
	
	private final GshockplusUtil.DeviceType mDeviceType;
	
	/**
	 * Null makes getTitle fall back to the save timestamp.
	 */
	private String mTitle = null;
	
	/**
	 * Backing bytes read by every getter and by each Lap; deleting or inserting replaces the array
	 * rather than resizing it.
	 */
	private byte[] mData = null;
	
	/**
	 * Distance for the whole record in thousandths of the display unit, since toDisplayDistance
	 * divides by 1000; it stays -1 until set, and a negative value makes every lap speed negative.
	 */
	private int mLength = -1;
	
	/**
	 * Null is shown as "km" in the share text.
	 */
	private String mLengthUnit = null;
	
	private long mPhotoId = -1;
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; the array length comes
	 * first so the buffer is sized before readByteArray fills it.
	 */
	private LaptimeInfo(final Parcel aIn) {
		mDeviceType = (GshockplusUtil.DeviceType)aIn.readSerializable();
		mTitle = aIn.readString();
		int len = aIn.readInt();
		mData = new byte[len];
		aIn.readByteArray(mData);
		mLength = aIn.readInt();
		mLengthUnit = aIn.readString();
		mPhotoId = aIn.readLong();
	}
	
	public LaptimeInfo(final GshockplusUtil.DeviceType aDeviceType, final byte[] aData, final boolean aOriginData) {
		mDeviceType = aDeviceType;
		// Copies the caller's bytes and pads them with zeros to at least six bytes so the
		// timestamp getters never index past the end; a short input gives zero laps and year 2000.
		mData = Arrays.copyOf(aData, Math.max(aData.length, OFFSET_FIRST_LAP));
		if (aOriginData) {
			Log.d(Log.Tag.OTHER, "LaptimeInfo before=" + Arrays.toString(mData));
			updateDataFromOrigin();
			Log.d(Log.Tag.OTHER, "LaptimeInfo after =" + Arrays.toString(mData));
		}
	}
	
	/**
	 * The three passes must run in this order: widening makes getLapSize and Lap offsets valid,
	 * deletion removes empty slots, and time correction then sees only real laps.
	 */
	private void updateDataFromOrigin() {
		int i;
		// 各ラップの時(上位)の位置に0x00を挿入する
		for (i = OFFSET_FIRST_LAP + LAP_OFFSET_HOUR_UPPER; i < mData.length; i += ONE_LAP_DATA_LENGTH) {
			byte[] tmp = new byte[mData.length + 1];
			System.arraycopy(mData, 0, tmp, 0, i);
			System.arraycopy(mData, i, tmp, i + 1, mData.length - i);
			
			mData = tmp;
		}
		// 0xFFのラップデータを削除
		LinkedList<Integer> deleteIndexs = new LinkedList<Integer>();
		// Indexes are collected first and deleted from the last one down, so earlier indexes stay
		// valid while the array shrinks.
		for (i = 0; i < getLapSize(); i++) {
			Lap lap = getLap(i);
			if (lap.getLapNumber() == LAP_NUMBER_NO_DATA) {
				deleteIndexs.add(i);
			}
		}
		for (Iterator<Integer> iterator = deleteIndexs.descendingIterator(); iterator.hasNext(); ) {
			Integer index = iterator.next();
			deleteLap(index.intValue());
		}
		
		// 時間の補正
		final long MILLISECOND_PER_DAY = TimeUnit.HOURS.toMillis(24);
		// Split times must rise, so a split not greater than the previous one is taken as wrapped
		// by a day, and sumTime carries the added days to every later lap; a previous 23:59:00.000
		// followed by a raw 00:01:00.000 (60000 ms) becomes 86460000 ms, and the hour is rewritten
		// to 24.
		long sumTime = 0;
		long lastSplitTime = 0;
		for (i = 0; i < getLapSize(); i++) {
			Lap lap = getLap(i);
			long splitTime = lap.getSplitTime() + sumTime;
			if (splitTime <= lastSplitTime) { // 時間は昇順のはずなのに戻っていたら一日戻されていると考える
				splitTime += MILLISECOND_PER_DAY; // 時間修正
				sumTime += MILLISECOND_PER_DAY; // 以降この時間を足す
			}
			// Only the hour bytes change, because a whole number of days leaves minutes and
			// sub-seconds as they are; laps before the first wrap keep their bytes.
			if (sumTime > 0) {
				lap.setLapHour((int)TimeUnit.MILLISECONDS.toHours(splitTime));
			}
			lastSplitTime = splitTime;
		}
	}
	
	/**
	 * The write order here must match the Parcel constructor.
	 */
	@Override
	public void writeToParcel(final Parcel aDst, final int aFlags) {
		aDst.writeSerializable(mDeviceType);
		aDst.writeString(mTitle);
		aDst.writeInt(mData.length);
		aDst.writeByteArray(mData);
		aDst.writeInt(mLength);
		aDst.writeString(mLengthUnit);
		aDst.writeLong(mPhotoId);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * True when every saved timestamp byte decodes to zero; a zero year byte reads as 2000.
	 */
	public boolean isInvalid() {
		return (getYear() == START_YEAR) && (getMonth() == 0) && (getDay() == 0)
				&& (getHour() == 0) && (getMinute() == 0) && (getSecond() == 0);
	}
	
	/**
	 * Formats milliseconds as HH:MM:SS.mmm with at least two hour digits and greys the leading
	 * zeros; 65432 ms gives "00:01:05.432", with "00:0" grey and "1:05.432" plain.
	 */
	public static Spanned getTimeString(final long aTime) {
		int hour = (int)TimeUnit.MILLISECONDS.toHours(aTime);
		int minute = (int)TimeUnit.MILLISECONDS.toMinutes(aTime) % 60;
		int second = (int)TimeUnit.MILLISECONDS.toSeconds(aTime) % 60;
		int millisecond = (int)(aTime % 1000);
		
		String timeStr = String.format(Locale.US, LaptimeInfo.TIME_FORMAT, hour, minute, second, millisecond);
		// The grey length is 1 for a single-digit hour, 3 when the hour is zero, and 4 when the
		// minutes are also a single digit; 100 hours or more print three digits and nothing grey.
		if (hour < 10) {
			int grayIndex = 1;
			if (hour == 0) {
				grayIndex += 2;
				if (minute < 10) {
					grayIndex += 1;
				}
			}
			// The grey prefix can be taken from TIME_ZERO because the replaced characters of
			// timeStr are always zeros and colons in the same places.
			timeStr = TIME_ZERO_HTML_PREFIX
					+ TIME_ZERO.substring(0, grayIndex)
					+ TIME_ZERO_HTML_SUFFIX
					+ timeStr.substring(grayIndex, timeStr.length());
		}
		return Html.fromHtml(timeStr);
	}
	
	public String getTime() {
		return String.format(Locale.US, "%1$d/%2$02d/%3$02d %4$02d:%5$02d:%6$02d",
				getYear(), getMonth(), getDay(), getHour(), getMinute(), getSecond());
	}
	
	public GshockplusUtil.DeviceType getDeviceType() {
		return mDeviceType;
	}
	
	public String getTitle() {
		// Without a title, the save time is used as yyyy-MM-dd HH:mm:ss.
		return mTitle == null ? String.format(Locale.US, "%1$d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d",
				getYear(), getMonth(), getDay(), getHour(), getMinute(), getSecond()) : mTitle;
	}
	
	public void setTitle(final String aTitle) {
		mTitle = aTitle;
	}
	
	public byte[] getData() {
		// Returns a copy, so callers cannot alter the bytes that Lap objects read.
		return Arrays.copyOf(mData, mData.length);
	}
	
	public int getLength() {
		return mLength;
	}
	
	public void setLength(final int aLength) {
		mLength = aLength;
	}
	
	public String getLengthUnit() {
		return mLengthUnit;
	}
	
	public void setLengthUnit(final String aLengthUnit) {
		mLengthUnit = aLengthUnit;
	}
	
	public long getPhotoId() {
		return mPhotoId;
	}
	
	public void setPhotoId(final long aPhotoId) {
		mPhotoId = aPhotoId;
	}
	
	public int getYear() {
		return START_YEAR + BleUtil.toIntFromBCD(mData[OFFSET_YEAR]);
	}
	
	public int getMonth() {
		return BleUtil.toIntFromBCD(mData[OFFSET_MONTH]);
	}
	
	public int getDay() {
		return BleUtil.toIntFromBCD(mData[OFFSET_DAY]);
	}
	
	public int getHour() {
		return BleUtil.toIntFromBCD(mData[OFFSET_HOUR]);
	}
	
	public int getMinute() {
		return BleUtil.toIntFromBCD(mData[OFFSET_MINUTE]);
	}
	
	public int getSecond() {
		return BleUtil.toIntFromBCD(mData[OFFSET_SECOND]);
	}
	
	public int getLapSize() {
		// Trailing bytes shorter than a full lap are ignored; 6 + 7*3 + 2 = 29 bytes gives 3 laps.
		int lapsDataLength = mData.length - OFFSET_FIRST_LAP;
		return lapsDataLength / ONE_LAP_DATA_LENGTH;
	}
	
	public Lap getLap(final int aIndex) {
		if ((aIndex < 0) || (getLapSize() <= aIndex)) {
			throw new IndexOutOfBoundsException("aIndex=" + aIndex + ", max=" + getLapSize());
		}
		
		return new Lap(aIndex);
	}
	
	public void deleteLap(final int aIndex) {
		if ((aIndex < 0) || (getLapSize() <= aIndex)) {
			throw new IndexOutOfBoundsException("aIndex=" + aIndex + ", max=" + getLapSize());
		}
		
		byte[] newData = new byte[mData.length - ONE_LAP_DATA_LENGTH];
		// With a 27-byte array (three laps), deleting index 1 keeps bytes 0..12, skips 13..19 and
		// copies 20..26, leaving 20 bytes.
		int prefixLength = OFFSET_FIRST_LAP + (ONE_LAP_DATA_LENGTH * aIndex);
		int suffixOffset = OFFSET_FIRST_LAP + (ONE_LAP_DATA_LENGTH * aIndex) + ONE_LAP_DATA_LENGTH;
		int suffixLength = mData.length - suffixOffset;
		System.arraycopy(mData, 0, newData, 0, prefixLength);
		System.arraycopy(mData, suffixOffset, newData, prefixLength, suffixLength);
		mData = newData;
	}
	
	/**
	 * Split times are cumulative, so the last lap's split is the total; with no laps it is 0.
	 */
	public long getTotalTime() {
		long totaltime = 0;
		int lapSize = getLapSize();
		if (lapSize > 0) {
			totaltime = getLap(lapSize - 1).getSplitTime();
		}
		
		return totaltime;
	}
	
	/**
	 * int型の距離をkm単位の表示値(float)に変換する。
	 * @param aIntDistance 変換する距離
	 * @return 数字のみの文字列値
	 */
	public static String toDisplayDistance(final int aIntDistance) {
		// 12345 becomes "12.345"; the default locale is used only when it prints 1.0 or 1,0,
		// otherwise Locale.US forces plain digits.
		return checkCurrentLocaleEnableFloat() ?
				String.format("%.3f", aIntDistance / 1000f) :
					String.format(Locale.US, "%.3f", aIntDistance / 1000f);
	}
	
	/**
	 * 現在のロケールで小数が「1.0」または「1,0」の形式で表示されるかを調べる。
	 * @return	true：表示される、false：表示されない
	 */
	private static boolean checkCurrentLocaleEnableFloat() {
		String value = String.format("%.1f", 1f);
		return (value != null) && (value.equals("1.0") || value.equals("1,0"));
	}
	
	public String getSharedText() {
		String unit = getLengthUnit();
		if (unit == null) {
			unit = DEFAULT_UNIT;
		}
		
		StringBuilder sb = new StringBuilder();
		// Each line is comma-separated, and Date holds the date and the time as two columns;
		// toString on the spans from getTimeString drops the grey markup.
		sb.append("Title").append(",").append(getTitle()).append(LF);
		sb.append("Date").append(",").append(String.format(Locale.US, "%1$d/%2$02d/%3$02d,", getYear(), getMonth(), getDay()))
		.append(String.format(Locale.US, "%1$02d:%2$02d:%3$02d", getHour(), getMinute(), getSecond())).append(LF);
		sb.append("Total time").append(",").append(getTimeString(getTotalTime()).toString()).append(LF);
		sb.append("Distance").append(",").append(GshockplusUtil.toFloatString(LaptimeInfo.toDisplayDistance(getLength()))).append(unit).append(LF);
		
		int lapSize = getLapSize();
		if (lapSize > 0) {
			sb.append("Lap No.").append(",").append("Lap time").append(",").append("Split time");
			sb.append(",").append("Average speed(").append(unit).append("/h)").append(LF);
			
			for (int i = 0; i < lapSize; i++) {
				LaptimeInfo.Lap lap = getLap(i);
				sb.append(lap.getNumberFromIndex()).append(",");
				sb.append(getTimeString(lap.getLapTime()).toString()).append(",");
				sb.append(getTimeString(lap.getSplitTime()).toString()).append(",");
				
				int lengthPerHour = lap.getLengthPerHour();
				// A negative speed, from a non-positive lap time or an unset distance, is written
				// as "---".
				if (lengthPerHour < 0) {
					sb.append("---");
				} else {
					sb.append(GshockplusUtil.toFloatString(LaptimeInfo.toDisplayDistance(lengthPerHour)));
				}
				sb.append(LF);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Holds only an index into the outer mData and reads whatever lap sits there at call time; its
	 * accessors do no bounds check, so after deleteLap an old Lap may read a different lap or
	 * index past the array.
	 */
	public class Lap {
		private final int mIndex;
		
		private Lap(final int aIndex) {
			mIndex = aIndex;
		}
		
		/**
		 * Adds the BCD fields up in milliseconds, with the high sub-second byte counting hundreds;
		 * 1 h 02 m 03 s with sub-second bytes 4 and 56 gives 3723456.
		 */
		public long getSplitTime() {
			long ret = getLapT1kcrl();
			ret += getLapT1kcrh() * 100;
			ret += (getLapSecond() * 1000);
			ret += ((getLapMinute() * 60) * 1000);
			ret += ((getLapHour() * 60L) * 60L) * 1000L;
			return ret;
		}
		
		public long getLapTime() {
			long lapTime;
			if (mIndex == 0) {
				lapTime = getSplitTime();
			} else {
				// Lap time is this split minus the previous lap's split; the first lap's time is
				// its own split.
				lapTime = getSplitTime() - getLap(mIndex - 1).getSplitTime();
			}
			return lapTime;
		}
		
		public int getNumberFromIndex() {
			return mIndex + 1;
		}
		
		/**
		 * Divides the record's total distance by this single lap's duration in hours, floors the
		 * result and caps it at 999999; a length of 5000 over a 1800000 ms lap gives 10000, shown
		 * as 10.000.
		 */
		public int getLengthPerHour() {
			long laptime = getLapTime();
			if (laptime <= 0) {
				return -1;
			}
			int length = LaptimeInfo.this.getLength();
			float hourTime = (laptime / 1000F) / 60F / 60F;
			int ret = (int)Math.floor(length / hourTime);
			if (ret > LENGTH_PER_HOUR_MAX_VALUE) {
				ret = LENGTH_PER_HOUR_MAX_VALUE;
			}
			return ret;
		}
		
		private int getLapNumber() {
			return LaptimeInfo.this.mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_NUMBER] & LAP_NUMBER_BIT_MASK;
		}
		
		private int getLapHour() {
			// The hour spans two BCD bytes holding the low two digits and the hundreds.
			int lowerHour = BleUtil.toIntFromBCD(LaptimeInfo.this.mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_HOUR_LOWER]);
			int upperHour = BleUtil.toIntFromBCD(LaptimeInfo.this.mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_HOUR_UPPER]);
			return lowerHour + upperHour * 100;
		}
		
		private void setLapHour(final int aHour) {
			// 125 hours is stored as 25 in the low byte and 1 in the high byte.
			int lowerHour = aHour % 100;
			int upperHour = aHour / 100;
			LaptimeInfo.this.mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_HOUR_LOWER] = BleUtil.toBCDFromInt(lowerHour);
			LaptimeInfo.this.mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_HOUR_UPPER] = BleUtil.toBCDFromInt(upperHour);
		}
		
		private int getLapMinute() {
			return BleUtil.toIntFromBCD(LaptimeInfo.this.mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_MINUTE]);
		}
		
		private int getLapSecond() {
			return BleUtil.toIntFromBCD(LaptimeInfo.this.mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_SECOND]);
		}
		
		private int getLapT1kcrh() {
			return BleUtil.toIntFromBCD(LaptimeInfo.this.mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_T1KCRH]);
		}
		
		private int getLapT1kcrl() {
			return BleUtil.toIntFromBCD(LaptimeInfo.this.mData[OFFSET_FIRST_LAP + mIndex * ONE_LAP_DATA_LENGTH + LAP_OFFSET_T1KCRL]);
		}
		
		@Override
		public boolean equals(final Object aObj) {
			// Equality and hash use the index only, not the outer record.
			return (aObj instanceof Lap) && (mIndex == ((Lap)aObj).mIndex);
		}
		
		@Override
		public int hashCode() {
			return mIndex;
		}
	}
	
	@Override
	public int compareTo(final LaptimeInfo aAnother) {
		int ret = 0;
		// Subtracts the other record's fields from this one's, so a sort puts the newest save time
		// first; title and laps are not compared.
		ret = aAnother.getYear() - getYear();
		if (ret == 0) {
			ret = aAnother.getMonth() - getMonth();
			if (ret == 0) {
				ret = aAnother.getDay() - getDay();
				if (ret == 0) {
					ret = aAnother.getHour() - getHour();
					if (ret == 0) {
						ret = aAnother.getMinute() - getMinute();
						if (ret == 0) {
							ret = aAnother.getSecond() - getSecond();
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Lets Android rebuild instances through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<LaptimeInfo> CREATOR = new Creator<LaptimeInfo>() {
		@Override
		public LaptimeInfo createFromParcel(final Parcel aIn) {
			return new LaptimeInfo(aIn);
		}
		
		@Override
		public LaptimeInfo[] newArray(final int aSize) {
			return new LaptimeInfo[aSize];
		}
	};
}
