/*
 * Mutable holder for one mail account's settings: address, login name and password, description,
 * server host and port, SSL and IMAP flags, an enabled flag and a newest-data marker. Each field
 * has a plain getter and setter with no checks. The copy constructor yields an independent
 * instance with the same values.
 */
package com.dradania.gshockplus.application;

/**
 *	メールアカウントデータ
 */
public final class MailAccountInfo {
	private String mAddress = null;
	private String mAccountName = null;
	private String mAccountPassword = null;
	private String mDescription = null;
	private String mServerName = null;
	private boolean mUseSSL = false;
	/**
	 * Stays 0 until set; no port range is checked.
	 */
	private int mServerPort = 0;
	private boolean mIsImap = false;
	private boolean mIsEnabled = false;
	
	/**
	 * Sentinels for mNewestData: -1 is the starting value and marks that no update is recorded,
	 * while 0 marks no data; any other value is stored as given.
	 */
	public static final long NEWEST_DATA_NO_UPDATE = -1L;
	public static final long NEWEST_DATA_NO_DATA = 0L;
	private long mNewestData = NEWEST_DATA_NO_UPDATE;
	
	public MailAccountInfo() {
	}
	
	/**
	 * Copies every field one by one; the strings are immutable, so setter calls on either object
	 * never affect the other.
	 */
	public MailAccountInfo(final MailAccountInfo aInfo) {
		mAddress = aInfo.mAddress;
		mAccountName = aInfo.mAccountName;
		mAccountPassword = aInfo.mAccountPassword;
		mDescription = aInfo.mDescription;
		mServerName = aInfo.mServerName;
		mUseSSL = aInfo.mUseSSL;
		mServerPort = aInfo.mServerPort;
		mIsImap = aInfo.mIsImap;
		mIsEnabled = aInfo.mIsEnabled;
		mNewestData = aInfo.mNewestData;
	}
	
	public void setAddress(final String aAddress) {
		mAddress = aAddress;
	}
	
	public String getAddress() {
		return mAddress;
	}
	
	public void setAccountName(final String aAccountName) {
		mAccountName = aAccountName;
	}
	
	public String getAccountName() {
		return mAccountName;
	}
	
	public void setAccountPassword(final String aAccountPassword) {
		mAccountPassword = aAccountPassword;
	}
	
	public String getAccountPassword() {
		return mAccountPassword;
	}
	
	public void setDescription(final String aDescription) {
		mDescription = aDescription;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public void setServerName(final String aServerName) {
		mServerName = aServerName;
	}
	
	public String getServerName() {
		return mServerName;
	}
	
	public void setUseSSL(final boolean aUseSSL) {
		mUseSSL = aUseSSL;
	}
	
	public boolean getUseSSL() {
		return mUseSSL;
	}
	
	public void setServerPort(final int aServerPort) {
		mServerPort = aServerPort;
	}
	
	public int getServerPort() {
		return mServerPort;
	}
	
	public void setIsImap(final boolean aIsImap) {
		mIsImap = aIsImap;
	}
	
	public boolean isImap() {
		return mIsImap;
	}
	
	public void setIsEnabled(final boolean aIsEnabled) {
		mIsEnabled = aIsEnabled;
	}
	
	public boolean isEnabled() {
		return mIsEnabled;
	}
	
	public void setNewestData(final long aData) {
		mNewestData = aData;
	}
	
	public long getNewestData() {
		return mNewestData;
	}
}
