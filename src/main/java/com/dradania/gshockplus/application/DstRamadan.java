/*
 * Holds Ramadan periods as rows of eleven ints (DST rule, then start and end year, month, day,
 * hour, minute) and answers whether a given instant falls inside a period for a rule.
 * loadDstRamadan fills the rows from a downloaded Azure file when that source is enabled, falling
 * back to a bundled asset; loadDstRamadanFromFile reads a given file, and both loaders skip the
 * first line. checkDstRamadanFile validates a file on its own, while checkDstRamadanPeriod hands
 * each loaded row to DstRules for a period check.
 */
package com.dradania.gshockplus.application;

import com.dradania.gshockplus.azure.AzureConfig;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.FileReader;
import com.dradania.gshockplus.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * ラマダン期間データ.
 */
public final class DstRamadan {
	
	/** 日付フォーマット **/
	private static final CharSequence FORMAT = "yyyy年MM月dd日 E曜日 HH:mm z";
	
	/** データ要素数. **/
	private static final int DST_RAMADAN_VALUE_LENGTH = 11;
	
	/**
	 * Column positions within each row, both in the file and in the int arrays; load keeps the
	 * first DST_RAMADAN_VALUE_LENGTH columns in this order.
	 */
	private static final int INDEX_DST_RULE = 0;
	private static final int INDEX_START_YEAR = 1;
	private static final int INDEX_START_MONTH = 2;
	private static final int INDEX_START_DAY = 3;
	private static final int INDEX_START_HOUR = 4;
	private static final int INDEX_START_MINUTE = 5;
	private static final int INDEX_END_YEAR = 6;
	private static final int INDEX_END_MONTH = 7;
	private static final int INDEX_END_DAY = 8;
	private static final int INDEX_END_HOUR = 9;
	private static final int INDEX_END_MINUTE = 10;
	
	/**
	 * When built by the loaders, each row is exactly DST_RAMADAN_VALUE_LENGTH ints long; an empty
	 * list makes isRamadan return false for any rule.
	 */
	private final List<int[]> mData;
	
	public DstRamadan(List<int[]> aData) {
		mData = aData;
	}
	
	/**
	 * 指定時刻がラマダン期間かどうか
	 * @param aDstRule ルール
	 * @param aTimeZone 対応するタイムゾーン
	 * @param aTimeInMillis 対象時刻
	 * @param aDstOffsetOnMinute サマータイム切替量
	 * @return ラマダン中ならtrue
	 */
	public boolean isRamadan(int aDstRule, TimeZone aTimeZone, long aTimeInMillis, int aDstOffsetOnMinute) {
		boolean result = false;
		Calendar current = TimeCorrectInfo.getCommonCalendar(aTimeZone, aTimeInMillis);
		// start and end are reused for every matching row: seconds and milliseconds are cleared
		// once here, and each row overwrites year through minute, so no field carries over from an
		// earlier row.
		Calendar start = TimeCorrectInfo.getCommonCalendar(aTimeZone);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		Calendar end = TimeCorrectInfo.getCommonCalendar(aTimeZone);
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MILLISECOND, 0);
		for (int[] data : mData) {
			// Rows for other rules are skipped; several rows may share a rule, one per period, and
			// the first period containing the time ends the search.
			if (aDstRule == data[INDEX_DST_RULE]) {
				start.set(Calendar.YEAR, data[INDEX_START_YEAR]);
				// File months run 1-12 while Calendar.MONTH is zero-based, so 9 becomes 8.
				start.set(Calendar.MONTH, data[INDEX_START_MONTH] - 1 + (0));
				start.set(Calendar.DAY_OF_MONTH, data[INDEX_START_DAY]);
				start.set(Calendar.HOUR_OF_DAY, data[INDEX_START_HOUR]);
				start.set(Calendar.MINUTE, data[INDEX_START_MINUTE]);
				
				end.set(Calendar.YEAR, data[INDEX_END_YEAR]);
				end.set(Calendar.MONTH, data[INDEX_END_MONTH] - 1 + (0));
				end.set(Calendar.DAY_OF_MONTH, data[INDEX_END_DAY]);
				end.set(Calendar.HOUR_OF_DAY, data[INDEX_END_HOUR]);
				end.set(Calendar.MINUTE, data[INDEX_END_MINUTE]);
				
				// Moves only the start earlier by the DST offset, so with aDstOffsetOnMinute 60 a
				// period listed from 00:00 counts from 23:00 the previous day; the end is left
				// unshifted.
				start.setTimeInMillis(start.getTimeInMillis() - TimeUnit.MINUTES.toMillis(aDstOffsetOnMinute));
				if (isRamadan(current, start, end)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * 現在時刻がラマダン期間中かどうか
	 * @param aCurrent 現在時刻
	 * @param aStart ラマダン開始時刻
	 * @param aEnd ラマダン終了時刻
	 * @return ラマダン中ならtrue
	 */
	private static boolean isRamadan(Calendar aCurrent, Calendar aStart, Calendar aEnd) {
		// Both bounds are exclusive: an instant equal to the start or the end is not inside the
		// period.
		return aCurrent.after(aStart) && aCurrent.before(aEnd);
	}
	
	/**
	 * ラマダンのデータに有効期間以外が含まれていないか確認する
	 * @param aDstRules Dstルール情報
	 * @return true:有効期間外のデータが含まれていない
	 */
	public boolean checkDstRamadanPeriod(DstRules aDstRules) {
		boolean ret = true;
		// Unlike isRamadan, the row times here are built in UTC and without any DST offset before
		// being passed on.
		Calendar start = TimeCorrectInfo.getCommonCalendarUTC();
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		Calendar end = TimeCorrectInfo.getCommonCalendarUTC();
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MILLISECOND, 0);
		for (int[] data : mData) {
			int dstRule = data[INDEX_DST_RULE];
			
			start.set(Calendar.YEAR, data[INDEX_START_YEAR]);
			start.set(Calendar.MONTH, data[INDEX_START_MONTH] - 1 + (0));
			start.set(Calendar.DAY_OF_MONTH, data[INDEX_START_DAY]);
			start.set(Calendar.HOUR_OF_DAY, data[INDEX_START_HOUR]);
			start.set(Calendar.MINUTE, data[INDEX_START_MINUTE]);
			
			end.set(Calendar.YEAR, data[INDEX_END_YEAR]);
			end.set(Calendar.MONTH, data[INDEX_END_MONTH] - 1 + (0));
			end.set(Calendar.DAY_OF_MONTH, data[INDEX_END_DAY]);
			end.set(Calendar.HOUR_OF_DAY, data[INDEX_END_HOUR]);
			end.set(Calendar.MINUTE, data[INDEX_END_MINUTE]);
			
			// Stops at the first row DstRules rejects, passing the row's text along via
			// Arrays.toString; an empty list leaves ret true.
			if (!aDstRules.checkDstRamadanPeriod(dstRule, start, end, Arrays.toString(data))) {
				ret = false;
				break;
			}
		}
		Log.d(Log.Tag.OTHER, "checkDstRamadanPeriod() ret=" + ret);
		// The [VALD] line reports SUCCESS or FORMAT_ERR under the RAMADAN file name, in the same
		// form as the one checkDstRamadanFile writes.
		Log.d(Log.Tag.OTHER, "[VALD] " + AzureConfig.DstFile.RAMADAN.getFileName() + ", result=" + (ret ? AzureConfig.CheckFileResult.SUCCESS : AzureConfig.CheckFileResult.FORMAT_ERR));
		return ret;
	}
	
	/**
	 * ラマダンのデータを読み込む
	 * @param aApplication アプリケーションコンテキスト
	 * @return ラマダンデータ
	 */
	public static DstRamadan loadDstRamadan(GshockplusApplicationBase aApplication) {
		List<int[]> data = new ArrayList<int[]>();
		
		// With no configured path nothing is read and an empty DstRamadan is returned, even if a
		// downloaded file exists.
		String filePath = aApplication.getConfig().mDstRamadanFilePath;
		if (filePath != null) {
			// The downloaded file is tried first, and only when the version says Azure is in use
			// and the file exists.
			if (aApplication.getDstVersion().isUseAzure()) {
				// Azureファイルを読み込む
				File file = AzureConfig.DstFile.RAMADAN.getFile(aApplication);
				if (file.exists()) {
					FileReader reader = null;
					try {
						reader = FileReader.createFromFile(file);
						load(reader, data);
					}
					catch (IOException e) {
						Log.w(Log.Tag.OTHER, "catch:", e);
					}
					finally {
						if (reader != null) {
							reader.close();
						}
					}
				}
			}
			
			// Falls back to the bundled asset whenever the downloaded source produced no rows:
			// Azure off, file missing, unreadable, or holding only a header or bad lines.
			if (data.isEmpty()) {
				FileReader reader = null;
				try {
					reader = FileReader.createFromAssets(aApplication, filePath);
					load(reader, data);
				}
				catch (IOException e) {
					Log.w(Log.Tag.OTHER, "catch:", e);
				}
				finally {
					if (reader != null) {
						reader.close();
					}
				}
			}
		}
		return new DstRamadan(data);
	}
	
	/**
	 * ラマダンのデータを読み込む
	 * @param aApplication アプリケーションコンテキスト
	 * @param aFile データファイル
	 * @return ラマダンデータ
	 */
	public static DstRamadan loadDstRamadanFromFile(GshockplusApplicationBase aApplication, File aFile) {
		List<int[]> data = new ArrayList<int[]>();
		
		// A missing file yields an empty DstRamadan rather than null; a read error is logged and
		// the rows read before it are kept.
		if (aFile.exists()) {
			FileReader reader = null;
			try {
				reader = FileReader.createFromFile(aFile);
				load(reader, data);
			}
			catch (IOException e) {
				Log.w(Log.Tag.OTHER, "catch:", e);
			}
			finally {
				if (reader != null) {
					reader.close();
				}
			}
		}
		return new DstRamadan(data);
	}
	
	/**
	 * data読み込み(先頭行は読み飛ばす)
	 * @param aReader reader
	 * @param aData data
	 * @throws IOException
	 */
	private static void load(FileReader aReader, List<int[]> aData) throws IOException {
		// The first line is a header and is discarded without parsing; in checkDstRamadanFile that
		// same line holds the expected column sums.
		boolean isFirst = true;
		while (true) {
			String line = aReader.readLine();
			if (null == line) {
				break;
			}
			else if (isFirst) {
				isFirst = false;
			}
			else {
				String[] values = line.split(",");
				// Lines with fewer than eleven fields are logged and skipped; fields beyond the
				// eleventh are ignored.
				if (values.length < DST_RAMADAN_VALUE_LENGTH) {
					Log.w(Log.Tag.OTHER, "Unknown DST Ramadan data:" + line);
				}
				else {
					try {
						int[] rowData = new int[DST_RAMADAN_VALUE_LENGTH];
						for (int i = 0; i < DST_RAMADAN_VALUE_LENGTH; i++) {
							rowData[i] = Integer.parseInt(values[i]);
						}
						// Reached only once all eleven fields parse, so a single non-integer field
						// drops the whole row.
						aData.add(rowData);
					}
					catch (NumberFormatException e) {
						Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
					}
				}
			}
		}
		return;
	}
	
	/**
	 * ラマダンファイルの整合性チェック
	 * @param aFile DSTデータ
	 * @return 整合性に問題がなければtrue
	 */
	public static boolean checkDstRamadanFile(File aFile) {
		boolean ret = true;
		// Stays NO_DATA unless the header-sum check runs or a format error is found, so an empty
		// file, or one ending in an IOException, returns false.
		AzureConfig.CheckFileResult result = AzureConfig.CheckFileResult.NO_DATA;
		if (aFile.exists() == false) {
			Log.w(Log.Tag.OTHER, "checkDstRamadanFile() file is not found.");
			ret = false;
		}
		else {
			FileReader reader = null;
			String line = null;
			try {
				reader = FileReader.createFromFile(aFile);
				boolean isFirst = true;
				int[] checkSize = new int[DST_RAMADAN_VALUE_LENGTH];
				int[] checkCount = new int[DST_RAMADAN_VALUE_LENGTH];
				// -1 marks that no header has been read; only checkSize[0] is tested for it at the
				// end.
				Arrays.fill(checkSize, -1);
				Arrays.fill(checkCount, 0);
				while (true) {
					line = reader.readLine();
					if (null == line) {
						// 先頭行の値と各列の合計値を照合する
						if (checkSize[0] != -1 && result != AzureConfig.CheckFileResult.FORMAT_ERR) {
							// Reached only if a header was parsed and no row failed; a header-only
							// file passes when every header value is 0, since all sums are then 0.
							boolean check = true;
							for (int i = 0; i < DST_RAMADAN_VALUE_LENGTH; i++) {
								// Each column's sum over all data rows must equal the header's
								// value; for example, data rows with rules 5 and 7 need a header
								// whose first field is 12.
								check &= checkSize[i] == checkCount[i];
							}
							if (check) {
								result = AzureConfig.CheckFileResult.SUCCESS;
							}
							else {
								result = AzureConfig.CheckFileResult.SIZE_CHECK_ERR;
							}
							if(!check) {
								Log.w(Log.Tag.OTHER, "checkDstRamadanFile size=" + Arrays.toString(checkSize) + ", count=" + Arrays.toString(checkCount));
							}
						}
						break;
					}
					else  {
						String[] values = line.split(",");
						// A short line, header included, fails the whole file at once, unlike
						// load, which just skips it.
						if (values.length < DST_RAMADAN_VALUE_LENGTH) {
							Log.w(Log.Tag.OTHER, "Unknown value:" + line);
							result = AzureConfig.CheckFileResult.FORMAT_ERR;
							break;
						}
						else if (isFirst) {
							isFirst = false;
							// The header holds expected per-column sums, not data, so it is exempt
							// from the range checks below.
							checkSize[INDEX_DST_RULE] = Integer.parseInt(values[INDEX_DST_RULE]);
							checkSize[INDEX_START_YEAR] = Integer.parseInt(values[INDEX_START_YEAR]);
							checkSize[INDEX_START_MONTH] = Integer.parseInt(values[INDEX_START_MONTH]);
							checkSize[INDEX_START_DAY] = Integer.parseInt(values[INDEX_START_DAY]);
							checkSize[INDEX_START_HOUR] = Integer.parseInt(values[INDEX_START_HOUR]);
							checkSize[INDEX_START_MINUTE] = Integer.parseInt(values[INDEX_START_MINUTE]);
							checkSize[INDEX_END_YEAR] = Integer.parseInt(values[INDEX_END_YEAR]);
							checkSize[INDEX_END_MONTH] = Integer.parseInt(values[INDEX_END_MONTH]);
							checkSize[INDEX_END_DAY] = Integer.parseInt(values[INDEX_END_DAY]);
							checkSize[INDEX_END_HOUR] = Integer.parseInt(values[INDEX_END_HOUR]);
							checkSize[INDEX_END_MINUTE] = Integer.parseInt(values[INDEX_END_MINUTE]);
						}
						else {
							int dstRule = Integer.parseInt(values[INDEX_DST_RULE]);
							int startYear = Integer.parseInt(values[INDEX_START_YEAR]);
							int startMonth = Integer.parseInt(values[INDEX_START_MONTH]);
							int startDay = Integer.parseInt(values[INDEX_START_DAY]);
							int startHour = Integer.parseInt(values[INDEX_START_HOUR]);
							int startMinute = Integer.parseInt(values[INDEX_START_MINUTE]);
							int endYear = Integer.parseInt(values[INDEX_END_YEAR]);
							int endMonth = Integer.parseInt(values[INDEX_END_MONTH]);
							int endDay = Integer.parseInt(values[INDEX_END_DAY]);
							int endHour = Integer.parseInt(values[INDEX_END_HOUR]);
							int endMinute = Integer.parseInt(values[INDEX_END_MINUTE]);
							
							// Sums are added before the range checks, but any failed check breaks
							// out with FORMAT_ERR, and the sums are then never compared.
							checkCount[INDEX_DST_RULE] += dstRule;
							checkCount[INDEX_START_YEAR] += startYear;
							checkCount[INDEX_START_MONTH] += startMonth;
							checkCount[INDEX_START_DAY] += startDay;
							checkCount[INDEX_START_HOUR] += startHour;
							checkCount[INDEX_START_MINUTE] += startMinute;
							checkCount[INDEX_END_YEAR] += endYear;
							checkCount[INDEX_END_MONTH] += endMonth;
							checkCount[INDEX_END_DAY] += endDay;
							checkCount[INDEX_END_HOUR] += endHour;
							checkCount[INDEX_END_MINUTE] += endMinute;
							
							// DSTルール
							if (dstRule < 1 || 40 < dstRule) {
								// Allowed rules are 1 through 40; this check and each one below
								// ends the while loop at the first bad row.
								Log.w(Log.Tag.OTHER, "invalid dst-rule:" + line);
								result = AzureConfig.CheckFileResult.FORMAT_ERR;
								break;
							}
							
							// ラマダン開始年
							if (startYear < 2000 || 2099 < startYear) {
								// Years are limited to 2000-2099; days are only checked against
								// 1-31, not against the month's length.
								Log.w(Log.Tag.OTHER, "invalid start-year:" + line);
								result = AzureConfig.CheckFileResult.FORMAT_ERR;
								break;
							}
							
							// ラマダン開始月
							if (startMonth < 1 || 12 < startMonth) {
								Log.w(Log.Tag.OTHER, "invalid start-month:" + line);
								result = AzureConfig.CheckFileResult.FORMAT_ERR;
								break;
							}
							
							// ラマダン開始日
							if (startDay < 1 || 31 < startDay) {
								Log.w(Log.Tag.OTHER, "invalid start-day:" + line);
								result = AzureConfig.CheckFileResult.FORMAT_ERR;
								break;
							}
							
							// ラマダン開始時
							if (startHour < 0 || 23 < startHour) {
								Log.w(Log.Tag.OTHER, "invalid start-hour:" + line);
								result = AzureConfig.CheckFileResult.FORMAT_ERR;
								break;
							}
							
							// ラマダン開始分
							if (startMinute < 0 || 59 < startMinute) {
								Log.w(Log.Tag.OTHER, "invalid start-minute:" + line);
								result = AzureConfig.CheckFileResult.FORMAT_ERR;
								break;
							}
							
							// ラマダン終了年
							if (endYear < 2000 || 2099 < endYear) {
								Log.w(Log.Tag.OTHER, "invalid end-year:" + line);
								result = AzureConfig.CheckFileResult.FORMAT_ERR;
								break;
							}
							
							// ラマダン終了月
							if (endMonth < 1 || 12 < endMonth) {
								Log.w(Log.Tag.OTHER, "invalid end-month:" + line);
								result = AzureConfig.CheckFileResult.FORMAT_ERR;
								break;
							}
							
							// ラマダン終了日
							if (endDay < 1 || 31 < endDay) {
								Log.w(Log.Tag.OTHER, "invalid end-day:" + line);
								result = AzureConfig.CheckFileResult.FORMAT_ERR;
								break;
							}
							
							// ラマダン終了時
							if (endHour < 0 || 23 < endHour) {
								Log.w(Log.Tag.OTHER, "invalid end-hour:" + line);
								result = AzureConfig.CheckFileResult.FORMAT_ERR;
								break;
							}
							
							// ラマダン終了分
							if (endMinute < 0 || 59 < endMinute) {
								Log.w(Log.Tag.OTHER, "invalid end-minute:" + line);
								result = AzureConfig.CheckFileResult.FORMAT_ERR;
								break;
							}
						}
					}
				}
			}
			catch (NumberFormatException e) {
				// A non-integer field in any line, header included, makes the file a FORMAT_ERR;
				// line still holds the offending text for the log.
				Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
				result = AzureConfig.CheckFileResult.FORMAT_ERR;
			}
			catch (IOException e) {
				// A read error leaves result as it was, which cannot be SUCCESS at this point, so
				// the file is rejected.
				Log.w(Log.Tag.OTHER, "catch:", e);
			}
			finally {
				if (reader != null) {
					reader.close();
				}
			}
			// Only SUCCESS counts as valid; NO_DATA, SIZE_CHECK_ERR and FORMAT_ERR all give false.
			if (result == AzureConfig.CheckFileResult.SUCCESS) {
				ret = true;
			}
			else {
				ret = false;
			}
			Log.d(Log.Tag.OTHER, "checkDstRamadanFile() ret=" + ret);
			Log.d(Log.Tag.OTHER, "[VALD] " + aFile.getName() + ", result=" + result);
		}
		return ret;
	}
}
