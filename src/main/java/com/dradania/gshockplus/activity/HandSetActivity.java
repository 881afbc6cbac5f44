/*
 * Runs an on-screen adjustment of a watch's hands over a Bluetooth GATT watch features service.
 * The user picks the time hands or the wheel, and the watch is told to move that motor to a
 * reference position. The user then nudges the drawn hand with buttons that speed up when held,
 * and the difference is sent back to the watch as a step count. Every write goes through
 * requestWriteWfsSettingForHandSet, and a HandSetEventProgress object keeps the controls disabled
 * until the watch side finishes (by a failed write or an indication) and, when asked, the hand
 * animation finishes too. Mode records the screen phase and decides which listeners are attached,
 * whether hold and animation tasks keep reposting, and what the back key does. Step arithmetic
 * wraps through nomalizeStep, modulo 2160 for the time hands and 180 for the wheel.
 */
package com.dradania.gshockplus.activity;

import android.app.ActionBar;
import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.ble.client.DstWatchStateValuesCreator;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService.HandSetCommand;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * 針合わせアクティビティです.
 *
 */
public class HandSetActivity extends GshockplusActivityBase implements AlertDialogFragment.ICallback,
        AlertDialogFragment.IDismissListener {
    /**
     * Step the time hands are drawn at before they move to the reference position. Through setStep
     * it gives an hour-hand angle of 915 * 30 / 180 - 180 = -27.5 degrees and a minute-hand angle
     * of (915 % 180) * 2 = 30 degrees.
     */
    private static final int TIME_DEFAULT_STEP = 915;
    /**
     * Starting wheel step. 135 * 2 - 270 = 0 degrees of view rotation.
     */
    private static final int WHEEL_DEFAULT_STEP = 135;
    /**
     * Milliseconds a write waits for its first write callback before
     * requestWriteWfsSettingForHandSet reports failure and shows the error dialog.
     */
    private static final int REQUEST_TIMEOUT = 20 * 1000;
    /**
     * Three steps per minute of time, since 180 steps make one 60-minute turn of the minute hand.
     */
    private static final int TIME_ONE_MINUTE_STEP = 3;
    /**
     * Degrees per wheel step: 180 wheel steps times 2 gives a full 360-degree turn, matching the 2
     * degrees per step that setStep applies.
     */
    private static final int WHEEL_ONE_STEP_DEGREE = 2;
    /**
     * Milliseconds a press on an adjust button must last before continuous level 2 stepping
     * starts.
     */
    private static final int ADJUST_BUTTON_LEVEL2_HOLD_TIME = 250;
    /**
     * Milliseconds from the same press until level 3 stepping replaces level 2. It is scheduled
     * only for the time hands.
     */
    private static final int ADJUST_BUTTON_LEVEL3_HOLD_TIME = 5000;
    /**
     * Duration in milliseconds of the slide animations that enter and leave the adjustment screen.
     */
    private static final int ANIMATION_DURATION = 500;
    /**
     * Motor numbers passed to setMotor so that each command names either the time hands or the
     * wheel.
     */
    private static final int MOTER_TIME = 0;
    private static final int MOTER_WHEEL = 1;

    /**
     * Dialog number for writes whose failure closes the activity, because onClickPositiveButton
     * and onDismiss call finish only for this number. Only the request that enters hand-set mode
     * uses it.
     */
    private static final int ERROR_DIALOG_NO = 1;
    /**
     * Dialog number for writes whose failure only warns and leaves the screen open.
     */
    private static final int WARN_DIALOG_NO = 0;

    /**
     * Dialog number used by the next error dialog. Each request overwrites it, so a late failure
     * is shown with the number of the most recent request.
     */
    private int mCurrentDialogNumber = WARN_DIALOG_NO;

    /**
     * Wrapped step of whichever hand type setStep last drew: 0 to 2159 for the time hands, 0 to
     * 179 for the wheel.
     */
    private int mCurrentStep = 0;
    /**
     * Reference step the watch was told to move to. finishHandSetMode compares mCurrentStep with
     * it to see whether the user changed anything.
     */
    private int mStandardPositionStep = 0;
    /**
     * Vertical offset in pixels that slides the image layout to its raised place. setHandSetMode
     * measures it, and updateGmixImagesView and finishHandSetMode reuse it.
     */
    private int mGmixImagesMoveHeight = 0;

    /**
     * Current screen phase. updateLayout is the main writer; the indication listener and
     * onServiceDisconnected set OUT_HAND_SET directly.
     */
    private Mode mMode = Mode.SELECT_HAND;
    /**
     * Hand group being adjusted. It decides the step range, the motor number and which hold speed
     * levels exist.
     */
    private HandSetType mHandSetType = HandSetType.TIME_HAND;
    /**
     * Created in onCreate on the UI thread, so hold tasks and hand animation runs all execute on
     * that thread.
     */
    private Handler mUiHandler;

    /**
     * Pending hand animation run, kept so that a new animateStep can cancel the previous one
     * before posting its own.
     */
    private Runnable mHandAnimationTask = null;
    private RemoteCasioWatchFeaturesService mWatchFeaturesService = null;

    private OnTouchAdjustButtonListener mOnTouchAdjustButtonListener;

    /**
     * Long-lived listener, added in onServiceConnected and removed in onServiceDisconnected. It
     * moves each callback onto the UI thread before touching the progress object or any views.
     */
    private final RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener
        = new RemoteWatchFeatureServiceListenerBase() {
        @Override
        public void onWriteSettingForHandSet(final int aStatus) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mHandSetEventProgress != null) {
                        mHandSetEventProgress.onWriteResponse(aStatus);
                    }
                    // Every status is passed to the progress object, which only reacts to
                    // failures. A failed status also raises the error dialog, using the dialog
                    // number of the latest request.
                    if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                        showWriteErrorDialog(aStatus);
                    }
                }
            });
        }

        @Override
        public void onChangedWfsSettingForHandSet(final List<HandSetCommand> aCommands) {
            // A null or empty list is ignored. Otherwise only the first command of the indication
            // is acted on.
            if ((aCommands == null) || (aCommands.isEmpty())) {
                return;
            }
            final HandSetCommand command = aCommands.get(0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any indication counts as the watch finishing the pending step, which lets
                    // the progress object complete.
                    if (mHandSetEventProgress != null) {
                        mHandSetEventProgress.onIndicate(command);
                    }

                    // When the watch reports that it left hand-set mode, the mode becomes
                    // OUT_HAND_SET and the activity closes. That mode makes onServiceDisconnected
                    // skip sending its own leave command.
                    if (command.getCommandId() == HandSetCommand.COMMAND_ID_HAND_SET_OUT) {
                        mMode = Mode.OUT_HAND_SET;
                        finish();
                    }

                }
            });
        }
    };

    /**
     * Non-null while a watch request, and possibly an animation, is pending. finishIsNeeded sets
     * it back to null, and dispatchKeyEvent and updateLayout read that null as nothing being in
     * flight.
     */
    private HandSetEventProgress mHandSetEventProgress = null;
    /**
     * Cleared while the controls are disabled, so dispatchKeyEvent swallows the back key.
     */
    private boolean mIsEnableBack = true;

    /**
     * ボタン操作の長押しに反応するクラスです.
     *
     */
    private class OnTouchAdjustButtonListener implements View.OnTouchListener {
        /**
         * Direction of the current press, taken from the pressed button's id on ACTION_DOWN.
         */
        private boolean mIsRight = false;
        /**
         * Set once a hold task has stepped, so releasing the button does not add an extra single
         * step.
         */
        private boolean mIsFast = false;
        /**
         * Hold tasks for the current press. Both are scheduled at ACTION_DOWN and cancelled on
         * release.
         */
        private AdjustButtonHoldTask mLevel2Task = null;
        private AdjustButtonHoldTask mLevel3Task = null;

        @Override
        public boolean onTouch(View aView, MotionEvent aEvent) {
            final int action = aEvent.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                mIsRight = (aView.getId() == R.id.button_adjust_right);
                // Shows the pressed image at level 1 and starts the hold timers from this moment.
                updateButtonImage(1, true);
                setHoldTask();
            } else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
                // A tap released before any hold task ran moves exactly one step. After a hold,
                // the stepping has already happened inside the tasks.
                if (!mIsFast) {
                    setStep(mCurrentStep + ((mIsRight) ? 1 : -1));
                }
                // clearHoldTask resets mIsFast, so the tap check above must run before it.
                clearHoldTask();
                updateButtonImage(1, false);
            }
            // Consuming every event keeps the touch stream on this button, so the UP or CANCEL
            // that clears the hold tasks always arrives here.
            return true;
        }

        /**
         * Picks both buttons' images for a speed level (2, 3, or anything else for normal). Only
         * the pressed side gets its tap variant, and only when aTap is true.
         */
        private void updateButtonImage(int aLevel, boolean aTap) {
            int leftResId;
            int rightResId;
            if (aLevel == 2) {
                leftResId = (aTap && !mIsRight)
                    ? R.drawable.btn_adjust_left_spd2_tap : R.drawable.btn_adjust_left_spd2;
                rightResId = (aTap && mIsRight)
                    ? R.drawable.btn_adjust_right_spd2_tap : R.drawable.btn_adjust_right_spd2;
            } else if (aLevel == 3) {
                leftResId = (aTap && !mIsRight)
                    ? R.drawable.btn_adjust_left_spd3_tap : R.drawable.btn_adjust_left_spd3;
                rightResId = (aTap && mIsRight)
                    ? R.drawable.btn_adjust_right_spd3_tap : R.drawable.btn_adjust_right_spd3;
            } else {
                leftResId = (aTap && !mIsRight)
                    ? R.drawable.btn_adjust_left_tap : R.drawable.btn_adjust_left;
                rightResId = (aTap && mIsRight)
                    ? R.drawable.btn_adjust_right_tap : R.drawable.btn_adjust_right;
            }
            ((ImageButton) findViewById(R.id.button_adjust_left)).setImageResource(leftResId);
            ((ImageButton) findViewById(R.id.button_adjust_right)).setImageResource(rightResId);

        }

        /**
         * Clears earlier tasks first, so a repeated ACTION_DOWN cannot leave two chains running.
         */
        private void setHoldTask() {
            clearHoldTask();
            // Time hands get two speeds, and level 3 holds level 2 so it can cancel it. The wheel
            // gets level 2 only.
            if (mHandSetType == HandSetType.TIME_HAND) {
                mLevel2Task = new AdjustButtonHoldTask(AdjustButtonState.TIME_LEVEL2, 2, null);
                mLevel3Task = new AdjustButtonHoldTask(AdjustButtonState.TIME_LEVEL3, 3, mLevel2Task);
            } else {
                mLevel2Task = new AdjustButtonHoldTask(AdjustButtonState.WHEEL_LEVEL2, 2, null);
            }

            // Both delays count from the same press: level 2 starts at 250 ms and level 3 at 5000
            // ms.
            mUiHandler.postDelayed(mLevel2Task, ADJUST_BUTTON_LEVEL2_HOLD_TIME);
            if (mLevel3Task != null) {
                mUiHandler.postDelayed(mLevel3Task, ADJUST_BUTTON_LEVEL3_HOLD_TIME);
            }
        }

        private void clearHoldTask() {
            if (mLevel2Task != null) {
                mUiHandler.removeCallbacks(mLevel2Task);
                mLevel2Task = null;
            }
            if (mLevel3Task != null) {
                mUiHandler.removeCallbacks(mLevel3Task);
                mLevel3Task = null;
            }
            mIsFast = false;
        }

        /**
         * One speed level of a held button. Each run moves the hand by its state's step in the
         * pressed direction, then reposts itself after its interval. Example at TIME_LEVEL3,
         * pressing left from step 10: 10 - 6 = 4, then -2, which wraps to 2158 for the time hands.
         */
        private class AdjustButtonHoldTask implements Runnable {
            private final AdjustButtonState mAdjustButtonState;
            /**
             * Task to remove on the first run. Level 3 holds level 2 here, so the slower speed
             * stops when the faster one begins.
             */
            private final Runnable mCancelTask;
            private final int mLevel;
            private boolean mIsFirst;

            public AdjustButtonHoldTask(AdjustButtonState aAdjustButtonState, int aLevel, Runnable aCancelTask) {
                mAdjustButtonState = aAdjustButtonState;
                mCancelTask = aCancelTask;
                mLevel = aLevel;
                mIsFirst = true;
            }

            @Override
            public void run() {
                // Only the first run swaps the button images and cancels the slower task; later
                // runs just step.
                if (mIsFirst) {
                    updateButtonImage(mLevel, true);
                    if (mCancelTask != null) {
                        mUiHandler.removeCallbacks(mCancelTask);
                    }
                    mIsFirst = false;
                }
                mIsFast = true;
                setStep(mCurrentStep + mAdjustButtonState.getUpdateStep() * (mIsRight ? 1 : -1));
                // Reposting stops once the mode leaves HAND_SET. Otherwise only clearHoldTask ends
                // the chain.
                if (mMode == Mode.HAND_SET) {
                    mUiHandler.postDelayed(this, mAdjustButtonState.getUpdateInterval());
                }
            }
        }
    }

    /**
     * Switches the layout to the given mode when a slide animation ends. This is how
     * ANIMATION_START_HAND_SET becomes HAND_SET and ANIMATION_FINISH_HAND_SET becomes SELECT_HAND.
     */
    private class GmixImagesAnimationListener implements Animation.AnimationListener {
        private final Mode mFinishMode;

        public GmixImagesAnimationListener(Mode aFinishMode) {
            mFinishMode = aFinishMode;
        }

        @Override
        public void onAnimationStart(Animation aAnimation) {
            // nop
        }

        @Override
        public void onAnimationEnd(Animation aAnimation) {
            updateLayout(mFinishMode);
        }

        @Override
        public void onAnimationRepeat(Animation aAnimation) {
            // nop
        }
    }

    /**
     * 処理終了を管理するクラスです.
     * 処理には通信処理とアニメーション処理があり、両方の終了を待つようにします.
     *
     */
    private class HandSetEventProgress {
        /**
         * Animation side is done. It is preset to true when the caller does not wait for an
         * animation.
         */
        private boolean mFinishAnimation = false;
        /**
         * Watch side is done, set by a failed write response or by any indication.
         */
        private boolean mFinishWatch = false;
        /**
         * Stays true unless a write response reports failure, and is passed to onFinish.
         */
        private boolean mSuccess = true;
        /**
         * Guards finishIsNeeded so that the completion steps run at most once.
         */
        private boolean mCalledFinish = false;

        /**
         * @param aWaitAnimation アニメーションの終了を待機する場合はtrue
         */
        private HandSetEventProgress(boolean aWaitAnimation) {
            // Without an animation to wait for, only the watch side has to report.
            mFinishAnimation = !aWaitAnimation;
        }

        /**
         * Shows the action-bar progress icon and disables the controls; finishIsNeeded undoes
         * both.
         */
        public void show() {
            setActionBarProgressMenuIcon();
            setEnabledButtons(false);
        }

        public final void onFinishAnimation() {
            mFinishAnimation = true;
            finishIsNeeded();
        }

        /**
         * A successful write does not finish the step; the watch's indication does. Only a failed
         * status ends it early and marks it unsuccessful.
         */
        public final void onWriteResponse(int aStatus) {
            if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                mFinishWatch = true;
                mSuccess = false;
                finishIsNeeded();
            }
        }

        public final void onIndicate(HandSetCommand aCommand) {
            mFinishWatch = true;
            finishIsNeeded();
        }

        /**
         * Runs the completion once both sides are done. It clears the activity's pending progress
         * so the back key and up navigation work again, restores the controls, then calls the
         * onFinish hook.
         */
        private void finishIsNeeded() {
            if (mFinishAnimation && mFinishWatch && !mCalledFinish) {
                mCalledFinish = true;
                mHandSetEventProgress = null;
                removeActonBarMenuIcon();
                setEnabledButtons(true);
                onFinish(mSuccess);
            }
        }

        /**
         * Hook for subclasses. moveStandardPosition overrides it to enter hand-set mode on
         * success, or return to hand selection on failure.
         */
        public void onFinish(boolean aSuccess) {
            // nop
        }
    }

    private enum HandSetType {
        TIME_HAND, WHEEL
    }

    /**
     * Screen phases in the order the flow passes through them. OUT_HAND_SET is terminal and stops
     * pending hand animation runs.
     */
    private enum Mode {
        SELECT_HAND, WAIT_STANDARD_POSITION, ANIMATION_START_HAND_SET,
        HAND_SET, ANIMATION_FINISH_HAND_SET, OUT_HAND_SET
    }

    /**
     * Hold speeds as (interval in ms, steps per run). Level 2 moves 1 step every 66 ms, about 15
     * steps a second. Level 3 moves 6 steps every 25 ms, 240 steps a second, and animateStep also
     * uses it to sweep hands.
     */
    private enum AdjustButtonState {
        TIME_LEVEL2(66, 1),
        TIME_LEVEL3(25, 6),
        WHEEL_LEVEL2(66, 1),
        WHEEL_LEVEL3(25, 6),
        ;

        private final int mUpdateInterval;
        private final int mUpdateStep;

        private AdjustButtonState(int aUpdateInterval, int aUpdateStep) {
            mUpdateInterval = aUpdateInterval;
            mUpdateStep = aUpdateStep;
        }

        public int getUpdateInterval() {
            return mUpdateInterval;
        }

        public int getUpdateStep() {
            return mUpdateStep;
        }
    }

    public HandSetActivity() {
        super(ScreenType.HAND_SET);
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        setContentView(R.layout.activity_hand_set);

        // Hand and number images are not clickable yet; onServiceConnected attaches their
        // listeners once the service is bound.
        mUiHandler = new Handler();

        mOnTouchAdjustButtonListener = new OnTouchAdjustButtonListener();

        updateLayout(Mode.SELECT_HAND);
    }

    /**
     * 全てのボタンのstateを切り替えます.
     * 子要素も再帰的にstateを切り替えます.
     *
     * @param aEnable trueの場合は有効にします
     */
    private void setEnabledButtons(boolean aEnable) {
        // The done layout belongs to the action bar custom view set up in HAND_SET, so the null
        // check covers calls made before then.
        final ViewGroup doneLayout = (ViewGroup) findViewById(R.id.layout_done);
        if (doneLayout != null) {
            setDeepEnabled(doneLayout, aEnable);
        }

        findViewById(R.id.image_hand_min_tint).setEnabled(aEnable);
        findViewById(R.id.image_hand_hour_tint).setEnabled(aEnable);
        findViewById(R.id.image_hand_wheel_tint).setEnabled(aEnable);

        findViewById(R.id.image_number1).setEnabled(aEnable);
        findViewById(R.id.image_number2).setEnabled(aEnable);
        findViewById(R.id.image_number3).setEnabled(aEnable);

        findViewById(R.id.button_adjust_left).setEnabled(aEnable);
        findViewById(R.id.button_adjust_right).setEnabled(aEnable);
        findViewById(R.id.button_done).setEnabled(aEnable);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Up navigation stays off in HAND_SET even when the controls are re-enabled, because
            // leaving that mode goes through finishHandSetMode.
            actionBar.setDisplayHomeAsUpEnabled((mMode != Mode.HAND_SET) && aEnable);
            actionBar.setHomeButtonEnabled(aEnable);
        }

        // Read by dispatchKeyEvent to swallow the back key while the controls are disabled.
        mIsEnableBack = aEnable;
    }

    @Override
    protected void onServiceConnected(GattClientService aService) {
        // Hand selection only becomes possible from here, once the GATT service is connected.
        findViewById(R.id.image_hand_min_tint).setOnClickListener(mOnClickListener);
        findViewById(R.id.image_hand_hour_tint).setOnClickListener(mOnClickListener);
        findViewById(R.id.image_hand_wheel_tint).setOnClickListener(mOnClickListener);

        findViewById(R.id.image_number1).setOnClickListener(mOnClickListener);
        findViewById(R.id.image_number2).setOnClickListener(mOnClickListener);
        findViewById(R.id.image_number3).setOnClickListener(mOnClickListener);

        mWatchFeaturesService = aService.getCasioWatchFeaturesService();
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
            // Indications are switched on for every device type except one, which is skipped both
            // here and in onServiceDisconnected.
            if (aService.getConnectionDeviceType() != GshockplusUtil.DeviceType.GMIX_GBA_400) {
                mWatchFeaturesService.writeEnabledCasioSettingForHandSetIndication(true);
            }
        }

        // Entering hand-set mode disables the controls until the watch indicates. A failure uses
        // the error dialog number, so dismissing that dialog finishes the activity.
        mHandSetEventProgress = new HandSetEventProgress(false);
        mHandSetEventProgress.show();
        // 機器から動作開始通知(Indication)を受け取った後の動作は
        // WatchFeaturesServiceListenerのonChangedWfsSettingForHandSetが実装している
        final HandSetCommand command = new HandSetCommand(HandSetCommand.COMMAND_ID_HAND_SET_IN);
        requestWriteWfsSettingForHandSet(command, ERROR_DIALOG_NO);
    }

    @Override
    protected void onServiceDisconnected(GattClientService aService) {
        // The long-lived listener is detached before the leave command below is sent. That
        // command's timeout is still watched by the one-shot listener added in
        // requestWriteWfsSettingForHandSet.
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        }
        // Sends the leave command unless the watch has already reported leaving or it was already
        // sent. Setting OUT_HAND_SET also stops hold reposting and pending hand animation runs.
        if (mMode != Mode.OUT_HAND_SET) {
            final HandSetCommand command = new HandSetCommand(HandSetCommand.COMMAND_ID_HAND_SET_OUT);
            requestWriteWfsSettingForHandSet(command, WARN_DIALOG_NO);
            mMode = Mode.OUT_HAND_SET;
        }

        if ((mWatchFeaturesService != null)
            && aService.getConnectionDeviceType() != GshockplusUtil.DeviceType.GMIX_GBA_400) {
            mWatchFeaturesService.writeEnabledCasioSettingForHandSetIndication(false);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent aEvent) {
        if (aEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // While the controls are disabled, the back key is consumed and ignored.
            if (!mIsEnableBack) {
                return true;
            }

            // In HAND_SET both key actions are consumed. Only ACTION_UP with nothing pending
            // starts leaving the mode, so one press cannot trigger it twice.
            if (mMode == Mode.HAND_SET) {
                // Mode#HAND_SET の場合はバックキーで針合わせモードを終了する
                if (aEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (mHandSetEventProgress == null) {
                        finishHandSetMode();
                    }
                }
                return true;
            }
        }

        return super.dispatchKeyEvent(aEvent);
    }

    private void updateLayout(Mode aMode) {
        // Skipped while finishing, so late animation ends or progress completions do not touch a
        // closing screen.
        if (isFinishing()) {
            return;
        }

        // Every choice below follows from the new mode alone, except the hand images' enabled
        // state, which follows mHandSetType.
        mMode = aMode;

        TextView messageText = (TextView) findViewById(R.id.text_handset_message);
        // The prompt is hidden during both animations and HAND_SET, and shown in the other three
        // modes.
        messageText.setVisibility((aMode == Mode.ANIMATION_START_HAND_SET ||
            aMode == Mode.HAND_SET || aMode == Mode.ANIMATION_FINISH_HAND_SET) ? View.GONE : View.VISIBLE);

        if (aMode == Mode.SELECT_HAND) {
            messageText.setText(R.string.handset_select_hand);
        } else if (aMode == Mode.WAIT_STANDARD_POSITION) {
            messageText.setText(R.string.handset_move_reference_position);
        }

        if (aMode == Mode.SELECT_HAND) {
            // Returning to selection removes the fill-after translation, so the image layout drops
            // back to its resting place.
            findViewById(R.id.layout_gmix_images).clearAnimation();
        }

        ImageView adjustFace = (ImageView) findViewById(R.id.image_adjust_gmix_face);
        adjustFace.setImageResource(aMode == Mode.SELECT_HAND ? R.drawable.fig_adjust_gmix_face_dim
            : R.drawable.fig_adjust_gmix_face);

        findViewById(R.id.image_hand_min_tint).setVisibility(aMode == Mode.SELECT_HAND ? View.VISIBLE : View.GONE);
        findViewById(R.id.image_hand_hour_tint).setVisibility(aMode == Mode.SELECT_HAND ? View.VISIBLE : View.GONE);
        findViewById(R.id.image_hand_wheel_tint).setVisibility(aMode == Mode.SELECT_HAND ? View.VISIBLE : View.GONE);
        findViewById(R.id.image_number1).setVisibility(aMode == Mode.SELECT_HAND ? View.VISIBLE : View.GONE);
        findViewById(R.id.image_number2).setVisibility(aMode == Mode.SELECT_HAND ? View.VISIBLE : View.GONE);
        findViewById(R.id.image_number3).setVisibility(aMode == Mode.SELECT_HAND ? View.VISIBLE : View.GONE);

        ImageView handMinImage = (ImageView) findViewById(R.id.image_hand_min);
        handMinImage.setVisibility(aMode == Mode.SELECT_HAND ? View.GONE : View.VISIBLE);
        // The enabled state marks the hand group being adjusted; the other group's images stay
        // visible but disabled.
        handMinImage.setEnabled(mHandSetType == HandSetType.TIME_HAND);

        ImageView handHourImage = (ImageView) findViewById(R.id.image_hand_hour);
        handHourImage.setVisibility(aMode == Mode.SELECT_HAND ? View.GONE : View.VISIBLE);
        handHourImage.setEnabled(mHandSetType == HandSetType.TIME_HAND);

        ImageView handWheelImage = (ImageView) findViewById(R.id.image_hand_wheel);
        handWheelImage.setVisibility(aMode == Mode.SELECT_HAND ? View.GONE : View.VISIBLE);
        handWheelImage.setEnabled(mHandSetType == HandSetType.WHEEL);

        View buttonsLayout = findViewById(R.id.layout_handset_buttons);
        // Buttons stay visible through both slide animations. In other modes their animation is
        // cleared so the fill-after offset does not linger.
        if (aMode == Mode.ANIMATION_START_HAND_SET
            || aMode == Mode.HAND_SET || aMode == Mode.ANIMATION_FINISH_HAND_SET) {
            buttonsLayout.setVisibility(View.VISIBLE);
        } else {
            buttonsLayout.clearAnimation();
            buttonsLayout.setVisibility(View.INVISIBLE);
        }

        // The adjust and done buttons react only in HAND_SET; in every other mode their listeners
        // are removed.
        findViewById(R.id.button_adjust_left).setOnTouchListener(
            aMode == Mode.HAND_SET ? mOnTouchAdjustButtonListener : null);
        findViewById(R.id.button_adjust_right).setOnTouchListener(
            aMode == Mode.HAND_SET ? mOnTouchAdjustButtonListener : null);
        findViewById(R.id.button_done).setOnClickListener(
            aMode == Mode.HAND_SET ? mOnClickListener : null);

        // HAND_SET replaces the title with a custom done view. layout_done is looked up after
        // setCustomView, so that view exists by then.
        if (aMode == Mode.HAND_SET) {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            if (actionBar.getCustomView() == null) {
                actionBar.setCustomView(R.layout.actionbar_custom_done);
            }
            findViewById(R.id.layout_done).setOnClickListener(mOnClickListener);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background_done));
        } else {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            // Up navigation is offered only while no watch request is pending.
            actionBar.setDisplayHomeAsUpEnabled(mHandSetEventProgress == null);
            actionBar.setHomeButtonEnabled(mHandSetEventProgress == null);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        }
    }

    /**
     * Wraps a step into 0 to max - 1. max is 2160 for the time hands (180 steps per minute-hand
     * turn times 12) and 180 for the wheel. Java's % keeps the sign, so max is added to negatives:
     * -1 becomes 2159 for the time hands, and 185 becomes 5 for the wheel.
     */
    private static int nomalizeStep(int aStep, HandSetType aType) {
        final int maxStep = (aType == HandSetType.TIME_HAND) ? 180 * 12 : 180;
        int step = aStep % maxStep;
        if (step < 0) {
            step += maxStep;
        }
        return step;
    }

    /**
     * Draws the step for the hand group currently selected.
     */
    private void setStep(int aStep) {
        setStep(aStep, mHandSetType);

    }

    /**
     * Stores the wrapped step but rotates the views from the raw aStep. mCurrentStep is
     * overwritten for whatever type is passed, so the last call decides which group it refers to.
     */
    private void setStep(int aStep, HandSetType aType) {
        mCurrentStep = nomalizeStep(aStep, aType);
        if (aType == HandSetType.TIME_HAND) {
            final int oneCycleStep = 180;  // 180ステップで長針1周
            // 180 steps turn the hour hand 30 degrees (one hour), and the -180 offset sets where
            // step 0 points. Example: step 720 gives 120 - 180 = -60 degrees.
            final float hourRotate = aStep * 30f / oneCycleStep - 180f;
            findViewById(R.id.image_hand_hour).setRotation(hourRotate);
            findViewById(R.id.image_hand_hour).clearAnimation();
            findViewById(R.id.image_hand_hour).setVisibility(View.VISIBLE);

            // The minute hand turns 2 degrees per step within each 180-step cycle: step 720 gives
            // 0 degrees and step 915 gives 30.
            final float minRotate = (aStep % oneCycleStep) * 360f / oneCycleStep;
            findViewById(R.id.image_hand_min).setRotation(minRotate);
            findViewById(R.id.image_hand_min).clearAnimation();
            findViewById(R.id.image_hand_min).setVisibility(View.VISIBLE);

        } else {
            // The wheel turns 2 degrees per step, with step 135 at 0 degrees and step 0 at -270.
            final float rotate = aStep * 2f - 270f;
            findViewById(R.id.image_hand_wheel).setRotation(rotate);
        }

        // Re-applies the image layout's offset after each drawn step while in HAND_SET.
        updateGmixImagesView();
    }

    /**
     * In HAND_SET only, restarts a zero-length fill-after translation that starts and ends at
     * mGmixImagesMoveHeight, keeping the image layout at its raised offset.
     */
    private void updateGmixImagesView() {
        if (mMode == Mode.HAND_SET) {
            final View gmixImagesView = findViewById(R.id.layout_gmix_images);
            TranslateAnimation animation
                = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.ABSOLUTE, mGmixImagesMoveHeight,
                TranslateAnimation.ABSOLUTE, mGmixImagesMoveHeight
            );
            animation.setDuration(0);
            animation.setFillAfter(true);
            gmixImagesView.startAnimation(animation);
        }
    }

    /**
     * Sweeps the drawn hand of the current type from mCurrentStep to aStep at level 3 speed, then
     * reports the end to the pending progress. A step that already matches finishes at once. The
     * hand goes clockwise when the forward distance is at most two thirds of the range (1440 of
     * 2160, or 120 of 180), and backward otherwise.
     */
    private void animateStep(final int aStep) {
        final HandSetType type = mHandSetType;
        final int step = nomalizeStep(aStep, type);
        // Forward distance within the current type's range. On the time hands, going from 2100 to
        // 60 gives -2040 + 2160 = 120, so the hand goes clockwise.
        final int moveStep = nomalizeStep(aStep - mCurrentStep, type);
        if (moveStep == 0) {
            if (mHandSetEventProgress != null) {
                mHandSetEventProgress.onFinishAnimation();
            }
            return;
        }
        final int maxStep = (type == HandSetType.TIME_HAND) ? 180 * 12 : 180;
        final boolean clockwise = (moveStep <= maxStep / 3 * 2);
        final AdjustButtonState state
            = (type == HandSetType.TIME_HAND) ? AdjustButtonState.TIME_LEVEL3 : AdjustButtonState.WHEEL_LEVEL3;

        // Only one sweep runs at a time; a new call cancels the queued run of the previous one.
        if (mHandAnimationTask != null) {
            mUiHandler.removeCallbacks(mHandAnimationTask);
        }
        mHandAnimationTask = new Runnable() {
            @Override
            public void run() {
                // Stops early if the mode is back at selection or hand-set mode has ended, while
                // still letting the progress object finish.
                if ((mMode == Mode.SELECT_HAND) || (mMode == Mode.OUT_HAND_SET)) {
                    mHandAnimationTask = null;
                    if (mHandSetEventProgress != null) {
                        mHandSetEventProgress.onFinishAnimation();
                    }
                    return;
                }
                final int updateStep = state.getUpdateStep();
                final int nextStep =
                    nomalizeStep(mCurrentStep + (clockwise ? 1 : -1) * updateStep, type);
                // Stops when the next position is within one update of the target, measured both
                // directly and across the wrap. Example on the time hands: current 2155, target
                // 2158. Next is 1 and the direct distance is 2157, but 1 + 2160 - 2158 = 3 < 6, so
                // it stops.
                boolean isStop = (Math.abs(nextStep - step) < updateStep);
                if (!isStop) {
                    if (nextStep < step) {
                        isStop = (Math.abs(nextStep + maxStep - step) < updateStep);
                    } else {
                        isStop = (Math.abs(step + maxStep - nextStep) < updateStep);
                    }
                }

                if (isStop) {
                    // Lands exactly on the target instead of on the overshooting next step.
                    setStep(step, type);
                    mHandAnimationTask = null;
                    if (mHandSetEventProgress != null) {
                        mHandSetEventProgress.onFinishAnimation();
                    }
                } else {
                    setStep(nextStep, type);
                    mUiHandler.postDelayed(this, state.getUpdateInterval());
                }
            }
        };
        // The first run is posted rather than run now, so callers still see mCurrentStep unchanged
        // right after this call.
        mUiHandler.post(mHandAnimationTask);

    }

    /**
     * Builds the current time from TimeCorrectInfo in the time zone of the city from getHTCityInfo
     * for the connected device type. When that city is in summer time, the instant moves forward
     * by its DST difference so the calendar fields read as local summer time. For example, a
     * 60-minute difference adds 3,600,000 ms.
     */
    private Calendar getHTCalendar() {
        final Calendar calendar = TimeCorrectInfo.getInstance().currentCalendar();
        final GshockplusUtil.DeviceType deviceType = getConnectedDeviceType();
        CityInfo htCityInfo = DstWatchStateValuesCreator.getHTCityInfo(this);
        final TimeZone timezone
            = TimeCorrectInfo.getCommonTimeZoneGMT(htCityInfo.getTimeZoneString(deviceType));
        calendar.setTimeZone(timezone);
        if (htCityInfo.isSummerTime(this, deviceType)) {
            long dstDiff = TimeUnit.MINUTES.toMillis(htCityInfo.getDstDiff(deviceType));
            calendar.setTimeInMillis(calendar.getTimeInMillis() + dstDiff);
        }
        return calendar;
    }

    /**
     * Starts adjusting one hand group. It redraws both groups at their default steps, computes the
     * reference step, draws the selected group there and asks the watch to move that motor to the
     * same step. The progress object's onFinish then enters hand-set mode, or returns to selection
     * on failure.
     */
    private void moveStandardPosition(HandSetType aHandSetType) {
        mHandSetType = aHandSetType;
        updateLayout(Mode.WAIT_STANDARD_POSITION);

        // 基準位置に戻す前に指針を初期化状態に戻す
        if (mHandSetType == HandSetType.TIME_HAND) {
            // In both branches the selected group is reset last, so mCurrentStep ends up holding
            // that group's step rather than the other group's.
            setStep(WHEEL_DEFAULT_STEP, HandSetType.WHEEL); // ホイールリセット
            setStep(TIME_DEFAULT_STEP, HandSetType.TIME_HAND);  // 時刻針リセット
        } else {
            setStep(TIME_DEFAULT_STEP, HandSetType.TIME_HAND); // 時刻針リセット
            setStep(WHEEL_DEFAULT_STEP, HandSetType.WHEEL); // ホイールリセット
        }

        mHandSetEventProgress = new HandSetEventProgress(false) {
            @Override
            public void onFinish(boolean aSuccess) {
                if (aSuccess) {
                    setHandSetMode();
                } else {
                    updateLayout(Mode.SELECT_HAND);
                }
            }
        };
        mHandSetEventProgress.show();
        final HandSetCommand command = new HandSetCommand(HandSetCommand.COMMAND_ID_SET_POSITION);
        if (aHandSetType == HandSetType.TIME_HAND) {
            // Calendar.HOUR runs from 0 to 11, and the reference is the next hour mark, (hour + 1)
            // * 180. So 3 o'clock gives 720, and 11 o'clock gives 2160, which wraps to 0.
            final int hour = getHTCalendar().get(Calendar.HOUR);
            mStandardPositionStep = nomalizeStep((hour + 1) * 180, HandSetType.TIME_HAND);
            command.setMotor(MOTER_TIME);
        } else {
            mStandardPositionStep = 0;
            command.setMotor(MOTER_WHEEL);
        }
        // Draws the selected group at the reference step and sets mCurrentStep to it before the
        // command goes out, so the user starts adjusting from there.
        setStep(mStandardPositionStep);
        command.setCounter(mStandardPositionStep);
        requestWriteWfsSettingForHandSet(command, WARN_DIALOG_NO);
    }

    /**
     * Slides the image layout up to the handset_gmix_images_moved_margin_top dimension and slides
     * the buttons in from below, both over 500 ms. The image animation's listener switches to
     * HAND_SET when it ends.
     */
    private void setHandSetMode() {
        updateLayout(Mode.ANIMATION_START_HAND_SET);

        View gmixImagesView = findViewById(R.id.layout_gmix_images);
        final int moveTop = (int) getResources().getDimension(R.dimen.handset_gmix_images_moved_margin_top);
        final int[] gmixImagesLocation = new int[2];
        gmixImagesView.getLocationOnScreen(gmixImagesLocation);
        // Offset from the layout's current screen top to the target top. For example, a target of
        // 40 px and a current top of 300 px give -260 px, an upward move.
        mGmixImagesMoveHeight = (moveTop - gmixImagesLocation[1]);
        TranslateAnimation animation
            = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0,
            TranslateAnimation.RELATIVE_TO_SELF, 0,
            TranslateAnimation.RELATIVE_TO_SELF, 0,
            TranslateAnimation.ABSOLUTE, mGmixImagesMoveHeight
        );
        animation.setDuration(ANIMATION_DURATION);
        animation.setFillAfter(true);
        animation.setAnimationListener(new GmixImagesAnimationListener(Mode.HAND_SET));
        gmixImagesView.startAnimation(animation);

        final View buttonsView = findViewById(R.id.layout_handset_buttons);
        // Buttons start one view height below their place and slide back to zero offset.
        final int buttonsViewHeight = buttonsView.getHeight();
        TranslateAnimation buttonsAnimation
            = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0,
            TranslateAnimation.RELATIVE_TO_SELF, 0,
            TranslateAnimation.ABSOLUTE, buttonsViewHeight,
            TranslateAnimation.RELATIVE_TO_SELF, 0
        );
        buttonsAnimation.setDuration(ANIMATION_DURATION);
        buttonsAnimation.setFillAfter(true);
        buttonsView.startAnimation(buttonsAnimation);
    }

    /**
     * Commits the adjustment: sweeps the drawn hand back to the reference step and tells the watch
     * how many steps to add. The progress object waits for both the sweep and the watch's
     * indication.
     */
    private void setHandSet() {
        mHandSetEventProgress = new HandSetEventProgress(true);
        mHandSetEventProgress.show();
        animateStep(mStandardPositionStep);
        final HandSetCommand command = new HandSetCommand(HandSetCommand.COMMAND_ID_ADD_STEP);
        // Computed after animateStep but before its first posted run, so it still uses the step
        // the user chose. Examples on the time hands: reference 720 and user at 700 give 20;
        // reference 0 and user at 10 give -10, wrapped to 2150.
        final int addStep = nomalizeStep(mStandardPositionStep - mCurrentStep, mHandSetType);
        command.setMotor(mHandSetType == HandSetType.TIME_HAND ? MOTER_TIME : MOTER_WHEEL);
        command.setCounter(addStep);
        requestWriteWfsSettingForHandSet(command, WARN_DIALOG_NO);
    }

    /**
     * Leaves hand-set mode. If an uncommitted change exists, it first asks the user to set or
     * discard it. Otherwise it slides the images and buttons back, returns to selection when the
     * image animation ends, and tells the watch to return that motor to its normal position.
     */
    private void finishHandSetMode() {

        if (mStandardPositionStep != mCurrentStep) {
            showSetWatchAlertDialog(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    switch (aView.getId()) {
                        case R.id.button_set:
                            // Set commits the change but stays in HAND_SET, so the user leaves
                            // afterwards with another done or back.
                            setHandSet();
                            break;
                        case R.id.button_destruct:
                            // Discard treats the hand as back at the reference step, so the
                            // recursive call skips the dialog and leaves.
                            mCurrentStep = mStandardPositionStep;
                            finishHandSetMode();
                            break;
                        default:
                            break;
                    }
                }
            });
            return;
        }

        updateLayout(Mode.ANIMATION_FINISH_HAND_SET);

        View gmixImagesView = findViewById(R.id.layout_gmix_images);
        // The image layout moves from its raised offset back to zero. Its listener then switches
        // to SELECT_HAND, which also clears the fill-after animation.
        TranslateAnimation animation
            = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.ABSOLUTE, mGmixImagesMoveHeight,
                TranslateAnimation.RELATIVE_TO_SELF, 0
            );
        animation.setDuration(ANIMATION_DURATION);
        animation.setFillAfter(true);
        animation.setAnimationListener(new GmixImagesAnimationListener(Mode.SELECT_HAND));
        gmixImagesView.startAnimation(animation);

        final View buttonsView = findViewById(R.id.layout_handset_buttons);
        final int buttonsViewHeight = buttonsView.getHeight();
        TranslateAnimation buttonsAnimation
            = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.ABSOLUTE, buttonsViewHeight
            );
        buttonsAnimation.setDuration(ANIMATION_DURATION);
        buttonsAnimation.setFillAfter(true);
        buttonsView.startAnimation(buttonsAnimation);

        // No animation to wait for here; the controls stay disabled until the watch indicates.
        mHandSetEventProgress = new HandSetEventProgress(false);
        mHandSetEventProgress.show();
        final HandSetCommand command = new HandSetCommand(HandSetCommand.COMMAND_ID_NORMAL_POSITION);
        command.setMotor(mHandSetType == HandSetType.TIME_HAND ? MOTER_TIME : MOTER_WHEEL);
        requestWriteWfsSettingForHandSet(command, WARN_DIALOG_NO);

    }

    /**
     * Only the error dialog closes the activity, whether its positive button is pressed or it is
     * dismissed.
     */
    @Override
    public void onClickPositiveButton(int aDialogNumber) {
        if (aDialogNumber == ERROR_DIALOG_NO) {
            finish();
        }
    }

    @Override
    public void onDismiss(int aDialogNumber) {
        if (aDialogNumber == ERROR_DIALOG_NO) {
            finish();
        }
    }

    /**
     * Skipped while finishing; otherwise shows the base activity's write error dialog with the
     * dialog number of the latest request.
     */
    private void showWriteErrorDialog(int aStatus) {
        if (isFinishing()) {
            return;
        }
        super.showWriteErrorDialog(aStatus, mCurrentDialogNumber);
    }

    /**
     * Sends one hand-set command through the watch features service, with a 20-second timeout. A
     * one-shot listener removes itself and cancels the timeout on the first write callback. If no
     * callback arrives, the pending progress fails and the error dialog is shown. Success is not
     * reported here: the long-lived listener and the watch's indication complete the step.
     */
    private void requestWriteWfsSettingForHandSet(HandSetCommand aCommand, int aDialogNumber) {
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteWfsSettingForHandSet");
        // エラーダイアログ表示時に使用するダイアログ番号を保持する
        mCurrentDialogNumber = aDialogNumber;
        final RemoteCasioWatchFeaturesService service = mWatchFeaturesService;
        // Without the service, the request fails at once in the same way a timeout would.
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            if (mHandSetEventProgress != null) {
                // Any status other than GATT_SUCCESS marks the progress finished and unsuccessful.
                mHandSetEventProgress.onWriteResponse(6);
            }
            showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            return;
        }

        // The handler is created on the calling thread, the UI thread, so the timeout message is
        // handled there too.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message aMessage) {
                if (aMessage.what == 1) {
                    if (mHandSetEventProgress != null) {
                        mHandSetEventProgress.onWriteResponse(6);
                    }
                    showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        service.addListener(new RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForHandSet(int aStatus) {
                service.removeListener(this);
                // The first write callback for any command ends this request's timeout.
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }
                return;
            }
        });

        List<HandSetCommand> commands = new ArrayList<HandSetCommand>(1);
        commands.add(aCommand);
        service.writeCasioSettingForHandSet(commands);
    }

    /**
     * View.OnClickListenerのインスタンスです.
     *
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View aView) {

            // The minute and hour tints and number images 1 and 2 select the time hands; the wheel
            // tint and number 3 select the wheel. The action-bar done view leaves hand-set mode,
            // while the done button commits the adjustment.
            switch (aView.getId()) {
                case R.id.image_hand_min_tint:
                case R.id.image_hand_hour_tint:
                case R.id.image_number1:
                case R.id.image_number2:
                    moveStandardPosition(HandSetType.TIME_HAND);
                    break;
                case R.id.image_hand_wheel_tint:
                case R.id.image_number3:
                    moveStandardPosition(HandSetType.WHEEL);
                    break;
                case R.id.layout_done:
                    finishHandSetMode();
                    break;
                case R.id.button_done:
                    setHandSet();
                    break;
                default:
                    break;
            }
        }
    };

}
