package com.dradania.gshockplus.application;

/**
 * facebook アカウント情報.
 */
public final class FacebookAccountInfo extends SnsAccountInfoBase {

    /**
     * ユーザID.
     */
    private String mUserId = "0";

    /**
     * 有効期限.
     */
    private long mExpireTime = 0;

    /**
     * ユーザIDを設定する.
     *
     * @param aUserId the String
     */
    public void setUserId(final String aUserId) {
        mUserId = aUserId;
    }

    /**
     * ユーザIDを取得する.
     *
     * @return the String
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * 有効期間を設定する.
     * @param aTime time
     */
    public void setExpireTime(final long aTime) {
        mExpireTime = aTime;
    }

    /**
     * 有効期間を取得する.
     * @return time
     */
    public long getExpireTime() {
        return mExpireTime;
    }
}
