/*
 * Describes one entry in a sound list, with a title, a file name and a checked flag, and orders
 * entries so the default sound comes first.
 */
package com.dradania.gshockplus.application;

public final class SoundListInfo implements Comparable<SoundListInfo> {
	/** デフォルトサウンド再生位置 */
	public static final int DEFAULT_SOUND_POSITION = 0;
	
	private final String mTitle;
	private final String mFileName;
	private final String mDefaultSoundTitle;
	private boolean mChecked = false;
	
	public SoundListInfo(final String aTitle, final String aFileName, final String aDefaultSoundTitle) {
		mTitle = aTitle;
		mFileName = aFileName;
		mDefaultSoundTitle = aDefaultSoundTitle;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getFileName() {
		return mFileName;
	}
	
	public void setChecked(final boolean aCheck) {
		mChecked = aCheck;
	}
	
	public boolean isChecked() {
		return mChecked;
	}
	
	@Override
	public int compareTo(final SoundListInfo aAnother) {
		// Starting at -1 makes an entry with a null title, or whose title equals this entry's
		// default title, sort before the other; a null title on the other side sorts after it, and
		// other titles compare with case-sensitive String.compareTo. mChecked plays no part.
		int ret = -1;
		String title = getTitle();
		String anotherTitle = aAnother.getTitle();
		if (title != null) {
			if (anotherTitle == null) {
				ret = 1;
			} else {
				if (title.equals(mDefaultSoundTitle)) {
					// デフォルトサウンドは先頭に並べる
				} else if (anotherTitle.equals(mDefaultSoundTitle)) {
					ret = 1;
				} else {
					ret = title.compareTo(anotherTitle);
				}
			}
		}
		
		return ret;
	}
}
