/*
 * Alert screen shown while the find-me sound plays: it turns the screen on, shows over the lock
 * screen and displays an OK dialog. Closing the dialog, leaving the screen, or the handler
 * reporting that the sound stopped all finish the activity. stopFindMe then detaches the listener,
 * hides find-me if the sound is still playing, and disconnects a watch of a part-time-link type.
 */
package com.dradania.gshockplus.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.FindMeHandler;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

public final class FindMeAlertActivity extends GshockplusActivityBase 
{

    /**
     * Set in onCreate and set to null by stopFindMe, so later calls to stopFindMe do nothing.
     */
    private FindMeHandler mFindMeHandler = null;
    private Dialog mDialog = null;
    
    private final FindMeHandler.IFindMeStateListener mFindMeStateListener = 
            new FindMeHandler.IFindMeStateListener() 
    {
        @Override
        public void onChangedFindMeState(boolean isPlaysound) 
        {
            // Only the stop event is acted on: the dialog is closed and the activity finishes.
            if (!isPlaysound) 
            {
                if (mDialog != null && mDialog.isShowing()) 
                {
                    mDialog.dismiss();
                }
                FindMeAlertActivity.this.finish();                
            }
        }
    };
    
    /**
     * Constructor
     */
    public FindMeAlertActivity() 
    {
        super(ScreenType.NO_DATA, ActivityType.KEEP);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window feature and flags are set before super.onCreate, so they apply when the
        // window is created.
        int onTopFlag = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().addFlags(onTopFlag);

        super.onCreate(savedInstanceState);
        
        // Launched from the recent apps list: start the app instead of
        // showing the alert.
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) 
        {
            this.finish();
            startGshockplus();
            return;
        }
        
        //Get find me handler;
        GshockplusApplication shockApplication = (GshockplusApplication) this.getApplication();
        mFindMeHandler = shockApplication.getFindMeHandler();

        // If the sound has already stopped, the activity finishes without showing anything.
        if (mFindMeHandler.isPlaysoud()) 
        {
            mFindMeHandler.addListener(mFindMeStateListener);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.find_me)
                    .setPositiveButton(R.string.ok, null);
            // The OK button has no listener of its own; tapping it closes the dialog, and this
            // listener then finishes the activity and stops find-me.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() 
            {
                @Override
                public void onDismiss(DialogInterface dialog) 
                {
                    FindMeAlertActivity.this.finish();
                    stopFindMe();
                }
            });

            mDialog = builder.create();
            mDialog.show();
        } 
        else 
        {
            this.finish();
        }
    }
    
    @Override
    protected void onUserLeaveHint() 
    {
        // Leaving the screen finishes the activity, and onDestroy then stops find-me.
        FindMeAlertActivity.this.finish();
    };

    @Override
    protected void onDestroy() 
    {
        if (mDialog != null && mDialog.isShowing()) 
        {
            mDialog.dismiss();
        }

        stopFindMe();
        super.onDestroy();
    }

    private void stopFindMe() 
    {
        // Remove FindMeHandler Listener.
        if (mFindMeHandler != null) 
        {
	        mFindMeHandler.removeListener(mFindMeStateListener);
	
            // Stop FindMe when destroy this FindMeAlertDaily
	        if (mFindMeHandler.isPlaysoud()) 
	        {
	            GshockplusApplication shockApplication = (GshockplusApplication) this.getApplication();
	            shockApplication.hideFindMe();
	        }
	        
            GattClientService gatt = getGattClientService();
            //disconnect follow FindMe
            if (gatt != null) 
            {
                GshockplusUtil.DeviceType deviceType = gatt.getConnectionDeviceType();
                // Only devices of a part-time-link type are disconnected when find-me ends.
                if (deviceType != null && deviceType.isPartTimeLink()) 
                {
                    Log.d(Log.Tag.USER, "Disconnect from dismiss FindMe dialog.");
                    gatt.disconnectCompatible();
                }
            }

            mFindMeHandler = null;
        }
    }
}
