/*
 * Static helpers for the mail clients: extracting the bare address from a From header line,
 * parsing integers and space-separated response words, and sorting int arrays in descending order.
 * Address extraction finds double-quoted spans with a regex and records them as Range pairs, and
 * findLocation skips separator characters inside those spans, so commas, angle brackets or spaces
 * inside a quoted display name are not taken as delimiters.
 */
package com.dradania.gshockplus.email;

import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * メールユーティリティ.
 */
public class MailUtils {

    /**
     * コンストラクタ.
     */
    private MailUtils() {
        // nop.
    }

    /**
     * From表記から、メールアドレスのみ取り出す.
     *
     * @param aFromLine FROMヘッダーの一行分のテキスト
     * @return      メールアドレス
     */
    public static String getAddressFromHeader(String aFromLine) {
        // Returns null only for null input; otherwise the result may be an empty string.
        String ret = null;

        if (aFromLine != null) {
            // 不要な空白などを除去する
            Log.d(Log.Tag.MAIL, "getAddressFromHeader() [in] line=" + aFromLine);
            String line = aFromLine;
            line = line.trim();

            // 「"～"」の範囲を抽出する(区切り文字の検索対象外とする)
            Pattern quotePtn = Pattern.compile("\".*?[^\\\\]\"");
            List<Range> ignoreRanges = getMatchingRanges(quotePtn.matcher(line));

            // 「,」以降を無視する
            int location = findLocation(line, ",", ignoreRanges);
            if (location >= 0) {
                line = line.substring(0, location);
            }

            // 「"～"[タブか空白][メール情報]」のパターンを無視する
            Pattern phrasePtn = Pattern.compile("\".*\"( |\t)");
            Matcher m = phrasePtn.matcher(line);
            if (m.find()) {
                line = m.replaceFirst("");
            }

            // 「<メールアドレス>」かチェックする
            ignoreRanges = getMatchingRanges(quotePtn.matcher(line));
            int startBracketLoc = findLocation(line, "<", ignoreRanges);
            int endBracketLoc = findLocation(line, ">", ignoreRanges);
            // With both brackets found in order, the result is the text between the first unquoted
            // opening bracket and the first unquoted closing bracket.
            if ((startBracketLoc >= 0)
                    && (endBracketLoc >= 0)
                    && (startBracketLoc < endBracketLoc)) {
                ret = line.substring(startBracketLoc + 1, endBracketLoc);
                Log.d(Log.Tag.MAIL, "getAddressFromHeader() [out] ret=" + ret);
            } else {
                // メールアドレス部以外を無視する
                // (無視する「"～"」は先頭のみに制限する)
                if ((ignoreRanges != null) && (ignoreRanges.size() > 1)) {
                    Range oldRange = ignoreRanges.get(0);
                    ignoreRanges.clear();
                    ignoreRanges.add(oldRange);
                }
                location = findLocation(line, " ", ignoreRanges);
                if (location >= 0) {
                    line = line.substring(0, location);
                }
                ret = line.trim();
                Log.d(Log.Tag.MAIL, "getAddressFromHeader() [out] ret=" + ret);
            }
        }

        return ret;
    }

    /**
     * マッチした位置情報を取得する.
     *
     * @param aMatcher Pattern Matcher
     * @return マッチした位置情報リスト
     */
    private static List<Range> getMatchingRanges(Matcher aMatcher) {
        List<Range> ret = new ArrayList<Range>();

        while (aMatcher.find()) {
            ret.add(new Range(aMatcher.start(), aMatcher.end()));
        }

        return ret;
    }

    /**
     * 特定の文字を検索する(除外位置設定有り).
     *
     * @param aStr          検索文字
     * @param aTarget       検索対象文字
     * @param aExceptRanges 除外位置(null: なし)
     * @return              位置(以外はマイナス値)
     */
    private static int findLocation(String aStr, String aTarget, List<Range> aExceptRanges) {
        int ret = -1;

        // Checks each occurrence in turn and restarts one character past any that falls inside an
        // excluded range; the first occurrence outside all ranges is returned, or -1 when there is
        // none.
        for (int startIndex = 0; ; ) {
            int location = aStr.indexOf(aTarget, startIndex);
            if (location < 0) {
                break;
            }

            boolean exclude = false;
            if (aExceptRanges != null) {
                for (Range range: aExceptRanges) {
                    // The start is inclusive and the end, one past the closing quote, exclusive.
                    if ((range.mStart <= location)
                            && (location < range.mEnd)) {
                        exclude = true;
                        break;
                    }
                }
            }

            if (exclude) {
                startIndex = location + 1;
            } else {
                ret = location;
                break;
            }
        }

        return ret;
    }

    /**
     * 定数クラス.
     */
    public static final class Const {

        // CRLF
        public static final String CRLF = "\r\n";

        // レスポンス情報取得時の区切り文字
        private static final String RESPONSE_SPLIT_STR = " ";

        // レスポンス待ちタイムアウト時間
        public static final int RESPONSE_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(20);

        /**
         * コンストラクタ.
         */
        private Const() {
            // nop.
        }
    }

    /**
     * 文字列から、整数値に変換する.
     *
     * @param aStr 文字列
     * @return     整数値(変換出来なかった場合は、-1)
     */
    public static int toInt(String aStr) {
        // Returns -1 for null, empty or non-numeric text, the same value that an input of -1
        // gives.
        int ret = -1;

        try {
            ret = Integer.parseInt(aStr);
        } catch (NumberFormatException e) {
            // nop.
        }

        return ret;
    }

    /**
     * 文字列を、単語単位に分割する.
     *
     * @param aStr 文字列
     * @return     分割した文字列
     */
    public static String[] split(String aStr) {
        // Splits on single spaces, so consecutive spaces yield empty strings, while String.split
        // drops trailing empty ones.
        return aStr.split(Const.RESPONSE_SPLIT_STR);
    }

    /**
     * 配列を降順ソートする.<br>
     * (sortして位置を逆転させている)
     *
     * @param aArray ソート配列(注意 本メソッド終了後、ソートされた結果が本配列に上書きされている)
     */
    public static void sortDescendingOrder(int[] aArray) {
        // Sorts a copy in ascending order and writes it back reversed; for example, 3, 1, 2
        // becomes 3, 2, 1.
        int[] ranges = Arrays.copyOf(aArray, aArray.length);
        Arrays.sort(ranges);

        for (int count = 0; count < ranges.length; ++count) {
            aArray[count] = ranges[(ranges.length - count) - 1];
        }
    }

    /**
     * 範囲クラス
     */
    private static class Range {

        public final int mStart;

        public final int mEnd;

        /**
         * コンストラクタ.
         *
         * @param aStart 開始位置
         * @param aEnd       終了位置
         */
        public Range(int aStart, int aEnd) {
            this.mStart = aStart;
            this.mEnd = aEnd;
        }
    }
}
