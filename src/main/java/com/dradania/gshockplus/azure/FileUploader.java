/*
 * Downloads the DST rule files and installs them only when the whole set has been fetched and
 * checked. Requests go to one shared instance whose single worker thread runs them one at a time.
 * That keeps the temporary folder and the Downloader's stream fields to one job at a time, and the
 * result goes back through a Handler post. An update checks the server's version against the
 * app's, downloads and validates every file in a temp folder, checks Ramadan periods against the
 * rules, swaps the files in under the application's lock and asks the application to reload.
 */
package com.dradania.gshockplus.azure;

import android.content.Context;
import android.os.Handler;

import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.DstRamadan;
import com.dradania.gshockplus.application.DstRules;
import com.dradania.gshockplus.application.DstSelections;
import com.dradania.gshockplus.application.DstVersion;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.azure.AzureConfig.DstFile;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.FileReader;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FileUploader {

	public static enum Result {
		/** 成功（更新なし） */
		SUCCESS_NO_UPDATE,
		/** 成功（更新） */
		SUCCESS_UPDATE,
		/** 失敗 */
		FAILED,
	}

	public interface IOnFileUploadedListener {
		/**
		 * ファイルのアップロード処理結果通知
		 * 
		 * @param aResult 結果
		 */
		void onFileUploaded( Result aResult );
	}

	private static final String OUTPUT_TEMP_FOLDER_NAME = "tmp";

	private final static FileUploader INSTANCE = new FileUploader();

	/**
	 * One worker thread, so a second request waits until the first finishes.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Downloader mDownloader = new Downloader();

	private FileUploader() {

	}

	/**
	 * When timezone-data updates are disabled, the listener is called at once on the caller's
	 * thread with FAILED. The application context must be a GshockplusApplicationBase, or the cast
	 * throws. The Handler is created here, so results are posted to the calling thread's Looper.
	 */
	public static void uploadAsync( Context aContext,
			final IOnFileUploadedListener aListener ) {
		if( GshockplusPrefs.isUpdateTimezoneDataEnabled( aContext ) ) {

			INSTANCE.run( (GshockplusApplicationBase)aContext.getApplicationContext(),
					aListener, new Handler() );
		} else {
			aListener.onFileUploaded( Result.FAILED );
		}
	}

	private void run( final GshockplusApplicationBase aApplication,
			final IOnFileUploadedListener aListener, final Handler aHandler ) {

		mExecutor.execute( new Runnable() {
			@Override
			public void run() {
				// FAILED is the default and the post sits in finally, so the listener gets a
				// result even when update throws.
				Result result = Result.FAILED;
				try {
					result = update( aApplication );
				} finally {
					final Result fResult = result;
					aHandler.post( new Runnable() {

						@Override
						public void run() {
							if( aListener!=null ) {
								aListener.onFileUploaded( fResult );
							}
						}
					} );
				}
			}
		} );
	}

	private Result update( GshockplusApplicationBase aApplication ) {
		long cloudDataTime = TimeCorrectInfo.getInstance().currentTimeMillis();
		Log.d( Tag.OTHER, "[ACCS] " + AzureConfig.toTimeString( cloudDataTime, AzureConfig.TIMEZONE_UTC ) );

		File outputDir = AzureConfig.getDstRuleDir( aApplication );
		File outputDirTmp = new File( outputDir, OUTPUT_TEMP_FOLDER_NAME );

		// 一時フォルダ
		deleteFile( outputDirTmp );
		outputDirTmp.mkdirs();

		DstVersion appVersion = aApplication.getDstVersion();

		// cloudアプリのバージョンチェック
		File verFile = new File( outputDirTmp, DstFile.VERSION.getFileName() );
		// The version file comes first because it decides whether the other files are needed at
		// all.
		if( !mDownloader.download( DstFile.VERSION.getAzureUrl(),
				verFile ) ) {

			return Result.FAILED;
		} else {
			int cloudAppVer = DstVersion.checkDstVersionFile( verFile );
			// A negative value from checkDstVersionFile marks a version file that failed its
			// check.
			if( cloudAppVer<0 ) {
				return Result.FAILED;
			}
			// アプリ内DstRuleバージョンと同じ → 何もしない
			if( cloudAppVer==appVersion.getAppVersion() ) {
				Log.d( Tag.OTHER,
						"[VALD] no update cloud-app ver=" + cloudAppVer );
				return Result.SUCCESS_NO_UPDATE;
			}
		}

		// The version file is removed here because the loop below downloads it again, last, by
		// priority.
		deleteFile( verFile );

		// ファイルのダウンロードと、内容チェック
		boolean selectFile = aApplication.getConfig().mDstSelectionFilePath!=null;
		for( DstFile file : DstFile.getSortFiles() ) {

			if( file==DstFile.SELECTION && !selectFile ) {
				continue;
			}
			File f = new File( outputDirTmp, file.getFileName() );
			if( !mDownloader.download( file.getAzureUrl(), f ) ) {
				return Result.FAILED;
			}

			// ファイルの内容とフォーマットチェック
			if( file==DstFile.CITY_HT ) {
				if( !CityInfo.Loader.checkCityHtFile( f ) ) {
					return Result.FAILED;
				}
			} else if( file==DstFile.CITY_HTADD ) {
				if( !CityInfo.Loader.checkCityHtAddFile( f ) ) {
					return Result.FAILED;
				}
			} else if( file==DstFile.CITY_WT ) {
				if( !CityInfo.Loader.checkCityWtFile( f ) ) {
					return Result.FAILED;
				}
			} else if( file==DstFile.RULE ) {
				if( !DstRules.checkDstRuleFile( f ) ) {
					return Result.FAILED;
				}
			} else if( file==DstFile.SELECTION ) {
				if( !DstSelections.checkDstSlectionFile( f ) ) {
					return Result.FAILED;
				}
			} else if( file==DstFile.RAMADAN ) {
				if( !DstRamadan.checkDstRamadanFile( f ) ) {
					return Result.FAILED;
				}
			} else if( file==DstFile.VERSION ) {
				if( DstVersion.checkDstVersionFile( f )<0 ) {
					return Result.FAILED;
				}
			} else {
				// Every DstFile constant needs a branch here; a new constant without one throws.
				throw new RuntimeException( "uncheck file. file=" + file );
			}
		}

		// rule, ramadanの期間チェック
		DstRules dstRules = DstRules.loadDstRulesFromFile( aApplication,
				new File( outputDirTmp, DstFile.RULE.getFileName() ) );
		DstRamadan ramadan = DstRamadan.loadDstRamadanFromFile( aApplication,
				new File( outputDirTmp, DstFile.RAMADAN.getFileName() ) );
		if( !ramadan.checkDstRamadanPeriod( dstRules ) ) {
			return Result.FAILED;
		}

		// タイムゾーンデータ差し替え（とアプリ内dstデータ再読込）

		synchronized( aApplication.getDstFileLockObject() ) {
			// 既存ファイル削除
			for( DstFile file : DstFile.getSortFiles() ) {
				// All installed files are deleted, including the selection file even when this run
				// did not download one.
				deleteFile( file.getFile( aApplication ) );
			}

			// 差し替え
			for( DstFile file : DstFile.getSortFiles() ) {
				if( file==DstFile.SELECTION && !selectFile ) {
					continue;
				}

				File srcFile = new File( outputDirTmp, file.getFileName() );
				// renameTo moves each checked temp file into the live folder, which contains the
				// temp folder.
				if( !srcFile.renameTo( file.getFile( aApplication ) ) ) {
					Log.w( Tag.FILE, "failed to rename " + file.getFileName() );
					return Result.FAILED;
				}
			}
		}

		// The reload happens after the lock is released and every file has been moved.
		aApplication.onReplaceDstFile();
		Log.d( Tag.OTHER, "[ADEF] new app-ver=" + aApplication.getDstVersion().getAppVersion() );

		return Result.SUCCESS_UPDATE;
	}

	/**
	 * ファイルを削除します。
	 * 
	 * @param aFile ファイルオブジェクト
	 */
	private void deleteFile( File aFile ) {
		// Recursive delete: a file is removed directly, a folder after its contents, and a missing
		// path is ignored.
		if( aFile.exists() ) {
			if( aFile.isFile() ) {
				aFile.delete();
			} else if( aFile.isDirectory() ) {
				for( File f : aFile.listFiles() ) {
					deleteFile( f );
				}
				aFile.delete();
			}
		}
	}

	/**
	 * Holds the streams of one download in fields. connect() sets them and close() clears them, so
	 * each download starts with none open.
	 */
	private static class Downloader {

		private static final int BUFFER_SIZE = 1024;

		// ネットワーク入出力
		private FileOutputStream mFileOutputStream = null;
		private BufferedInputStream mBufferedInputStream = null;

		// 入出力用バッファ
		private final byte[] mBuffer = new byte[ BUFFER_SIZE ];

		/** 接続タイムアウト */
		private static final int TIMEOUT_CONNECT = 30000;

		/** 読取タイムアウト */
		private static final int TIMEOUT_READ = 5000;

		/**
		 * ファイルをダウンロードします。
		 * 
		 * @param aUrl ダウンロードＵＲＬ
		 * @param aOutput 書き込むファイル
		 * @return 成功した場合はtrue,失敗時はfalse
		 */
		public boolean download( String aUrl, File aOutput ) {
			Log.d( Tag.FILE, "download() url   =" + aUrl );
			Log.d( Tag.FILE, "download() output=" + aOutput );
			try {
				connect( aUrl, aOutput );

				if( mBufferedInputStream!=null ) {
					while( true ) {
						// Copies in chunks of up to 1024 bytes until read returns -1 at end of
						// stream.
						final int bytesRead = mBufferedInputStream.read( mBuffer );
						if( bytesRead==-1 ) {
							break;
						}
						mFileOutputStream.write( mBuffer, 0, bytesRead );
					}
				} else {
					Log.d( Tag.FILE, "bufferedInputStream is null" );
				}
				
			} catch( IOException e ) {
				Log.w( Tag.FILE, "catch:" + e.toString(), e );
				Log.d( Tag.OTHER, "[DWLD] " + aOutput.getName() + ", Failed" );
				// Any IOException while connecting, reading or writing gives false; a partial file
				// stays in the temp folder until the next update clears it.
				return false;

			} finally {
				try {
					// close() runs on success and failure; an error while closing is only logged
					// and does not change the result.
					close();
				} catch( IOException e ) {
					Log.w( Tag.FILE, "catch:" + e.toString(), e );
				}
			}

			// With debug logging on, the downloaded file is also written to the log line by line.
			if( Log.isLoggable( android.util.Log.DEBUG ) ) {
				readFile( aOutput );
			}
			Log.d( Tag.OTHER, "[DWLD] " + aOutput.getName() + ", Success" );
			return true;
		}

		private void connect( String aUrl, File aOutput ) throws IOException {

			URL url = new URL( aUrl );

			URLConnection con = url.openConnection();
			// Timeouts are in milliseconds: 30 s to open the connection, 5 s for each wait for
			// data.
			con.setReadTimeout( TIMEOUT_READ );
			con.setConnectTimeout( TIMEOUT_CONNECT );

			InputStream is = con.getInputStream();
			mBufferedInputStream = new BufferedInputStream( is, BUFFER_SIZE );
			// The output file is opened only after the input stream is obtained, so a failed
			// connection creates no file.
			mFileOutputStream = new FileOutputStream( aOutput );

		}

		private void close() throws IOException {
			if( mFileOutputStream!=null ) {
				// Output is flushed and closed before input, and each field is reset to null for
				// the next call.
				mFileOutputStream.flush();
				mFileOutputStream.close();
				mFileOutputStream = null;
			}
			if( mBufferedInputStream!=null ) {
				mBufferedInputStream.close();
				mBufferedInputStream = null;
			}
		}

		private void readFile( File aFile ) {
			Log.d( Tag.FILE, "read file=" + aFile );

			FileReader reader = null;
			try {
				reader = FileReader.createFromFile( aFile );
				while( true ) {
					String line = reader.readLine();
					if( line!=null ) {
						Log.d( Tag.FILE, "  [" + line + "]" );
					} else {
						return;
					}
				}
			} catch( IOException e ) {
				Log.w( Tag.OTHER, "catch:" + e.toString(), e );
			} finally {
				if( reader!=null ) {
					reader.close();
				}
			}
		}

	}

}
