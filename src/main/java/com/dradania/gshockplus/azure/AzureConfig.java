/*
 * Gathers settings shared by the download code: the retry limit, the base location of the rule
 * files (replaceable through a system property), the local storage folder, the list of rule files
 * with their processing order, and time formatting for logs. Times are formatted through
 * TimeCorrectInfo's calendar, in UTC or in its default zone.
 */
package com.dradania.gshockplus.azure;

import android.content.Context;
import android.text.format.DateFormat;

import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.gts.UseCommonTime;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;

public class AzureConfig {

	/**
	 * Azureのダウンロードを再試行する回数です。
	 */
	public static final int AZURE_ACCESS_RETRY_COUNT = 3;

	private static final String URL = "https://rules.example/files/";

	/**
	 * Base URL used instead of URL when this system property is set (a local server for runs and
	 * tests); URL stays the default.
	 */
	private static final String URL_PROPERTY = "gshockplus.dst.url";

	/**
	 * Subfolder of the app's files directory; FileUploader also creates its temporary folder
	 * inside it.
	 */
	private static final String DSTRULE_FOLDER_NAME = "dstrule";

	/**
	 * 内部用タイムゾーン
	 */
	/* package */static final TimeZone TIMEZONE_UTC =
			TimeCorrectInfo.getCommonTimeZoneUTC();

	

	private AzureConfig() {}

	/**
	 * Azureから取得したファイルの配置ディレクトリを取得します。
	 */
	public static File getDstRuleDir( Context aContext ) {
		return new File( aContext.getFilesDir(), DSTRULE_FOLDER_NAME );
	}

	public enum CheckFileResult {
		/** チェックOK */
		SUCCESS,
		/** データない */
		NO_DATA,
		/** フォーマット異常 */
		FORMAT_ERR,
		/** サイズ異常 */
		SIZE_CHECK_ERR,
	}
	
	/**
	 * Each constant pairs a priority with a file name, and that one name serves for the download
	 * location, the temporary copy and the installed file.
	 */
	public enum DstFile {
		/*
		 * 処理順序は優先度の小さいものから(getSortFiles()で並べ替える)
		 */
		CITY_HT( 1, "dst_city_ht.txt" ),
		CITY_HTADD( 2, "dst_city_htadd.txt" ),
		CITY_WT( 3, "dst_city_wt.txt" ),
		RULE( 4, "dst_rule.txt" ),
		SELECTION( 5, "dst_selection.txt" ),
		RAMADAN( 6, "dst_ramadan.txt" ),
		VERSION( 99, "dst_version.txt" ),
		;

		private final int mPriority;
		private final String mFileName;
		

		private DstFile( int aPriority, String aFileName ) {
			mPriority = aPriority;
			mFileName = aFileName;
		}

		public String getFileName() {
			return mFileName;
		}
		
		public File getFile( Context aContext ) {
			return new File( getDstRuleDir( aContext ), getFileName() );
		}

		public String getAzureUrl() {
			// When the system property is set it replaces the whole base location, and the file
			// name is appended directly, so the base must end with a separator.
			return System.getProperty( URL_PROPERTY, URL ) + getFileName();
		}
		
		public static DstFile[] getSortFiles() {
			// values() returns a fresh array on every call, so sorting it affects no other caller.
			// Ascending priority puts CITY_HT first and VERSION (99) last.
			DstFile[] ret = values();

			Arrays.sort( ret, new Comparator<DstFile>() {
				@Override
				public int compare( DstFile aLhs, DstFile aRhs ) {
					return aLhs.mPriority - aRhs.mPriority;
				}
			} );
			return ret;
		}

	}

	
	/**
	 * Uses TimeCorrectInfo's default zone; the two-argument form lets callers pass TIMEZONE_UTC
	 * instead.
	 */
	static final String toTimeString( long aTimeInMillis ) {
		return toTimeString(
				aTimeInMillis, TimeCorrectInfo.getInstance().getDefaultTimeZone() );
	}

	static final String toTimeString( @UseCommonTime long aTimeInMillis, TimeZone aTimeZone ) {
		Calendar cal = TimeCorrectInfo.getCommonCalendar( aTimeZone, aTimeInMillis );
		return DateFormat.format( FORMAT, cal ).toString();
	}

	private static final CharSequence FORMAT = "yyyy年MM月dd日 HH:mm:ss z";
	
}
