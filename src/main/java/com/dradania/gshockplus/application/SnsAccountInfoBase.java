/*
 * Base holder for a social-network account: a user name and an access token, plus string keys for
 * request parameters. The token starts as ZERO_STRING ("0") rather than null, while the user name
 * starts as null.
 */
package com.dradania.gshockplus.application;

/**
 * SNSAccount情報クラス
 */
public class SnsAccountInfoBase {
	/**
	 * ID
	 */
	public static final String PARAM_UID = "uid";
	/**
	 * 最新のID
	 */
	public static final String PARAM_SINCE_ID = "since_id";
	/**
	 * 件数
	 */
	public static final String PARAM_COUNT = "count";
	/**
	 * 送信元
	 */
	public static final String PARAM_SOURCE = "source";
	/**
	 * ゼロ文字列
	 */
	public static final String ZERO_STRING = "0";
	
	private String mUserName = null;
	private String mOathAccessToken = ZERO_STRING;
	
	public void setUserName(final String aUserName) {
		mUserName = aUserName;
	}
	
	public String getUserName() {
		return mUserName;
	}
	
	public void setAccessToken(final String aAccessToken) {
		mOathAccessToken = aAccessToken;
	}
	
	public String getAccessToken() {
		return mOathAccessToken;
	}
}
