/*
 * Holds the name of the table that stores SNS account data, and offers onAccountChanged as a
 * callback whose body here does nothing.
 */
package com.dradania.gshockplus.util;

public class SnsAccountObserver {

    private final String mTableName;

    public SnsAccountObserver(String aTableName) {
        mTableName = aTableName;
    }

    /**
     * SNSアカウント情報が更新されたときにコールされる。
     *
     * <pre>
     * 高負荷な処理を行うときはこのコールバックから新たにスレッドを動作させて行う。
     * このオブジェクトが他スレッドから操作されないよう排他制御を行う。
     * </pre>
     */
    public void onAccountChanged() {

    }

    /**
     * SNSアカウント情報を保持するテーブルの名前を取得する。
     */
    public String getTableName() {
        return mTableName;
    }
}
