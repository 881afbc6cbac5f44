// Stand-in for the G'MIX music app (package com.dradania.gmixapp), another app on the phone: it is
// installed under its package; its command receiver takes the app's GMIX broadcasts (stop watching /
// allowed to play) and GMIX_CTRL_EVENT broadcasts (a watch button); when allowed it asks the app's
// gmixprovider whether a G'MIX watch is connected, a button skips to the next track of its play
// list, and it sends the title to the app by the WRITE_MUSIC_TITLE broadcast. Registered by the run
// on the app's context. Host side only.
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.dradania.gshockplus.AppRun;

public class GMixStandIn extends BroadcastReceiver {

    public static final String PACKAGE_NAME = "com.dradania.gmixapp";

    private static final String PERMISSION_WATCH = "com.dradania.gshockplus.permission.WATCH";
    private static final String ACTION_GMIX = "com.dradania.gshockplus.intent.action.GMIX";
    private static final String ACTION_GMIX_CTRL_EVENT = "com.dradania.gshockplus.intent.action.GMIX_CTRL_EVENT";
    private static final String ACTION_WRITE_MUSIC_TITLE = "com.dradania.gshockplus.intent.action.WRITE_MUSIC_TITLE";
    private static final String EXTRA_COMMAND_ID = "com.dradania.gshockplus.intent.extra.COMMAND_ID";
    private static final String EXTRA_DEVICE_INFORMATION = "com.dradania.gshockplus.intent.extra.DEVICE_INFORMATION";
    private static final String EXTRA_TITLE = "com.dradania.gshockplus.intent.extra.TITLE";
    private static final Uri STATUS = Uri.parse("content://com.dradania.gshockplus.gmixprovider/status");
    private static final int COMMAND_FORBID = 0;
    private static final int COMMAND_ALLOW = 1;

    private final Context mContext;
    private final String[] mPlayList;
    private int mIndex = 0;
    /** Address of the watch G'MIX plays for, null while it may not. */
    private String mWatch = null;

    /** Installs G'MIX with its play list, at the first track. */
    public GMixStandIn(Context aContext, String... aPlayList) {
        mContext = aContext;
        mPlayList = aPlayList.clone();
        AppRun.installPackage(PACKAGE_NAME, 0);
        final IntentFilter filter = new IntentFilter(ACTION_GMIX);
        filter.addAction(ACTION_GMIX_CTRL_EVENT);
        aContext.registerReceiver(this, filter, PERMISSION_WATCH, null);
    }

    /** @return the address of the watch G'MIX plays for, or null */
    public String watch() {
        return mWatch;
    }

    public String track() {
        return mPlayList[mIndex];
    }

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        final String address = aIntent.getStringExtra(EXTRA_DEVICE_INFORMATION);
        if (ACTION_GMIX.equals(aIntent.getAction())) {
            final int command = aIntent.getIntExtra(EXTRA_COMMAND_ID, -1);
            if (command == COMMAND_ALLOW && isWatchConnected()) {
                mWatch = address;
            } else if (command == COMMAND_FORBID) {
                mWatch = null;
            }
        } else if (ACTION_GMIX_CTRL_EVENT.equals(aIntent.getAction()) && address != null && address.equals(mWatch)) {
            mIndex = (mIndex + 1) % mPlayList.length;
            final Intent title = new Intent(ACTION_WRITE_MUSIC_TITLE);
            title.putExtra(EXTRA_DEVICE_INFORMATION, mWatch);
            title.putExtra(EXTRA_TITLE, track());
            mContext.sendBroadcast(title);
        }
    }

    private boolean isWatchConnected() {
        try (Cursor cursor = mContext.getContentResolver().query(STATUS, new String[] {"connected"}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }
}
