/*
 * Loads and validates a table of DST selection rows, each kept as four bytes: a number, a
 * time-zone offset and a DST difference in 15-minute steps, and a rule number. loadDstSelections
 * reads the downloaded file only when the current DstVersion says so, and falls back to the
 * bundled asset file whenever that gives no rows; both sources go through load, which skips the
 * first line and parses comma-separated rows. checkDstSlectionFile vets a downloaded file: its
 * first line holds the expected column sums, later rows are range-checked, and the sums must
 * match.
 */
package com.dradania.gshockplus.application;

import com.dradania.gshockplus.azure.AzureConfig;
import com.dradania.gshockplus.util.FileReader;
import com.dradania.gshockplus.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DST Selectionsを保持する.
 */
public final class DstSelections {
    /** DST Selection データ値の数. No/TimeZone/DstDiff/DstRuleの4つ  */
    private static final int DST_SELECTION_VALUE_LENGTH = 4;
    /** インデックス: No. */
    private static final int INDEX_NO = 0;
    /** インデックス: Time Zone. */
    private static final int INDEX_TIMEZONE = 1;
    /** インデックス: Dst Diff. */
    private static final int INDEX_DST_DIFF = 2;
    /** インデックス: Dst Rule. */
    private static final int INDEX_DST_RULE = 3;
    /** DST Selection のデータ */
    private final List<byte[]> mData;

    /**
     * Constructor.
     * @param aData データ
     */
    public DstSelections(final List<byte[]> aData) {
        // The list is stored as given, not copied, so later changes by the caller show through
        // getSize and getData.
        mData = aData;
    }

    /**
     * @return the Size
     */
    public int getSize() {
        return mData.size();
    }

    /**
     * @param aIndex data index
     * @return the Data
     */
    public byte[] getData(final int aIndex) {
        // Throws IndexOutOfBoundsException outside 0 to getSize()-1; the array returned is the
        // stored row itself, so writing into it changes this table.
        return mData.get(aIndex);
    }

    /**
     * Never returns null: read errors are only logged, so callers get an empty or partial table
     * instead of an exception.
     */
    public static DstSelections loadDstSelections(final GshockplusApplicationBase aApplication) {
        List<byte[]> data = new ArrayList<byte[]>();

        String filePath = aApplication.getConfig().mDstSelectionFilePath;
        // The path check comes first, so a missing asset path gives an empty table even when a
        // downloaded file exists.
        if (filePath == null) {
            return new DstSelections(data);
        }

        // GATEWAYのSelectionファイル
        if (aApplication.getDstVersion().isUseAzure()) {
            // The flag is true only for a DstVersion built from the downloaded version file,
            // because DstVersion's private constructor is reached only through its load.
            File azureSelection = AzureConfig.DstFile.SELECTION.getFile(aApplication);
            if (azureSelection.exists()) {
                // ファイルからロード
                FileReader reader = null;
                try {
                    reader = FileReader.createFromFile(azureSelection);
                    load(reader, data);

                } catch (IOException e) {
                    Log.w(Log.Tag.OTHER, "catch:", e);

                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
        }

        // Reached when the downloaded file is not used, absent or unreadable, or gave no valid
        // rows; rows read before an IOException are kept and count as non-empty, so they stop this
        // fallback.
        if (data.isEmpty()) {
            // Assetからロード
            FileReader reader = null;
            try {
                reader = FileReader.createFromAssets(aApplication, filePath);
                load(reader, data);

            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);

            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        return new DstSelections(data);
    }

    /**
     * Rows with fewer than four fields or an unparsable value are logged and skipped, so the table
     * can be shorter than the file; the first line is skipped because checkDstSlectionFile treats
     * it as the column sums, not as data.
     */
    private static void load(final FileReader aReader, final List<byte[]> aData) throws IOException {
        String line;
        boolean isFirst = true;
        while ((line = aReader.readLine()) != null) {
            // 1行読み飛ばす
            if (isFirst) {
                isFirst = false;
                continue;
            }

            // String.split drops trailing empty fields, so "1,9,," gives two fields and is
            // skipped; fields past the fourth are ignored.
            String[] value = line.split(",");
            if (value.length < DST_SELECTION_VALUE_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown DST Selection data:" + line);
                continue;
            }

            try {
                byte[] rowData = new byte[DST_SELECTION_VALUE_LENGTH];
                String no = value[INDEX_NO];
                String timeZone = value[INDEX_TIMEZONE];
                String dstDiff = value[INDEX_DST_DIFF];
                String dstRule = value[INDEX_DST_RULE];

                rowData[INDEX_NO] = (byte) Integer.parseInt(no);
                // Hours become 15-minute steps: "9" gives 540 minutes and 36, "5.5" gives 330 and
                // 22, "-3.5" gives -210 and -14; the checked range of ±14 hours fits in a byte as
                // ±56.
                rowData[INDEX_TIMEZONE] = (byte) (parseHourToMinite(timeZone) / 15);
                // A DST difference of "1" gives 60 minutes and 4, "0.5" gives 30 and 2.
                rowData[INDEX_DST_DIFF] = (byte) (parseHourToMinite(dstDiff) / 15);
                rowData[INDEX_DST_RULE] = (byte) Integer.parseInt(dstRule);
                aData.add(rowData);

            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            }
        }
    }

    private static int parseHourToMinite(final String aValue) throws NumberFormatException {
        // Rounds hours times 60 to the nearest minute, e.g. "5.5" gives 330; text that
        // Float.parseFloat rejects throws NumberFormatException, which both callers catch.
        return Math.round(Float.parseFloat(aValue) * 60);
    }


    /**
     * DST Selection ファイルチェック.
     */
    public static boolean checkDstSlectionFile(final File aFile) {
        // Returns true only for SUCCESS, which needs a first line, every later row passing the
        // checks, and every column sum matching; a missing or empty file gives false.
        boolean ret = false;
        if (!aFile.exists()) {
            Log.w(Log.Tag.OTHER, "checkDstSlectionFile() file is not found.");
            return false;
        }

        // Stays NO_DATA when the file has no lines or reading fails, since it is set only just
        // before a break or after the loop.
        AzureConfig.CheckFileResult result = AzureConfig.CheckFileResult.NO_DATA;
        int[] checkSize = new int[DST_SELECTION_VALUE_LENGTH];
        int[] checkCount = new int[DST_SELECTION_VALUE_LENGTH];
        String line = null;
        FileReader reader = null;
        try {
            reader = FileReader.createFromFile(aFile);
            boolean isFirst = true;
            // A first-column value of -1 marks that no first line was read, so a first line whose
            // first field is -1 is handled the same as an empty file.
            Arrays.fill(checkSize, -1);
            Arrays.fill(checkCount, 0);
            // Starting at -1 forces the first data row to be numbered 0 and each later row to be
            // one higher.
            int beforeNo = -1;
            while ((line = reader.readLine()) != null) {
                // ファイルフォーマットチェック
                String[] value = line.split(",");
                if (value.length < DST_SELECTION_VALUE_LENGTH) {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                    result = AzureConfig.CheckFileResult.FORMAT_ERR;
                    break;

                } else if (isFirst) {
                    // はじめの1行はサイズチェック
                    isFirst = false;
                    // First-line fields go through the same conversions as data rows, so its
                    // time-zone and DST sums in hours are compared as minutes.
                    checkSize[INDEX_NO] = Integer.parseInt(value[INDEX_NO]);
                    checkSize[INDEX_TIMEZONE] = parseHourToMinite(value[INDEX_TIMEZONE]);
                    checkSize[INDEX_DST_DIFF] = parseHourToMinite(value[INDEX_DST_DIFF]);
                    checkSize[INDEX_DST_RULE] = Integer.parseInt(value[INDEX_DST_RULE]);

                } else {
                    // データチェック
                    int no = Integer.parseInt(value[INDEX_NO]);
                    int timezone = parseHourToMinite(value[INDEX_TIMEZONE]);
                    int dstDiff = parseHourToMinite(value[INDEX_DST_DIFF]);
                    int dstRule = Integer.parseInt(value[INDEX_DST_RULE]);
                    // Sums are added before the range checks, but any failing row breaks out with
                    // FORMAT_ERR, so the sums count only when all rows passed.
                    checkCount[INDEX_NO] += no;
                    checkCount[INDEX_TIMEZONE] += timezone;
                    checkCount[INDEX_DST_DIFF] += dstDiff;
                    checkCount[INDEX_DST_RULE] += dstRule;

                    // No
                    if ((beforeNo + 1 != no) || !((0 <= no) && (no <= 40))) {
                        // Hit when a number is out of sequence or outside 0 to 40, e.g. 0, 1, 3
                        // fails at 3; since numbering starts at 0, at most 41 rows can pass.
                        Log.w(Log.Tag.OTHER, "invalid no:" + line);
                        result = AzureConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    } else {
                        beforeNo = no;
                    }
                    // Timezone
                    if ((-840 <= timezone) && (840 >= timezone)) {
                        // OK
                    } else {
                        // The offset must lie within ±840 minutes, i.e. ±14 hours; "-12" gives
                        // -720 and passes.
                        Log.w(Log.Tag.OTHER, "invalid timezone:" + line);
                        result = AzureConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    // DstDiff
                    if ((dstDiff == 0) || (dstDiff == 30) || (dstDiff == 60) || (dstDiff == 120)) {
                        // OK
                    } else {
                        // Only 0, 30, 60 or 120 minutes pass, i.e. 0, 0.5, 1 or 2 hours; "1.5"
                        // gives 90 and fails.
                        Log.w(Log.Tag.OTHER, "invalid dst-diff:" + line);
                        result = AzureConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    // DstRule
                    if ((0 <= dstRule) && (dstRule <= 45)) {
                        // OK
                    } else {
                        // Rule numbers must lie in 0 to 45.
                        Log.w(Log.Tag.OTHER, "invalid dst-rule:" + line);
                        result = AzureConfig.CheckFileResult.FORMAT_ERR;
                        break;
                    }
                }
            }

            // サイズチェック
            if ((checkSize[INDEX_NO] != -1) && (result != AzureConfig.CheckFileResult.FORMAT_ERR)) {
                // サイズ取得後
                boolean check = true;
                // Each column must match exactly: three rows numbered 0, 1, 2 with rules 1, 1, 2
                // need a first line with 3 and 4 in those columns.
                for (int i = 0; i < checkSize.length; i++) {
                    check &= (checkSize[i] == checkCount[i]);
                }
                if (check) {
                    result = AzureConfig.CheckFileResult.SUCCESS;
                } else {
                    result = AzureConfig.CheckFileResult.SIZE_CHECK_ERR; // 完了後にエラーとする
                }
                if (!check) {
                    Log.w(Log.Tag.OTHER, "checkDstSlectionFile size=" + Arrays.toString(checkSize) + ", count=" + Arrays.toString(checkCount));
                }
            }

        } catch (NumberFormatException e) {
            // A bad number in the first line or any row gives FORMAT_ERR and false.
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            result = AzureConfig.CheckFileResult.FORMAT_ERR;

        } catch (IOException e) {
            // An IOException can only come from opening or reading, before any result is set, so
            // the result stays NO_DATA and false is returned.
            Log.w(Log.Tag.OTHER, "catch:", e);

        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        if (result == AzureConfig.CheckFileResult.SUCCESS) {
            ret = true;
        } else {
            ret = false;
        }

        Log.d(Log.Tag.OTHER, "checkDstSlectionFile() ret=" + ret);
        Log.d(Log.Tag.OTHER, "[VALD] " + aFile.getName() + ", result=" + result);
        return ret;
    }
}
