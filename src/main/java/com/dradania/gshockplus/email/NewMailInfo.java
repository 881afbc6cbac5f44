/*
 * Holds one new mail's sender address, its date in milliseconds and the text shown on the watch.
 * MailServer compares the dates to pick the newest mail across accounts and sends the display
 * string in the watch alert, while toString formats all three fields for logging.
 */
package com.dradania.gshockplus.email;

/**
 * 新着メール情報.
 */
public class NewMailInfo {

    // Address
    private String mAddress = null;

    // Date(ミリ秒)
    private long mDate = 0;

    // 表示文字列
    private String mDisplayString = null;

    /**
     * コンストラクタ.
     */
    public NewMailInfo() {
        // nop.
    }

    /**
     * Address セット.
     */
    public void setAddress(String aAddress) {
        mAddress = aAddress;
    }

    /**
     * Address 取得.
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * Date セット.
     */
    public void setDate(long aDate) {
        // Stays 0 until set; because the newest-mail comparison uses less-or-equal, a mail with
        // date 0 never displaces one with a later date.
        mDate = aDate;
    }

    /**
     * Date 取得.
     */
    public long getDate() {
        return mDate;
    }

    /**
     * 表示文字列 セット.
     */
    public void setDisplayString(String aStr) {
        mDisplayString = aStr;
    }

    /**
     * 表示文字列 取得.
     */
    public String getDisplayString() {
        return mDisplayString;
    }

    /**
     * メール情報を文字列として返却.
     *
     * @return メール情報(文字列)
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("[address=").append(mAddress);
        builder.append(", date=").append(mDate);
        builder.append(", display-str=").append(mDisplayString);
        builder.append("]");

        return builder.toString();
    }
}
