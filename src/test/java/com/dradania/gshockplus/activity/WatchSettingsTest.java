/*
 * Robolectric tests that start the app connected to a WatchStandIn, drive the watch settings
 * screens through their views, and check both what the screens show and the bytes written to the
 * watch's GATT characteristics. Each test builds a watch, sometimes presets a characteristic's
 * bytes, and then calls watchSettings, which stores the AppRun in mRun for the helpers that
 * follow. Screens are reached through open, which clicks a view, lets simulated time pass and
 * waits until no progress dialog shows before it returns the activity in front. Result dialogs are
 * read through ShadowDialog, and written bytes through the watch's write log, per characteristic
 * UUID.
 */
package com.dradania.gshockplus.activity;

import static com.dradania.gshockplus.AppRun.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.WatchStandIn;

/** The watch settings screens from the app's start, against the watch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchSettingsTest {

    /**
     * Characteristic UUIDs used as keys into the watch's write log and for presetting its values;
     * each settings screen writes to one of these.
     */
    private static final UUID ALM = GattUuid.CASIO_SETTING_FOR_ALM.getUuid();
    private static final UUID TMR = GattUuid.CASIO_SETTING_FOR_TMR.getUuid();
    private static final UUID BASIC = GattUuid.CASIO_SETTING_FOR_BASIC.getUuid();
    private static final UUID BLE = GattUuid.CASIO_SETTING_FOR_BLE.getUuid();
    private static final UUID HAND_SET = GattUuid.CASIO_SETTING_FOR_HAND_SET.getUuid();

    /**
     * Set by watchSettings at the start of each test; open, settle, await and the tests themselves
     * read it, so watchSettings must run before any of them.
     */
    private AppRun mRun;

    @Test
    public void alarmsShowTheWatchsAndAChangedAlarmIsReadBack() {
        // A default watch shows the settings menu and hides the link loss row, unlike the type A
        // watch in the link loss test.
        Activity settings = watchSettings(new WatchStandIn());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_watch_settings_menu).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.layout_link_loss_alert).getVisibility());

        // The watch's own alarms come up: alarm 1 daily at 7:00, alarm 2 off at 0:00.
        Activity alarms = open(settings, R.id.layout_alarm);
        assertEquals("7:00 Daily", alarm(alarms, 1));
        assertEquals("0:00 Alarm off", alarm(alarms, 2));

        // Alarm edits stay on the screen until Done is pressed; the write below carries all
        // alarms, so alarm 1's bytes 0x40 (daily) precede alarm 2's 0x60 (on plus once) at 6:30.
        editAlarm(alarms, 2, 6, 30, R.id.checkedtext_one_time);
        assertEquals("6:30 Once", alarm(alarms, 2));
        alarms.findViewById(R.id.button_done).performClick();
        settle();
        assertEquals(text(R.string.success_to_setting), dialogMessage());
        assertArrayEquals(new byte[] {0x40, 0, 7, 0, 0x60, 0, 6, 30}, Arrays.copyOf(mRun.watch.lastWritten(ALM), 8));

        alarms.finish();
        // Reopening the alarms screen reads the characteristic from the watch again, so the new
        // value proves the write was kept.
        mRun.idle(1500);
        assertEquals("6:30 Once", alarm(open(settings, R.id.layout_alarm), 2));
    }

    @Test
    public void alarmBitsDecodeAndEncodeKeepingTheSignal() {
        WatchStandIn watch = new WatchStandIn();
        // Alarm 1: signal + on + once 5:45; alarm 2: once bit without on; alarm 3: daily 23:59.
        watch.setValue(ALM, new byte[] {(byte) 0xE0, 0, 5, 45, 0x20, 0, 8, 15, 0x40, 0, 23, 59,
                0, 0, 0, 0, 0, 0, 0, 0});
        // Byte 0 of each 4-byte alarm splits as 0x80 signal, 0x40 on, 0x20 once, so 0xE0 is once
        // with the signal on, and 0x20 without 0x40 shows as off.
        Activity alarms = open(watchSettings(watch), R.id.layout_alarm);
        assertTrue(((Checkable) alarms.findViewById(R.id.switch_signal)).isChecked());
        assertEquals("5:45 Once", alarm(alarms, 1));
        assertEquals("8:15 Alarm off", alarm(alarms, 2));
        assertEquals("23:59 Daily", alarm(alarms, 3));

        // Turning alarm 1 off clears 0x40 and 0x20 but keeps the signal bit, giving 0x80; making
        // alarm 2 daily gives 0x40, and untouched alarm 3 is written back unchanged.
        editAlarm(alarms, 1, 5, 45, R.id.checkedtext_off);
        editAlarm(alarms, 2, 8, 15, R.id.checkedtext_daily);
        alarms.findViewById(R.id.button_done).performClick();
        settle();
        assertArrayEquals(new byte[] {(byte) 0x80, 0, 5, 45, 0x40, 0, 8, 15, 0x40, 0, 23, 59},
                Arrays.copyOf(mRun.watch.lastWritten(ALM), 12));
    }

    @Test
    public void aFailedWriteIsShownAsFailedAndTheSendDialogSendsItAgain() {
        Activity alarms = open(watchSettings(new WatchStandIn()), R.id.layout_alarm);
        editAlarm(alarms, 3, 21, 5, R.id.checkedtext_daily);

        // Every write is answered with failure from here on, so the screen must show the failure
        // dialog.
        mRun.watch.answerWrites(BluetoothGatt.GATT_FAILURE);
        alarms.findViewById(R.id.button_done).performClick();
        settle();
        assertEquals(text(R.string.failed_to_setting), dialogMessage());
        // A refused write is not recorded, so the log for the alarm characteristic stays empty.
        assertTrue(mRun.watch.written(ALM).isEmpty());

        // Leaving with the change unsent asks to send it; this time the watch takes it.
        mRun.watch.answerWrites(BluetoothGatt.GATT_SUCCESS);
        alarms.finish();
        mRun.idle(500);
        // finish is held back while the unsent change exists; the screen stays and shows the send
        // dialog instead.
        assertFalse(alarms.isFinishing());
        Dialog send = ShadowDialog.getLatestDialog();
        send.findViewById(R.id.button_set).performClick();
        settle();
        assertEquals(text(R.string.success_to_setting), dialogMessage());
        // Bytes 8 to 11 are alarm 3, now daily (0x40) at 21:05.
        assertArrayEquals(new byte[] {0x40, 0, 21, 5}, Arrays.copyOfRange(mRun.watch.lastWritten(ALM), 8, 12));

        alarms.finish();
        mRun.idle(500);
        // With nothing left unsent, leaving finishes the screen straight away.
        assertTrue(alarms.isFinishing());
    }

    @Test
    public void timerShowsTheWatchsAndAChangedTimerIsReadBack() {
        Activity settings = watchSettings(new WatchStandIn());
        Activity timer = open(settings, R.id.layout_timer);
        // Hours, minutes and seconds as the pickers show them.
        assertEquals(Arrays.asList(0, 5, 0), timer(timer));

        // One step up on each picker turns 0:05:00 into 1:06:00, matching the bytes expected
        // below.
        scrollUp(timer.findViewById(R.id.numberpicker_hour));
        scrollUp(timer.findViewById(R.id.numberpicker_minute));
        // Leaving with the change unsent asks to send it, with the values shown.
        timer.finish();
        mRun.idle(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_set).performClick();
        settle();
        assertEquals(text(R.string.success_to_setting), dialogMessage());
        assertArrayEquals(new byte[] {1, 6, 0, 0, 0, 0, 0}, mRun.watch.lastWritten(TMR));

        timer.finish();
        mRun.idle(1500);
        assertEquals(Arrays.asList(1, 6, 0), timer(open(settings, R.id.layout_timer)));
    }

    @Test
    public void timerValuesOutOfRangeShowAsZeroAndTheStateIsWrittenReset() {
        WatchStandIn watch = new WatchStandIn();
        // Hour 100 and minute 60 are out of range; seconds 7 and the bytes after them are within
        // it.
        watch.setValue(TMR, new byte[] {100, 60, 7, 9, 9, 9, (byte) 0xFF});
        Activity timer = open(watchSettings(watch), R.id.layout_timer);
        // The out-of-range values show as 0 while the valid seconds show as they are.
        assertEquals(Arrays.asList(0, 0, 7), timer(timer));

        timer.findViewById(R.id.button_done).performClick();
        settle();
        // Saving writes the shown zeros, keeps bytes 3 to 5 unchanged and clears the two low bits
        // of the last byte, 0xFF becoming 0xFC.
        assertArrayEquals(new byte[] {0, 0, 7, 9, 9, 9, (byte) 0xFC}, mRun.watch.lastWritten(TMR));
    }

    @Test
    public void basicSettingsShowTheWatchsAndChangedOnesAreReadBack() {
        Activity settings = watchSettings(new WatchStandIn());
        // The checked switches below stand for clear bits, so the default byte 0x01 shows every
        // switch checked.
        Activity basic = open(settings, R.id.layout_basic_settings);
        // The watch holds 0x01 (24 h; sound, light, power saving, beep and vibration bits clear) and 3 (1.5 s).
        assertChecked(basic, true, R.id.switch_24_hour_display, R.id.switch_operation_sound,
                R.id.switch_auto_light, R.id.switch_power_saving, R.id.checkedtext_electronic_sound,
                R.id.checkedtext_vibration, R.id.checkedtext_time_of_light1);
        // Byte 1 holds 3, which selects the first light length, so the second stays unchecked.
        assertChecked(basic, false, R.id.checkedtext_time_of_light2);
        assertEquals(View.GONE, basic.findViewById(R.id.layout_hand_set).getVisibility());

        basic.findViewById(R.id.switch_24_hour_display).performClick();
        basic.findViewById(R.id.checkedtext_time_of_light2).performClick();
        basic.findViewById(R.id.button_done).performClick();
        settle();
        assertEquals(text(R.string.success_to_setting), dialogMessage());
        // Turning off the 24 h display clears 0x01 in byte 0, and choosing the second light length
        // sets byte 1 to 6.
        assertArrayEquals(new byte[] {0x00, 0x06}, Arrays.copyOf(mRun.watch.lastWritten(BASIC), 2));

        basic.finish();
        mRun.idle(1500);
        basic = open(settings, R.id.layout_basic_settings);
        // Reopening shows what the watch now holds, not what the previous screen kept.
        assertChecked(basic, false, R.id.switch_24_hour_display, R.id.checkedtext_time_of_light1);
        assertChecked(basic, true, R.id.checkedtext_time_of_light2);
    }

    @Test
    public void vibrationShowsTheWatchsVibrationBitNotTheBeepBit() {
        WatchStandIn watch = new WatchStandIn();
        // 24 h on, beep off (0x20 set), vibration off (0x40 set).
        watch.setValue(BASIC, bytes(0x61, 0x03, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        // 0x61 sets both the 0x20 and 0x40 bits, so both the sound and vibration choices show
        // unchecked.
        Activity basic = open(watchSettings(watch), R.id.layout_basic_settings);
        assertChecked(basic, false, R.id.checkedtext_electronic_sound, R.id.checkedtext_vibration);
    }

    @Test
    public void linkLossAlertLevelIsSentAndShownAgain() {
        // A watch named as type A gets a settings screen with only the link loss alert visible.
        Activity settings = watchSettings(new WatchStandIn("CASIO GB-6900A", "00:11:22:AA:BB:CF"));
        // A type A watch has the link loss alert alone.
        assertEquals(View.GONE, settings.findViewById(R.id.layout_watch_settings_menu).getVisibility());
        Activity linkLoss = open(settings, R.id.button_link_loss_alert);
        // The level the app gives the watch on connecting (vibration when never chosen).
        assertChecked(linkLoss, true, R.id.checkedtext_link_loss_vibration);

        // Choosing alert writes level 2 to the Alert Level characteristic.
        linkLoss.findViewById(R.id.checkedtext_link_loss_alert).performClick();
        linkLoss.findViewById(R.id.button_done).performClick();
        settle();
        assertEquals(text(R.string.success_to_setting), dialogMessage());
        assertArrayEquals(new byte[] {2}, mRun.watch.lastWritten(GattUuid.ALERT_LEVEL.getUuid()));

        linkLoss.finish();
        mRun.idle(1500);
        linkLoss = open(settings, R.id.button_link_loss_alert);
        assertChecked(linkLoss, true, R.id.checkedtext_link_loss_alert);
        assertChecked(linkLoss, false, R.id.checkedtext_link_loss_vibration, R.id.checkedtext_link_loss_silent);
    }

    @Test
    public void handSetMovesTheWatchsHandsByTheStepsSet() {
        WatchStandIn watch = new WatchStandIn("CASIO GBA-400", "00:11:22:AA:BB:CE");
        // As the stand-in holds it, but auto disconnect after 1.5 h.
        watch.setValue(BLE, bytes(0xCF, 0xC0, 0x30, 0x50, 0x40, 0xF0, 0, 4, 0, 1, 0, 0, 0, 0, 0, 0, 0, 5, 0, 90));
        Activity basic = open(watchSettings(watch), R.id.layout_basic_settings);
        // Byte 19 of the BLE setting holds 90, read as the one and a half hour choice.
        assertChecked(basic, true, R.id.checkedtext_auto_disconnect_time_one_and_half_hours);
        assertChecked(basic, false, R.id.checkedtext_auto_disconnect_time_one_hour);

        // Choosing two hours writes 120 into byte 19, so the byte counts minutes.
        basic.findViewById(R.id.checkedtext_auto_disconnect_time_two_hours).performClick();
        basic.findViewById(R.id.button_done).performClick();
        settle();
        assertEquals(120, mRun.watch.lastWritten(BLE)[19]);

        // Hand setting is opened from the basic settings screen and is shown for this model.
        Activity handSet = open(basic, R.id.button_hand_set);
        assertEquals(text(R.string.handset_select_hand), AppRun.text(handSet, R.id.text_handset_message));
        View timeHands = handSet.findViewById(R.id.image_number1);
        // The hand buttons stay disabled until the watch has answered the start of hand setting.
        await(timeHands::isEnabled);                            // the watch has started hand setting
        timeHands.performClick();
        await(() -> handSet.findViewById(R.id.layout_done) != null);
        // Byte 1 of a hand set command is the command number.
        assertEquals(2, mRun.watch.lastWritten(HAND_SET)[1]);   // command 2: time hands to the reference

        // tap is used because the adjust button reacts to touch events, each call being one
        // down-up pair.
        for (int i = 0; i < 3; i++) {
            tap(handSet.findViewById(R.id.button_adjust_right));
        }
        View set = handSet.findViewById(R.id.button_done);
        // Set disables itself while the command is sent; waiting until it is enabled again means
        // the watch answered.
        set.performClick();
        mRun.idle(300);
        await(set::isEnabled);
        // Command 3 on motor 0: forward steps from the set position back round to the reference.
        assertArrayEquals(new byte[] {4, 3, (byte) 0x6D, 0x08, 0}, mRun.watch.lastWritten(HAND_SET));

        // Done sends command 4 with zero steps and returns to the hand choice.
        handSet.findViewById(R.id.layout_done).performClick();
        await(() -> timeHands.getVisibility() == View.VISIBLE && timeHands.isEnabled());
        assertArrayEquals(new byte[] {4, 4, 0, 0, 0}, mRun.watch.lastWritten(HAND_SET));
        handSet.finish();
        settle();
        List<byte[]> commands = mRun.watch.written(HAND_SET);
        // The log holds every hand set command since the screen opened: the first is command 6
        // and, after leaving, the last is command 7.
        assertArrayEquals(new byte[] {4, 6, 0, 0, 0}, commands.get(0));
        assertArrayEquals(new byte[] {4, 7, 0, 0, 0}, commands.get(commands.size() - 1));

        // The watch refuses the basic settings but takes the BLE settings sent after them: the
        // save shows as failed and leaving still asks to send the change.
        mRun.watch.answerWrites(BluetoothGatt.GATT_FAILURE);
        // The listener switches the watch back to success as soon as the basic settings write is
        // answered, so only that write fails and the BLE settings write after it is taken.
        mRun.service.getCasioWatchFeaturesService().addListener(new RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForBasic(int aStatus) {
                mRun.watch.answerWrites(BluetoothGatt.GATT_SUCCESS);
            }
        });
        basic.findViewById(R.id.checkedtext_auto_disconnect_time_one_hour).performClick();
        basic.findViewById(R.id.button_done).performClick();
        // Byte 19 reaching 60 shows that the BLE write went through even though the basic write
        // failed.
        await(() -> mRun.watch.lastWritten(BLE)[19] == 60);
        settle();
        assertEquals(text(R.string.failed_to_setting), dialogMessage());
        basic.finish();
        mRun.idle(500);
        // A partly failed save still counts as unsent, so leaving is held back again.
        assertFalse(basic.isFinishing());
    }

    @Test
    public void vibrationTypeAndAlertLengthFromServiceSettingsAreSentAndReadBack() {
        Activity top = watchSettings(new WatchStandIn());
        top.finish();
        mRun.idle(1500);
        // Finishing the settings screen returns to the screen that holds the service settings,
        // which mRun.front gives.
        Activity service = open(mRun.front(), R.id.layout_service_settings);
        // The watch holds 0x50 at [3]: alarm alert 5 s, vibration pattern A.
        Activity vibration = open(service, R.id.layout_vibration_type);
        assertEquals(Arrays.asList(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), checks(vibration));
        vibration.findViewById(R.id.layout_vibration_b).performClick();
        settle();
        assertEquals(text(R.string.success_to_setting), dialogMessage());
        // Byte 3 is split in nibbles: high 5 is the 5 s alert, low 0 is pattern A, so choosing B
        // gives 0x51.
        assertEquals(0x51, mRun.watch.lastWritten(BLE)[3]);
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), checks(vibration));
        vibration.finish();
        mRun.idle(1500);

        Activity duration = open(service, R.id.layout_alert_duration);
        assertChecked(duration, true, R.id.checkedtext_alert_5_seconds);
        duration.findViewById(R.id.checkedtext_alert_10_seconds).performClick();
        settle();
        assertEquals(text(R.string.success_to_setting_warning_battery), dialogMessage());
        // Choosing 10 s sets the high nibble to 0xA and keeps pattern B, giving 0xA1; this choice
        // brings the battery warning message.
        assertEquals((byte) 0xA1, mRun.watch.lastWritten(BLE)[3]);
        duration.finish();
        service.finish();
        mRun.idle(1500);

        service = open(mRun.front(), R.id.layout_service_settings);
        assertChecked(open(service, R.id.layout_alert_duration), true, R.id.checkedtext_alert_10_seconds);
    }

    /**
     * Connects the app to aWatch, checks that it starts on the top screen and opens the watch
     * settings from there.
     */
    private Activity watchSettings(WatchStandIn aWatch) {
        mRun = AppRun.connected(aWatch);
        assertEquals(TopActivity.class, mRun.front().getClass());
        return open(mRun.front(), R.id.layout_watch_settings);
    }

    /**
     * Clicks aId, lets 1.5 s pass for the new activity to start and for its reads to begin, then
     * waits until they finish.
     */
    private Activity open(Activity aFrom, int aId) {
        aFrom.findViewById(aId).performClick();
        mRun.idle(1500);
        settle();
        return mRun.front();
    }

    /** Lets the watch answer: time passes until no progress is shown. */
    private void settle() {
        // The first 300 ms give a pending write or read time to put up its progress dialog before
        // the loop checks that none is showing.
        mRun.idle(300);
        await(() -> !busy());
    }

    /** Lets time pass until aDone holds, at most 5 s (well within the screens' 20 s timeouts). */
    private void await(BooleanSupplier aDone) {
        // At most 50 checks of 100 ms each; the last check is asserted so a wait that runs out
        // fails the test.
        for (int i = 0; i < 50 && !aDone.getAsBoolean(); i++) {
            mRun.idle(100);
        }
        assertTrue(aDone.getAsBoolean());
    }

    private static boolean busy() {
        // Any shown ProgressDialog counts; dialogs that were shown and then dismissed are skipped
        // by the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Opens alarm aNo's settings, sets them and comes back as Android does. */
    private void editAlarm(Activity aAlarms, int aNo, int aHour, int aMinute, int aCondition) {
        // aNo is 1-based, from 1 to 5; any other number throws on the array index.
        int[] rows = {R.id.layout_alarm1, R.id.layout_alarm2, R.id.layout_alarm3, R.id.layout_alarm4, R.id.layout_alarm5};
        Activity edit = open(aAlarms, rows[aNo - 1]);
        assertEquals(AlarmSettingsActivity.class, edit.getClass());
        TimePicker picker = (TimePicker) edit.findViewById(R.id.timepicker);
        picker.setHour(aHour);
        picker.setMinute(aMinute);
        edit.findViewById(aCondition).performClick();
        edit.finish();
        mRun.idle(1500);
    }

    /**
     * Only alarms 1 to 3 can be read; the result is time and condition joined by a space, such as
     * "7:00 Daily".
     */
    private static String alarm(Activity aAlarms, int aNo) {
        int[][] ids = {{R.id.text_alarm1_time, R.id.text_alarm1_condition}, {R.id.text_alarm2_time, R.id.text_alarm2_condition},
                {R.id.text_alarm3_time, R.id.text_alarm3_condition}};
        return AppRun.text(aAlarms, ids[aNo - 1][0]) + " " + AppRun.text(aAlarms, ids[aNo - 1][1]);
    }

    private static List<Integer> timer(Activity aTimer) {
        // The order is hour, minute, second, matching the first three bytes of the timer
        // characteristic.
        return Arrays.asList(((NumberPicker) aTimer.findViewById(R.id.numberpicker_hour)).getValue(),
                ((NumberPicker) aTimer.findViewById(R.id.numberpicker_minute)).getValue(),
                ((NumberPicker) aTimer.findViewById(R.id.numberpicker_second)).getValue());
    }

    private static void assertChecked(Activity aActivity, boolean aChecked, int... aIds) {
        for (int id : aIds) {
            // The resource entry name is the failure message, so a failure names the view that had
            // the wrong state.
            assertEquals(aActivity.getResources().getResourceEntryName(id), aChecked,
                    ((Checkable) aActivity.findViewById(id)).isChecked());
        }
    }

    private static List<Integer> checks(Activity aVibration) {
        // Each row has its own image_check; the chosen pattern's is VISIBLE and the others
        // INVISIBLE.
        Integer[] visibility = new Integer[3];
        int[] rows = {R.id.layout_vibration_a, R.id.layout_vibration_b, R.id.layout_vibration_c};
        for (int i = 0; i < 3; i++) {
            visibility[i] = aVibration.findViewById(rows[i]).findViewById(R.id.image_check).getVisibility();
        }
        return Arrays.asList(visibility);
    }

    /** The user turns a picker one value up. */
    private static void scrollUp(View aPicker) {
        // A third of the height is one value on a three-value wheel; the negative offset turns the
        // value up, as the timer test's 0 to 1 and 5 to 6 show.
        aPicker.scrollBy(0, -aPicker.getHeight() / 3);
    }

    private static void tap(View aView) {
        // Down and up at the same point and time go through the view's touch handling rather than
        // its click listener.
        aView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        aView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String text(int aId) {
        return RuntimeEnvironment.getApplication().getString(aId);
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when the latest dialog is a progress dialog or has closed, so comparing it
        // with a message fails in those cases.
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
    }
}
