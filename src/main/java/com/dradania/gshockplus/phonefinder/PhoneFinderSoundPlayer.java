/*
 * Plays the phone-finder alert sound for a limited time at a raised music-stream volume, then
 * restores the user's volume. playSound cancels any pending stop, resets the player and saves the
 * current STREAM_MUSIC volume. It then sets a scaled volume, plays a looping sound from a content
 * URI or from the Sounds asset folder, and schedules a delayed stop message. reset stops playback
 * and restores the saved volume. release frees the MediaPlayer and must come last, since
 * playSound, reset and isPlaying all use it.
 */
package com.dradania.gshockplus.phonefinder;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.io.IOException;

/**
 * 携帯電話探しアプリで、アラート音を鳴らすプレイヤー。
 */
public final class PhoneFinderSoundPlayer {

    /** アラート音を格納しているフォルダ名 */
    private static final String SOUND_FOLDER_NAME = "Sounds";
    /** 音量の最大値 */
    public static final int VOLUME_TOTAL_COUNT = 1000;
    /** アラート音停止メッセージ */
    private static final int MSG_STOPSOUND = 2;

    private MediaPlayer mMediaPlayer = null;
    private AssetManager mAssetManager = null;
    /**
     * -1 means no volume is saved; reset restores only a value of zero or more and then sets it
     * back to -1, so repeated resets do not reapply an old volume.
     */
    private int mSystemVolume = -1;
    private final Handler mHandler;

    public PhoneFinderSoundPlayer(final Context aContext, AssetManager aAssetManager) {
        mMediaPlayer = new MediaPlayer();
        mAssetManager = aAssetManager;
        // A Handler built without a Looper binds to the constructing thread's Looper, so the
        // constructor must run on a thread that has one.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message aMsg) {
                switch (aMsg.what) {
                    case MSG_STOPSOUND:
                        // After release the player is null, so a late stop message does nothing.
                        if (mMediaPlayer != null) {
                            reset(aContext);
                        }
                        break;
                }
            }
        };
    }

    /**
     * 携帯電話探しの音を鳴らす。
     * 
     * @param aContext コンテキスト
     * @param aFileName ファイル名または URI を文字列化したもの
     * @param aPlayTimeMillis 再生時間（ミリ秒）
     * @return 再生成功なら true、失敗なら false。
     */
    public boolean playSound(final Context aContext, String aFileName, final long aPlayTimeMillis) {
        boolean ret = true;
        AudioManager am = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);

        // アラート音停止メッセージをキューしている場合はそれを削除
        mHandler.removeMessages(MSG_STOPSOUND);

        // 音関連の状態をリセット
        reset(aContext);

        // アラート音の再生を開始
        mMediaPlayer.setVolume(1.0f, 1.0f);
        // Looping keeps the sound going until the delayed stop message calls reset.
        mMediaPlayer.setLooping(true);
        // The volume is saved before it is changed, so reset can restore it.
        mSystemVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The preference is clamped to the range 0..1000 before scaling.
        int volume = Math.min(Math.max(GshockplusPrefs.getPhoneFinderVolume(aContext), 0), VOLUME_TOTAL_COUNT);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int min = (GshockplusUtil.isLargePhoneFinderVolume()) ? (max * 2 / 3) : (max / 2);
        // Maps 0..1000 onto min..max. Example: max 15, not large, so min is 7; a preference of 500
        // gives 8*500/1000+7 = 11, 0 gives 7 and 1000 gives 15.
        volume = ((max - min) * volume / VOLUME_TOTAL_COUNT) + min;
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        try {
            // URI strings go to the content resolver, and anything else is treated as an asset
            // name.
            if (GshockplusUtil.isUri(aFileName)) {
                mMediaPlayer.setDataSource(aContext, Uri.parse(aFileName));
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } else {
                AssetFileDescriptor afd = null;
                try {
                    // Asset names are relative to the Sounds folder, for example "bell.mp3"
                    // becomes "Sounds/bell.mp3".
                    aFileName = SOUND_FOLDER_NAME + "/" + aFileName;
                    afd = mAssetManager.openFd(aFileName);
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                } finally {
                    // The descriptor is closed whether or not setup succeeded; a close failure is
                    // only logged.
                    if (afd != null) {
                        try {
                            afd.close();
                        } catch (IOException e) {
                            Log.e(Log.Tag.OTHER, "catch exception.", e);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(Log.Tag.OTHER, "catch exception.", e);
            // On failure no stop message is queued and false is returned.
            ret = false;
        }

        // アラート音停止用メッセージを遅延でキューへ追加
        if (ret) {
            // Stops playback after aPlayTimeMillis via the MSG_STOPSOUND handling in the
            // constructor's Handler.
            mHandler.sendEmptyMessageDelayed(MSG_STOPSOUND, aPlayTimeMillis);
        }

        return ret;
    }

    /**
     * 保持しているアラート音ファイルの一覧を返す
     * @return アラート音ファイル名の配列
     */
    public String[] getSoundList() {
        return getSoundList(mAssetManager);
    }

    /**
     * 与えられたアセットマネージャの保持している中で、アラート音ファイルの一覧を返す。
     * @param aAssetManager アセットマネージャ
     * @return アラート音ファイル名の配列
     */
    private static String[] getSoundList(AssetManager aAssetManager) {
        // On an IOException the empty array is returned instead of failing.
        String[] soundList = new String[] {};
        try {
            soundList = aAssetManager.list(SOUND_FOLDER_NAME);
        } catch (IOException e) {
            Log.e(Log.Tag.OTHER, "catch exception.", e);
        }
        return soundList;
    }

    /**
     * ファイル名または URI からサウンドの名前を取得する。
     * @param aContext コンテキスト
     * @param aFileName ファイル名または URI を文字列化したもの
     * @param aCheckExist ファイルの存在確認をするか否か
     * @return ファイル名または URI ではアラートの名前、空文字列ではファイルが存在しないか取得に失敗。
     */
    public static String getSoundName(Context aContext, String aFileName, boolean aCheckExist) {
        String soundName = "";

        if (GshockplusUtil.isUri(aFileName)) {
            // URI
            String[] projection = {
                MediaStore.Audio.Media.TITLE
            };
            Cursor cursor = null;
            try {
                Uri uri = Uri.parse(aFileName);
                cursor = aContext.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    String fileName = cursor.getString(columnIndex);
                    soundName = removeFileExtension(fileName);
                }
            } catch (Exception e) {
                Log.e(Log.Tag.OTHER, "catch exception.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            // With the check on, the name must exactly equal an entry in Sounds, otherwise the
            // result stays empty.
            if (aCheckExist) {
                // ファイル名
                String[] soundList = getSoundList(aContext.getAssets());
                for (String s : soundList) {
                    if (s.equals(aFileName)) {
                        soundName = removeFileExtension(aFileName);
                        break;
                    }
                }
            } else {
                soundName = removeFileExtension(aFileName);
            }
        }

        return soundName;
    }

    /**
     * 音関連の状態をリセットする。
     * @param aContext コンテキスト
     */
    public void reset(final Context aContext) {
        AudioManager am = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);

        // 音を停止
        mMediaPlayer.reset();

        // 音量を元に戻す
        if (0 <= mSystemVolume) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVolume, 0);
            mSystemVolume = -1;
        }
    }

    /**
     * 再生中か否かを取得する。
     * @return 再生中の場合は true。
     */
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    /**
     * プレーヤーを完全に開放する。
     */
    public void release() {
        mMediaPlayer.release();
        // Nulling the field is what the stop-message handler checks, so a queued stop after
        // release is skipped.
        mMediaPlayer = null;
    }

    /**
     * ファイル名から拡張子を除去してファイル名のみを取り出す（拡張子が無ければ変更なし）
     * @param aFilename ファイル名
     * @return 拡張子を除去したファイルの名前
     */
    private static String removeFileExtension(String aFilename) {
        String filename;

        // 最後のドットまでを取得する（先頭のドットは無視する）
        int pos = aFilename.lastIndexOf('.');
        // Example: "alarm.mp3" gives "alarm" and "a.b.c" gives "a.b"; ".hidden" has its dot at 0
        // and stays unchanged.
        if (0 < pos) {
            filename = aFilename.substring(0, pos);
        } else {
            filename = aFilename;
        }

        return filename;
    }
}
