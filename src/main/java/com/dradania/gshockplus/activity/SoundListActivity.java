/*
 * Shows a single-choice list of alarm sounds. The list has two groups: sounds bundled with the
 * player, and audio URIs the user picked from the media store and that are kept in the database.
 * The adapter flattens both groups under header rows, and the second header appears only when
 * picked entries exist. A tap selects an entry and previews it, and after each tap or deletion the
 * selected file name is written to preferences by saveCheckedItem. On each start the picked list
 * is reloaded, entries that no longer resolve are dropped, and the selection is restored from
 * preferences. The player is reset whenever the screen leaves the foreground and is released on
 * destroy.
 */
package com.dradania.gshockplus.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.SoundListInfo;
import com.dradania.gshockplus.phonefinder.PhoneFinderSoundPlayer;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 着信音一覧画面
 *
 */
public final class SoundListActivity extends GshockplusActivityBase {

    // 試聴再生時間 (ミリ秒)
    private static final int SOUND_PLAYTIME = 15 * 1000;

    // MIME TYPE
    private static final String MUSIC_MIME_TYPE = "audio/*";

    // コンテキストメニュー ID
    private static final int MENU_DELETE = Menu.FIRST + 0;

    // アクティビティ呼び出し時の引数
    // 着メロ用
    private static final int REQUEST_PICK_CONTACT_AUDIO = 1;

    // 音声プレイヤー
    private PhoneFinderSoundPlayer mSoundPlayer = null;

    /**
     * Maps list positions onto the two lists; its position helpers are also used by the context
     * menu and long-click handlers.
     */
    private SoundListAdapter mSoundListAdapter = null;

    /**
     * Bundled sounds, built once in onCreate. Index 0 is the fallback selection, so several
     * methods need this list to hold at least one entry.
     */
    private List<SoundListInfo> mSoundList = null;

    /**
     * Picked audio entries whose file names are URI strings. The list is cleared and refilled from
     * the database in every onStart.
     */
    private List<SoundListInfo> mMusicList = null;

    /**
     * コンストラクタ
     */
    public SoundListActivity() {
        // Passes this screen's type to the shared base activity.
        super(ScreenType.SOUND_LIST);
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        // Tapping this action bar icon reaches onClickedActionBarMenuIcon, which opens the media
        // picker.
        this.setActonBarMenuIcon(R.drawable.btn_music, R.string.music_category);

        this.setContentView(R.layout.activity_sound_list);

        // The player has to exist before createSoundList runs, because the bundled names come from
        // its getSoundList.
        this.mSoundPlayer = new PhoneFinderSoundPlayer(this.getApplicationContext(), this.getAssets());
        this.createSoundList();
        // Created empty here because the adapter's getCount reads both lists as soon as it is
        // attached. It is filled later, in onStart.
        this.mMusicList = new ArrayList<SoundListInfo>();

        this.mSoundListAdapter = new SoundListAdapter();

        ListView listView = (ListView) this.findViewById(R.id.list_sound);
        listView.setAdapter(this.mSoundListAdapter);
        listView.setOnItemClickListener(this.mOnItemClickListener);
        listView.setOnItemLongClickListener(this.mOnItemLongClickListener);
        // The check marks drawn in getView come from SoundListInfo.isChecked, not from the
        // ListView's own checked position.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Long presses on picked entries open the context menu built in onCreateContextMenu.
        this.registerForContextMenu(listView);
    }

    @Override
    protected void onClickedActionBarMenuIcon() {
        this.startMediaPicker();
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The list is reloaded before the selection is restored, because the saved name may be a
        // picked URI.
        this.loadMusicList();

        String fileName = GshockplusPrefs.getPhoneFinderSoundName(this.getApplicationContext());
        // This is the fallback when no name is saved or the saved name matches no entry.
        SoundListInfo target = this.mSoundList.get(0);
        if (fileName != null) {
            List<SoundListInfo> list;
            // A URI name is only searched for among picked entries, and a plain name only among
            // bundled ones.
            if (GshockplusUtil.isUri(fileName)) {
                list = this.mMusicList;
            } else {
                list = this.mSoundList;
            }

            for (SoundListInfo i : list) {
                if (fileName.equals(i.getFileName())) {
                    target = i;
                    break;
                }
            }
        }

        target.setChecked(true);
        // Writing the choice back replaces a stale or missing saved name with the file name of the
        // entry actually checked.
        this.saveCheckedItem();
        this.mSoundListAdapter.notifyDataSetChanged();
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Stops any running preview when the screen loses focus.
        this.mSoundPlayer.reset(this.getApplicationContext());
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();

        this.mSoundPlayer.reset(this.getApplicationContext());
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.mSoundPlayer.reset(this.getApplicationContext());
        // Release comes after the final reset; the player is not used after onDestroy.
        this.mSoundPlayer.release();
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        // Only a successful result from the picker started in startMediaPicker is handled.
        if (aResultCode == RESULT_OK) {
            if (aRequestCode == REQUEST_PICK_CONTACT_AUDIO) {
                if (aData != null) {
                    Uri uri = aData.getData();
                    if (uri != null) {
                        boolean regist = false;

                        String strUri = uri.toString();
                        // The new URI is compared as a string against the stored entries, so
                        // picking the same track twice adds it only once.
                        for (SoundListInfo i : this.mMusicList) {
                            if (strUri.equals(i.getFileName())) {
                                // 登録済み
                                regist = true;
                            }
                        }

                        if (!regist) {
                            String title = PhoneFinderSoundPlayer.getSoundName(this, strUri, false);
                            GshockplusApplication app = (GshockplusApplication) this.getApplication();
                            // The title is resolved by the player helper, and the config's default
                            // title is passed as the third constructor argument.
                            this.mMusicList.add(new SoundListInfo(title, strUri, app.getConfig().mDefaultSoundTitle));
                            this.mSoundListAdapter.notifyDataSetChanged();

                            GshockplusDBHelper dbHelper = app.getDBHelper();
                            // The whole picked list is rewritten to the database, not just the new
                            // entry.
                            dbHelper.saveMusicList(this.mMusicList);
                        }
                    }
                }
            }
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu aMenu, View aView, ContextMenu.ContextMenuInfo aMenuInfo) {
        super.onCreateContextMenu(aMenu, aView, aMenuInfo);
        // 選択された項目
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aMenuInfo;
        switch (aView.getId()) {
        case R.id.list_sound: {
            int position = info.position;
            // The list position is converted to a picked-list index. For example, with 5 bundled
            // sounds the headers sit at 0 and 6 and picked entries start at 7, so position 8
            // becomes index 1.
            int topPos = this.mSoundListAdapter.getMusicListTopPosition();
            // Headers and bundled entries get no menu items, so no menu is shown for them.
            if (position >= topPos) {
                // 着メロ
                position -= topPos;
                SoundListInfo sound = this.mMusicList.get(position);
                aMenu.setHeaderTitle(sound.getTitle());
                aMenu.add(0, MENU_DELETE, 0, R.string.delete);
            }
            break;
        }
        default:
            // NOP
            break;
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        boolean ret = false;

        // 選択された項目
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();

        switch (aItem.getItemId()) {
        case MENU_DELETE: {
            int position = info.position;
            // The same position-to-index conversion as in onCreateContextMenu.
            int topPos = this.mSoundListAdapter.getMusicListTopPosition();
            if (position >= topPos) {
                // 着メロ
                position -= topPos;
                SoundListInfo sound = this.mMusicList.get(position);
                // If the deleted entry is the current choice, the selection moves to the default
                // first, so preferences do not keep a URI that is about to be removed.
                if (sound.isChecked()) {
                    this.selectDefaultSound();
                }
                this.mMusicList.remove(position);
            }
            this.mSoundListAdapter.notifyDataSetChanged();

            // Saving again after removal keeps preferences in line with the updated check marks.
            this.saveCheckedItem();
            GshockplusApplication app = (GshockplusApplication) this.getApplication();
            GshockplusDBHelper dbHelper = app.getDBHelper();
            dbHelper.saveMusicList(this.mMusicList);
            ret = true;
            break;
        }
        default:
            // Other menu ids are left to the framework.
            ret = super.onContextItemSelected(aItem);
            break;
        }
        return ret;
    }

    /**
     * Bundled entries are searched first, then picked ones, and the first checked entry wins. If
     * nothing is checked, the first bundled sound is saved.
     */
    private void saveCheckedItem() {
        SoundListInfo info = null;
        for (SoundListInfo i : this.mSoundList) {
            if (i.isChecked()) {
                info = i;
                break;
            }
        }
        if (info == null) {
            for (SoundListInfo i : this.mMusicList) {
                if (i.isChecked()) {
                    info = i;
                    break;
                }
            }
        }
        if (info == null) {
            info = this.mSoundList.get(0);
        }

        GshockplusPrefs.setPhoneFinderSoundName(this.getApplicationContext(), info.getFileName());
    }

    // サウンドリスト作成
    private void createSoundList() {
        List<SoundListInfo> list = new ArrayList<SoundListInfo>();
        String[] soundList = this.mSoundPlayer.getSoundList();
        for (String s : soundList) {
            String title = PhoneFinderSoundPlayer.getSoundName(this, s, false);
            GshockplusApplication app = (GshockplusApplication) this.getApplication();
            list.add(new SoundListInfo(title, s, app.getConfig().mDefaultSoundTitle));
        }
        // The order comes from SoundListInfo's natural ordering.
        Collections.sort(list);

        // フライダウンを2番目から3番目へ移動する
        if (list.size() >= 3) {
            SoundListInfo info = list.remove(1);
            list.add(2, info);
        }

        this.mSoundList = list;
    }

    private void loadMusicList() {
        // onStart can run many times, so old entries are cleared before reloading.
        this.mMusicList.clear();

        GshockplusApplication app = (GshockplusApplication) this.getApplication();
        GshockplusDBHelper dbHelper = app.getDBHelper();
        dbHelper.loadMusicList(this.mMusicList);

        // The size before pruning is kept so the database is rewritten only if something was
        // removed.
        int beforeSize = this.mMusicList.size();

        // 消えたものを削除
        ContentResolver cr = this.getContentResolver();
        Iterator<SoundListInfo> iterator = this.mMusicList.iterator();
        Set<Uri> success = new HashSet<Uri>();
        while (iterator.hasNext()) {
            SoundListInfo i = iterator.next();
            Uri uri = Uri.parse(i.getFileName());

            // Second and later copies of a URI are dropped before they are queried.
            if (success.contains(uri)) {
                iterator.remove();
                continue;
            }
            success.add(uri);

            // An entry stays only if the content resolver returns a cursor with at least one row.
            // A null or empty cursor removes it.
            Cursor cr2 = cr.query(uri, null, null, null, null);
            try {
                if ((cr2 != null) && cr2.moveToFirst()) {
                    // OK
                } else {
                    // 削除する
                    iterator.remove();
                }
            } finally {
                // The cursor is closed in finally, so it is closed even when the check throws.
                if (cr2 != null) {
                    cr2.close();
                    cr2 = null;
                }
            }
        }
        // Rewrites the stored list only when duplicates or vanished entries were removed.
        if (beforeSize != this.mMusicList.size()) {
            dbHelper.saveMusicList(this.mMusicList);
        }
    }

    /**
     * 着メロ設定
     */
    private void startMediaPicker() {
        try {
            // ファイル一覧を取得
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(MUSIC_MIME_TYPE);
            intent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            // The chosen track comes back through onActivityResult under
            // REQUEST_PICK_CONTACT_AUDIO. A device with no picker only logs a warning.
            startActivityForResultUnMultiple(intent, REQUEST_PICK_CONTACT_AUDIO);
        } catch (ActivityNotFoundException ex) {
            // 呼び出されない場合の対応
            Log.w(Log.Tag.OTHER, "not found activity(REQUEST_PICK_CONTACT_AUDIO)", ex);
        }

    }

    private void selectDefaultSound() {
        // Every entry in both lists is cleared first, so exactly one is checked afterwards.
        this.unselectedAll();

        this.mSoundList.get(0).setChecked(true);
        this.saveCheckedItem();
    }

    private void unselectedAll() {
        for (SoundListInfo i : this.mSoundList) {
            i.setChecked(false);
        }
        for (SoundListInfo i : this.mMusicList) {
            i.setChecked(false);
        }
    }

    /**
     * Layout: the sound header at 0, bundled sounds from 1, the music header at 1 + sound count,
     * and picked entries from 2 + sound count.
     */
    private class SoundListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public SoundListAdapter() {
            super();
            this.mInflater = LayoutInflater.from(SoundListActivity.this);
        }

        /*
         * (非 Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            // For example, 5 bundled and 2 picked entries give 1+5+1+2 = 9 rows. With no picked
            // entries the count is 6 and the music header is omitted.
            int count = 1 + SoundListActivity.this.mSoundList.size();
            if (SoundListActivity.this.mMusicList.size() > 0) {
                count += 1 + SoundListActivity.this.mMusicList.size();
            }
            return count;
        }

        /*
         * (非 Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int aPosition) {
            Object ret = null;
            // Header positions return null, which makes them disabled and drawn as labels.
            if (aPosition == this.getSoundLabelPosition()) {
                ret = null;
            } else if (aPosition == this.getMusicLabelPosition()) {
                ret = null;
            } else if (aPosition >= this.getMusicListTopPosition()) {
                aPosition -= this.getMusicListTopPosition();
                ret = SoundListActivity.this.mMusicList.get(aPosition);
            } else if (aPosition >= this.getSoundListTopPosition()) {
                aPosition -= this.getSoundListTopPosition();
                ret = SoundListActivity.this.mSoundList.get(aPosition);
            }
            return ret;
        }

        /*
         * (非 Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int aPosition) {
            return aPosition;
        }

        /*
         * (非 Javadoc)
         * @see android.widget.BaseAdapter#isEnabled(int)
         */
        @Override
        public boolean isEnabled(int aPosition) {
            // Headers are not enabled, so tapping them does nothing.
            return this.getItem(aPosition) != null;
        }

        /*
         * (非 Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
            View ret = null;

            SoundListInfo info = (SoundListInfo) this.getItem(aPosition);
            if (info != null) {
                // リスト要素表示
                ViewGroup child = (ViewGroup) this.mInflater.inflate(R.layout.sound_list_item, null);

                CheckedTextView ctv = (CheckedTextView) child.findViewById(R.id.checked_sound_name);
                ctv.setText(info.getTitle());
                if (info.isChecked()) {
                    ctv.setChecked(true);
                } else {
                    ctv.setChecked(false);
                }
                ret = child;
            } else {
                // ラベル表示
                ViewGroup child = (ViewGroup) this.mInflater.inflate(R.layout.sound_list_label, null);
                TextView tv = (TextView) child.findViewById(R.id.text_label);
                // Position 0 is the sound header; the only other null position is the music
                // header.
                if (aPosition == 0) {
                    tv.setText(R.string.sound_category);
                } else {
                    tv.setText(R.string.music_category);
                }
                ret = child;
            }
            return ret;
        }

        public int getSoundLabelPosition() {
            return 0;
        }

        public int getSoundListTopPosition() {
            return 1;
        }

        /**
         * This position is past the end of getCount when there are no picked entries, so it is
         * never rendered in that case.
         */
        public int getMusicLabelPosition() {
            int soundNum = SoundListActivity.this.mSoundList.size();
            return 1 + soundNum;
        }

        public int getMusicListTopPosition() {
            int soundNum = SoundListActivity.this.mSoundList.size();
            return 2 + soundNum;
        }
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
            Log.d(Log.Tag.USER, "onItemClick view=" + aView);

            // getItemAtPosition goes through the adapter's getItem, so headers yield null and are
            // ignored.
            SoundListInfo info = (SoundListInfo) aParent.getItemAtPosition(aPosition);
            if (info != null) {
                boolean playSound = false;
                // Tapping a new entry moves the selection there and plays it. Tapping the current
                // entry stops a running preview, or replays it if nothing is playing.
                if (!info.isChecked()) {
                    // 他未選択
                    SoundListActivity.this.unselectedAll();
                    info.setChecked(true);
                    playSound = true;

                    SoundListActivity.this.mSoundListAdapter.notifyDataSetChanged();
                } else {
                    // 再生停止
                    if (SoundListActivity.this.mSoundPlayer.isPlaying()) {
                        SoundListActivity.this.mSoundPlayer.reset(SoundListActivity.this.getApplicationContext());
                    } else {
                        // 再生する
                        playSound = true;
                    }
                }
                if (playSound) {
                    // 音声再生
                    SoundListActivity.this.mSoundPlayer.playSound(SoundListActivity.this.getApplicationContext(), info.getFileName(), SOUND_PLAYTIME);
                }

                // Runs after every tap on an entry, so the saved name follows the check marks.
                SoundListActivity.this.saveCheckedItem();
            }
        }
    };

    private final AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
            Log.d(Log.Tag.USER, "onItemLongClick view=" + aView);

            // Returning true consumes long presses on headers and bundled entries, so no context
            // menu opens for them. Picked entries return false, which lets the delete menu appear.
            return aPosition < SoundListActivity.this.mSoundListAdapter.getMusicListTopPosition();
        }
    };

}
