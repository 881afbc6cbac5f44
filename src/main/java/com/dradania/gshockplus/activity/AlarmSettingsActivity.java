/*
 * Edits one alarm's time and repeat condition (off, one-time or daily), starting from intent
 * extras and handing the edit back to the caller as the activity result. onCreate copies the
 * extras into the m-fields, picks a screen type from the alarm number, and sets up the time picker
 * and three mutually exclusive check items. Each time change or condition change updates the
 * fields and calls setAlarmResult, so the result always holds the latest edit and no save step is
 * needed. Snooze is read only to hide a label and is not written back.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TimePicker;

import com.dradania.gshockplus.R;

public class AlarmSettingsActivity extends GshockplusActivityBase {
    public static final String SETTINGS_EXTRA_KEY_ADDITIONAL_NO = "alarm_additional_no";
    public static final String SETTINGS_EXTRA_KEY_HOUR = "alarm_hour";
    public static final String SETTINGS_EXTRA_KEY_MINUTE = "alarm_minute";
    public static final String SETTINGS_EXTRA_KEY_CONDITION = "alarm_condition";
    public static final String SETTINGS_EXTRA_KEY_SNOOZE = "alarm_snooze";

    public static final String TIME_24 = "24";

    public static final int REQUEST_ALARMINFO = 1;

    public static final int ALARM_ADDITIONAL_NO_DEFAULT = 0;
    public static final int ALARM_HOUR_DEFAULT = 0;
    public static final int ALARM_MINUTE_DEFAULT = 0;
    /**
     * Kept as the enum name string because the condition travels as a string extra and is parsed
     * back with Condition.valueOf.
     */
    public static final String ALARM_CONDITION_DEFAULT = Condition.OFF.name();
    public static final boolean ALARM_SNOOZE_DEFAULT = false;

    private int mAdditionalNo = ALARM_ADDITIONAL_NO_DEFAULT;
    private int mHour = ALARM_HOUR_DEFAULT;
    private int mMinute = ALARM_MINUTE_DEFAULT;
    private Condition mCondition = Condition.OFF;
    private boolean mSnooze = ALARM_SNOOZE_DEFAULT;

    /**
     * The constant names are the extra's value format: setAlarmResult writes name() and onCreate
     * parses it with valueOf, so renaming a constant changes what callers must send.
     */
    public enum Condition {
        OFF,
        ONETIME,
        DAILY,
    }

    /**
     * NO_DATA stays in effect unless onCreate finds an alarm number from 1 to 5.
     */
    public AlarmSettingsActivity() {
        super(ScreenType.NO_DATA);
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mAdditionalNo = bundle.getInt(SETTINGS_EXTRA_KEY_ADDITIONAL_NO, ALARM_ADDITIONAL_NO_DEFAULT);
            mHour = bundle.getInt(SETTINGS_EXTRA_KEY_HOUR, ALARM_HOUR_DEFAULT);
            mMinute = bundle.getInt(SETTINGS_EXTRA_KEY_MINUTE, ALARM_MINUTE_DEFAULT);
            // valueOf throws IllegalArgumentException for a string that matches no constant, so an
            // unexpected condition extra makes onCreate fail.
            mCondition = Condition.valueOf(bundle.getString(SETTINGS_EXTRA_KEY_CONDITION, ALARM_CONDITION_DEFAULT));
            mSnooze = bundle.getBoolean(SETTINGS_EXTRA_KEY_SNOOZE, ALARM_SNOOZE_DEFAULT);
        }

        setContentView(R.layout.activity_alarm_settings);

        // The number is appended with no separator; alarm 3 gives the alarm label followed
        // directly by "3".
        setTitle(getString(R.string.alarm) + String.valueOf(mAdditionalNo));

        // Any other number, including the default 0, leaves the screen type as NO_DATA.
        if (mAdditionalNo == 1) {
            setScreenType(ScreenType.ALARM_SETTINGS_ALARM1);
        } else if (mAdditionalNo == 2) {
            setScreenType(ScreenType.ALARM_SETTINGS_ALARM2);
        } else if (mAdditionalNo == 3) {
            setScreenType(ScreenType.ALARM_SETTINGS_ALARM3);
        } else if (mAdditionalNo == 4) {
            setScreenType(ScreenType.ALARM_SETTINGS_ALARM4);
        } else if (mAdditionalNo == 5) {
            setScreenType(ScreenType.ALARM_SETTINGS_ALARM5);
        }

        if (!mSnooze) {
            findViewById(R.id.text_snooze).setVisibility(View.GONE);
        }

        TimePicker timePicker = (TimePicker) findViewById(R.id.timepicker);
        // 24-hour mode lets the stored hour (0 to 23) go into the picker unchanged.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(mHour);
        timePicker.setCurrentMinute(mMinute);
        // The listener is attached after the initial hour and minute are set, so those calls do
        // not produce a result. If the user changes nothing, no result is set here.
        timePicker.setOnTimeChangedListener(mOnTimeChangedListener);
        updatePickerView(timePicker);

        CheckedTextView offView = (CheckedTextView) findViewById(R.id.checkedtext_off);
        offView.setOnClickListener(mOnClickListener);
        CheckedTextView oneTimeView = (CheckedTextView) findViewById(R.id.checkedtext_one_time);
        oneTimeView.setOnClickListener(mOnClickListener);
        CheckedTextView dailyView = (CheckedTextView) findViewById(R.id.checkedtext_daily);
        dailyView.setOnClickListener(mOnClickListener);

        // Exactly one item ends up checked, and OFF also covers the default branch.
        switch (mCondition) {
            case ONETIME:
                offView.setChecked(false);
                oneTimeView.setChecked(true);
                dailyView.setChecked(false);
                break;
            case DAILY:
                offView.setChecked(false);
                oneTimeView.setChecked(false);
                dailyView.setChecked(true);
                break;
            case OFF:
            default:
                offView.setChecked(true);
                oneTimeView.setChecked(false);
                dailyView.setChecked(false);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each picker change stores the new time and immediately republishes the result.
     */
    private final TimePicker.OnTimeChangedListener mOnTimeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker aTimePicker, int aHourOfDay, int aMinute) {
            mHour = aHourOfDay;
            mMinute = aMinute;
            setAlarmResult();
        }
    };

    /**
     * Tapping the item that is already checked returns early, so neither the condition nor the
     * result changes. Otherwise the tapped item is checked and the other two are cleared.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View aView) {
            final int vId = aView.getId();
            CheckedTextView v = (CheckedTextView)findViewById(vId);
            if (!v.isChecked()) {
                v.setChecked(true);
            } else {
                return;
            }
            switch (vId){
                case R.id.checkedtext_one_time:
                    mCondition = Condition.ONETIME;
                    ((CheckedTextView)findViewById(R.id.checkedtext_off)).setChecked(false);
                    ((CheckedTextView)findViewById(R.id.checkedtext_daily)).setChecked(false);
                    break;
                case R.id.checkedtext_daily:
                    mCondition = Condition.DAILY;
                    ((CheckedTextView)findViewById(R.id.checkedtext_off)).setChecked(false);
                    ((CheckedTextView)findViewById(R.id.checkedtext_one_time)).setChecked(false);
                    break;
                // Any id other than the one-time and daily items is treated as the off item and
                // maps to OFF.
                default:
                    mCondition = Condition.OFF;
                    ((CheckedTextView)findViewById(R.id.checkedtext_one_time)).setChecked(false);
                    ((CheckedTextView)findViewById(R.id.checkedtext_daily)).setChecked(false);
                    break;
            }
            setAlarmResult();
        }
    };

    /**
     * Builds a fresh result intent with the number, time and condition name but not snooze. Each
     * call replaces the previous result, so the caller receives whatever was set last.
     */
    private void setAlarmResult() {
        Intent intent = new Intent();
        intent.putExtra(SETTINGS_EXTRA_KEY_ADDITIONAL_NO, mAdditionalNo);
        intent.putExtra(SETTINGS_EXTRA_KEY_HOUR, mHour);
        intent.putExtra(SETTINGS_EXTRA_KEY_MINUTE, mMinute);
        intent.putExtra(SETTINGS_EXTRA_KEY_CONDITION, mCondition.name());
        setResult(RESULT_OK, intent);
    }
}
