/*
 * Reads the DST data version, an app version, a watch version and a display string, from the first
 * parseable line after a header line. loadDstVersion requires the bundled asset file to give a
 * version, then replaces it with the downloaded file's version when that file exists and parses,
 * marking it through isUseAzure; DstSelections uses that flag to pick its data source.
 * checkDstVersionFile vets a downloaded version file by comparing its first data line with its
 * first line.
 */
package com.dradania.gshockplus.application;

import com.dradania.gshockplus.azure.AzureConfig;
import com.dradania.gshockplus.util.FileReader;
import com.dradania.gshockplus.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * DST Versionを保持する.
 */
public final class DstVersion {
    /** データ部分のminimum長さ. */
    private static final int MIN_LENGTH = 3;

    /** インデックス. App Version */
    private static final int INDEX_APP_VERSION = 0;
    /** インデックス. Watch Version */
    private static final int INDEX_WATCH_VERSION = 1;
    /** インデックス. Display Version */
    private static final int INDEX_DISP_VERSION = 2;

    /** GATEWAYデータを使用するか */
    private final boolean mUseAzure;
    /** アプリバージョン */
    private final int mAppVersion;
    /** 時計上のバージョン */
    private final int mWatchVersion;
    /** 表示用バージョン */
    private final String mDispVersion;

    /**
     * Constructor.
     * @param aUseAzure GATEWAYデータを使用するか
     * @param aAppVersion アプリバージョン
     * @param aWatchVersion 時計上のバージョン
     * @param aDispVersion 表示用バージョン
     */
    private DstVersion(final boolean aUseAzure, final int aAppVersion, final int aWatchVersion, final String aDispVersion) {
        // Instances cannot change after construction, and only load creates them.
        mUseAzure = aUseAzure;
        mAppVersion = aAppVersion;
        mWatchVersion = aWatchVersion;
        mDispVersion = aDispVersion;
    }

    /**
     * @return GATEWAY版か
     */
    public boolean isUseAzure() {
        return mUseAzure;
    }

    /**
     * @return アプリバージョン
     */
    public int getAppVersion() {
        return mAppVersion;
    }

    /**
     * @return 時計上のバージョン
     */
    public int getWatchVersion() {
        return mWatchVersion;
    }

    /**
     * @return 表示用バージョン
     */
    public String getDisplayVersion() {
        return mDispVersion;
    }

    /**
     * 各種DSTファイルから、DST Versionを読み出す.
     * @param aApplication アプリケーション
     * @return DstVersion
     */
    public static DstVersion loadDstVersion(final GshockplusApplicationBase aApplication) {
        DstVersion ret = null;
        // Throws RuntimeException when no asset path is configured or the asset gives no valid
        // line; problems with the downloaded file are only logged and leave the bundled version in
        // place.
        String filePath = aApplication.getConfig().mDstVersionFilePath;

        if (filePath == null) {
            throw new RuntimeException("not found Dst Version file.");
        }

        // local version (assets) から読み出し.
        FileReader reader = null;
        try {
            reader = FileReader.createFromAssets(aApplication, filePath);
            DstVersion pre = load(reader, false);
            if (pre != null) {
                ret = pre;
            }

        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);

        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        // Also reached when the asset could not be opened, since that IOException is only logged.
        if (ret == null) {
            throw new RuntimeException("Dst Version file is broken.");
        }

        // Azure version (internal storage) があればそちらを使う
        File azureVersion = AzureConfig.DstFile.VERSION.getFile(aApplication);
        // The downloaded version replaces the bundled one whenever it parses; the two version
        // numbers are not compared.
        if (azureVersion.exists()) {
            reader = null;
            try {
                reader = FileReader.createFromFile(azureVersion);
                DstVersion azure = load(reader, true);
                if (azure != null) {
                    ret = azure;
                }

            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);

            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        return ret;
    }

    /**
     * Returns the first line after the header with at least three fields whose first two parse as
     * integers, e.g. "12,3,2.1" gives app 12, watch 3 and display "2.1"; later lines are not read,
     * and null means no line qualified.
     */
    private static DstVersion load(final FileReader aReader, final boolean aUseAzure) throws IOException {
        DstVersion ret = null;
        String line;
        boolean isFirst = true;
        while ((line = aReader.readLine()) != null) {
            // 1行読み飛ばす
            if (isFirst) {
                isFirst = false;
                continue;
            }

            String[] value = line.split(",");

            // Short lines are skipped and reading goes on, unlike checkDstVersionFile, which stops
            // at the first short line.
            if (value.length < MIN_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                continue;
            }
            String appVersion = value[INDEX_APP_VERSION];
            String watchVersion = value[INDEX_WATCH_VERSION];
            String dispVersion = value[INDEX_DISP_VERSION];

            try {
                int appVersionInt = Integer.parseInt(appVersion);
                int watchVersionInt = Integer.parseInt(watchVersion);

                // 最初に読めた行を使用する
                ret = new DstVersion(aUseAzure, appVersionInt, watchVersionInt, dispVersion);
                break;

            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }

        return ret;
    }

    /**
     * DST Version ファイルチェック.
     * @param aFile チェックするファイル
     * @return 正常時はAppVersion, 異常時は-1
     */
    public static int checkDstVersionFile(final File aFile) {
        // Returns -1 for a missing file, unreadable or malformed content, a mismatch, or a file
        // with only one line; otherwise the first data row's app version.
        int ret = -1;
        if (!aFile.exists()) {
            Log.w(Log.Tag.OTHER, "checkDstVersionFile() file is not found.");
            return ret;
        }

        AzureConfig.CheckFileResult result = AzureConfig.CheckFileResult.NO_DATA;
        int[] checkSize = new int[MIN_LENGTH];
        String line = null;
        FileReader reader = null;
        try {
            reader = FileReader.createFromFile(aFile);
            boolean isFirst = true;
            while ((line = reader.readLine()) != null) {
                // ファイルフォーマットチェック
                String[] value = line.split(",");
                if (value.length < MIN_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = AzureConfig.CheckFileResult.FORMAT_ERR;
                    break;

                } else if (isFirst) {
                    // はじめの1行はサイズチェック
                    isFirst = false;
                    // Every first-line field is parsed as an integer; the third is the expected
                    // length of the display string, e.g. "12,3,3" matches the data row "12,3,2.1"
                    // because "2.1" has three characters.
                    checkSize[INDEX_APP_VERSION] = Integer.parseInt(value[INDEX_APP_VERSION]);
                    checkSize[INDEX_WATCH_VERSION] = Integer.parseInt(value[INDEX_WATCH_VERSION]);
                    checkSize[INDEX_DISP_VERSION] = Integer.parseInt(value[INDEX_DISP_VERSION]);

                } else {
                    // データチェック
                    int appVersion = Integer.parseInt(value[INDEX_APP_VERSION]);
                    int watchVersion = Integer.parseInt(value[INDEX_WATCH_VERSION]);
                    String disp = value[INDEX_DISP_VERSION];

                    boolean check;
                    // はじめの1行と一致
                    check = (checkSize[INDEX_APP_VERSION] == appVersion) ? true : false;
                    check &= (checkSize[INDEX_WATCH_VERSION] == watchVersion) ? true : false;
                    // Length alone is compared, so any three-character display string passes
                    // against 3.
                    check &= checkSize[INDEX_DISP_VERSION] == disp.length();

                    if (check) {
                        result = AzureConfig.CheckFileResult.SUCCESS;
                    } else {
                        result = AzureConfig.CheckFileResult.SIZE_CHECK_ERR;
                    }

                    // 正常時のみAppVersionを返す
                    if (check) {
                        ret = appVersion;
                    }
                    // Only the first data line is checked; any lines after it are never read.
                    break;
                }
            }

        } catch (NumberFormatException e) {
            // For example, a non-integer third field in the first line lands here, giving
            // FORMAT_ERR and -1.
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            result = AzureConfig.CheckFileResult.FORMAT_ERR;

        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);

        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        Log.d(Log.Tag.OTHER, "checkDstVersionFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + aFile.getName() + ", result=" + result);
        return ret;
    }

}
