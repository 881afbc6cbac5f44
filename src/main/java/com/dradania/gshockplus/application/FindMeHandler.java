/*
 * Plays the phone-finder sound for 30 or 60 seconds and tells listeners when it starts and stops.
 * The what field of each Message is the play time in milliseconds, with 0 meaning stop: showFindMe
 * posts a start message plus a delayed stop after the same time, and hideFindMe cancels the
 * pending stop and posts an immediate one. handleMessage does the work, so sound and listener
 * calls run on the Looper of the thread that created this Handler.
 */
package com.dradania.gshockplus.application;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dradania.gshockplus.phonefinder.PhoneFinderSoundPlayer;
import com.dradania.gshockplus.util.GshockplusPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Find Me を管理する.
 */
public class FindMeHandler extends Handler {
    /** メッセージ. Hide Find Me */
    private static final int MSG_HIDE_FIND_ME = 0;
    /** メッセージ. Find Me 30sec */
    private static final int MSG_SHOW_FIND_ME_30SEC = 30000;
    /** メッセージ. Find Me 60sec */
    private static final int MSG_SHOW_FIND_ME_60SEC = 60000;

    private final Context mContext;
    private final String mDefaultSoundFileName;
    private final PhoneFinderSoundPlayer mSoundPlayer;
    private final List<IFindMeStateListener> mListeners;
    /**
     * Set only in handleMessage; showFindMe reads it to ignore calls while the sound is playing.
     */
    private boolean mFindMePlaying = false;

    /**
     * Constructor.
     * @param aContext context
     * @param aDefaultSoundFileName default sound filepath
     */
    public FindMeHandler(final Context aContext, final String aDefaultSoundFileName) {
        mContext = aContext;
        mDefaultSoundFileName = aDefaultSoundFileName;
        mListeners = new ArrayList<IFindMeStateListener>();
        mSoundPlayer = new PhoneFinderSoundPlayer(aContext, aContext.getAssets());
    }

    @Override
    public void handleMessage(final Message aMessage) {
        // Values above zero are play times, e.g. 30000 plays 30 seconds; 0 or less stops.
        int playTime = aMessage.what;
        if (playTime <= 0) {
            hideFindMeInternal();
        } else {
            showFindMeInternal(playTime);
        }
    }

    public void addListener(final IFindMeStateListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(final IFindMeStateListener aListener) {
        mListeners.remove(aListener);
    }

    private void notifyOnChangedFindMeState(final boolean aPlaying) {
        // Iterating a copy lets a listener add or remove listeners during the callback without a
        // ConcurrentModificationException.
        List<IFindMeStateListener> listeners = new ArrayList<IFindMeStateListener>(mListeners);
        for (IFindMeStateListener listener : listeners) {
            listener.onChangedFindMeState(aPlaying);
        }
    }

    /**
     * @return the PlaySound
     */
    public boolean isPlaysoud() {
        return mFindMePlaying;
    }

    /**
     * While playing, the call is ignored and the earlier auto-stop still applies; otherwise, for a
     * long time, 60000 starts the sound and a stop follows after 60000 ms.
     */
    void showFindMe(final boolean aLongPlayTime) {
        if (!isPlaysoud()) {
            int i = 0;
            if (aLongPlayTime) {
                i = MSG_SHOW_FIND_ME_60SEC;
            } else {
                i = MSG_SHOW_FIND_ME_30SEC;
            }
            // Find Me On
            sendEmptyMessage(i);
            sendEmptyMessageDelayed(MSG_HIDE_FIND_ME, i);
        }
    }


    /**
     * Find MeのOffを通知する.
     */
    void hideFindMe() {
        // 自動的に消すのをキャンセルする.
        removeMessages(MSG_HIDE_FIND_ME);
        // Removing first keeps the delayed stop from firing later and ending a sound started after
        // this call.
        sendEmptyMessage(MSG_HIDE_FIND_ME);
    }

    /**
     *  Find Me を表示する.
     */
    private void showFindMeInternal(final int aPlayTime) {
        playPhoneFinderSound(aPlayTime);
        mFindMePlaying = true;
        notifyOnChangedFindMeState(true);
    }

    /**
     * Find Me を非表示にする.
     */
    private void hideFindMeInternal() {
        stopPhoneFinderSound();
        mFindMePlaying = false;
        notifyOnChangedFindMeState(false);
    }

    /**
     * Find Me 音の再生.
     * @param aPlayTime 再生時間 (単位:msec)
     */
    private void playPhoneFinderSound(final int aPlayTime) {
        // Prefers the name saved in preferences, uses the default when none is saved, and retries
        // with the default when the chosen file fails to play.
        String fileName = GshockplusPrefs.getPhoneFinderSoundName(mContext);

        if (fileName == null) {
            fileName = mDefaultSoundFileName;
        }

        // 対象のサウンドファイルを再生.
        if (!mSoundPlayer.playSound(mContext, fileName, aPlayTime)) {
            // 再生処理に失敗した場合、デフォルトファイルの再生を試みる
            mSoundPlayer.playSound(mContext, mDefaultSoundFileName, aPlayTime);
        }
    }

    /**
     * Find Me 音の停止.
     *
     */
    private void stopPhoneFinderSound() {
        // Resetting the player is what stops playback.
        mSoundPlayer.reset(mContext);
    }

    /**
     * Find Me のOn/Offのイベントを通知するリスナー.
     */
    public interface IFindMeStateListener {
        /**
         * Find Me のOn/Offのイベントが行われた際に通知される.
         * @param aPlaying Find Meの状態
         */
        void onChangedFindMeState(boolean aPlaying);
    }
}
