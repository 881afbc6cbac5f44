/*
 * Shows the watch's five alarms and its signal setting, reads them from the watch as one packed
 * byte array over the Casio watch features GATT service, and writes the edited array back. Once
 * the GATT client service connects, requestReadWFSforALM fetches the array, decodes each 4-byte
 * alarm record into AlarmsInfo and reveals the rows. Editing an alarm round-trips through
 * AlarmSettingsActivity, and onActivityResult re-encodes that record in place, while the signal
 * switch patches the signal bit directly. mSettingForAlarmValue is the shared state every edit
 * mutates, so bits this screen does not manage are sent back as read. mIsChanged tracks unsaved
 * edits so finish() can offer to write them before leaving.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

import java.util.Locale;

/**
 * ALARM setting
 */
public class AlarmActivity extends GshockplusActivityBase
    implements AlertDialogFragment.ICallback, AlertDialogFragment.IDismissListener {

  /**
   * Dialog numbers passed to the base class dialogs; only READ_ERROR_DIALOG_NO makes the
   * positive-button and dismiss callbacks close the screen, while the default number makes them do
   * nothing.
   */
  private static final int DEFAULT_DIALOG_NO = 0;
  private static final int READ_ERROR_DIALOG_NO = 1;

  /**
   * Hour unpadded, minute padded to two digits, e.g. hour 7 and minute 5 give "7:05".
   */
  private static final String TIME_FORMAT = "%d:%02d";

  /**
   * Milliseconds (20 s) a read or write may take before the timeout message reports an error.
   */
  private static final int REQUEST_TIMEOUT = 20 * 1000;

  /**
   * The signal flag is bit 0x80 of byte 0, which is also the condition byte of alarm 1, so the
   * signal masks and the condition masks must each leave the other's bits alone: 0x7f clears only
   * the signal bit.
   */
  private static final int SIGNAL_OFFSET_SETTING_FOR_ALARM_VALUE = 0;
  private static final byte SET_SIGNAL_ON_ALARM_VALUE = (byte)0x80;
  private static final byte SIGNAL_BITMASK_ON_ALARM_VALUE = (byte)0x80;
  private static final byte CLEAR_SET_SIGNAL_ON_ALARM_VALUE = (byte)0x7f;

  /**
   * Offsets within one 4-byte alarm record: condition flags at +0, hour at +2, minute at +3; byte
   * +1 is never read or written here. Bit 0x40 means the alarm is on, and bit 0x20 means one-time
   * when it is on.
   */
  private static final int CONDITION_OFFSET_ALARM = 0;
  private static final byte SET_ALARM_ON_CONDITION = (byte)0x40;
  private static final byte SET_ONE_TIME_ON_CONDITION = (byte)0x20;
  private static final byte ALARM_BITMASK_ON_CONDITION = (byte)0x40;
  private static final byte ONE_TIME_BITMASK_ON_CONDITION = (byte)0x20;
  /**
   * 0x9f is 1001 1111, so it clears bits 0x40 and 0x20 only, keeping the signal bit 0x80 and the
   * low bits; the shared byte 0 of alarm 1 therefore keeps its signal setting.
   */
  private static final byte CLEAR_SET_ALARM_ON_CONDITION = (byte)0x9f;
  private static final int HOUR_OFFSET_ALARM = 2;
  private static final int MINUTE_OFFSET_ALARM = 3;

  private static final int ALERM_NO_1 = 1;
  private static final int ALERM_NO_2 = 2;
  private static final int ALERM_NO_3 = 3;
  private static final int ALERM_NO_4 = 4;
  private static final int ALERM_NO_5 = 5;

  /**
   * Record N starts at 4 * (N - 1), so alarms 1 to 5 start at bytes 0, 4, 8, 12 and 16, and the
   * array must hold at least 20 bytes.
   */
  private static final int ONE_ALARM_BYTE_SIZE = 4;
  private static final int ALARM1_OFFSET_SETTING_FOR_ALARM_VALUE = ONE_ALARM_BYTE_SIZE * (ALERM_NO_1 - 1);
  private static final int ALARM2_OFFSET_SETTING_FOR_ALARM_VALUE = ONE_ALARM_BYTE_SIZE * (ALERM_NO_2 - 1);
  private static final int ALARM3_OFFSET_SETTING_FOR_ALARM_VALUE = ONE_ALARM_BYTE_SIZE * (ALERM_NO_3 - 1);
  private static final int ALARM4_OFFSET_SETTING_FOR_ALARM_VALUE = ONE_ALARM_BYTE_SIZE * (ALERM_NO_4 - 1);
  private static final int ALARM5_OFFSET_SETTING_FOR_ALARM_VALUE = ONE_ALARM_BYTE_SIZE * (ALERM_NO_5 - 1);

  /**
   * Raw settings array as returned by the watch read; it stays null until a successful read, and
   * the encode, signal and write paths index into it directly.
   */
  private byte[] mSettingForAlarmValue = null;

  /**
   * True while an edit has not yet been confirmed as written; finish() uses it to decide whether
   * to prompt before closing.
   */
  private boolean mIsChanged = false;

  /**
   * Decoded copy of the array used for display and for the editor; the decode and encode methods
   * keep it in step with mSettingForAlarmValue.
   */
  private final AlarmsInfo mAlarmsInfo = new AlarmsInfo();

  /**
   * Constructor
   */
  public AlarmActivity() {
    super(ScreenType.ALARM);
  }

  @Override
  protected void onCreate(Bundle aSavedInstanceState) {
    super.onCreate(aSavedInstanceState);

    setContentView(R.layout.activity_alarm);

    findViewById(R.id.layout_alarm1).setOnClickListener(mOnClickListener);
    findViewById(R.id.layout_alarm2).setOnClickListener(mOnClickListener);
    findViewById(R.id.layout_alarm3).setOnClickListener(mOnClickListener);
    findViewById(R.id.layout_alarm4).setOnClickListener(mOnClickListener);
    findViewById(R.id.layout_alarm5).setOnClickListener(mOnClickListener);
    findViewById(R.id.button_done).setOnClickListener(mOnClickListener);

    ((Switch)findViewById(R.id.switch_signal)).setOnCheckedChangeListener(mOnCheckedChangeListener);

    ((TextView)findViewById(R.id.text_alarm1)).setText(getString(R.string.alarm) + String.valueOf(ALERM_NO_1));
    ((TextView)findViewById(R.id.text_alarm2)).setText(getString(R.string.alarm) + String.valueOf(ALERM_NO_2));
    ((TextView)findViewById(R.id.text_alarm3)).setText(getString(R.string.alarm) + String.valueOf(ALERM_NO_3));
    ((TextView)findViewById(R.id.text_alarm4)).setText(getString(R.string.alarm) + String.valueOf(ALERM_NO_4));
    ((TextView)findViewById(R.id.text_alarm5)).setText(getString(R.string.alarm) + String.valueOf(ALERM_NO_5));

    // Time and condition texts stay hidden, and the progress indicator shown, until a successful
    // read fills them in.
    setVisibilityValue(View.INVISIBLE);

    showProgress(true);
  }

  /**
   * The read can only start once the GATT client service is bound, since it needs the service
   * instance.
   */
  @Override
  protected void onServiceConnected(GattClientService aService) {
    requestReadWFSforALM(aService);
  }

  /**
   * Only the read-error dialog leads to closing; the write dialogs use DEFAULT_DIALOG_NO and fall
   * through to nothing.
   */
  @Override
  public void onClickPositiveButton(int aDialogNumber) {
    switch(aDialogNumber) {
    case READ_ERROR_DIALOG_NO:
      finish();
      break;
    default:
      break;
    }
  }

  /**
   * Dismissing the read-error dialog closes the screen too, the same as its positive button.
   */
  @Override
  public void onDismiss(int aDialogNumber) {
    switch(aDialogNumber) {
    case READ_ERROR_DIALOG_NO:
      finish();
      break;
    default:
      break;
    }
  }

  /**
   * Leaves at once when there is no service or the watch is not connected, since nothing could be
   * written; otherwise, with pending edits, asks whether to write or discard them first.
   */
  @Override
  public void finish() {
    GattClientService gattClientService = getGattClientService();
    if((gattClientService == null) ||
        (gattClientService.getConnectionState() != GattClientService.ConnectionState.CONNECTED)) {
      super.finish();
    } else {
      if(mIsChanged) {
        showSetWatchAlertDialog(new View.OnClickListener() {
          @Override
          public void onClick(View aView) {
            switch(aView.getId()) {
            case R.id.button_set:
              // Writing does not close the screen; the write callback shows a success or error
              // dialog and clears mIsChanged only on success.
              requestWriteWFSforALM();
              break;
            case R.id.button_destruct:
              // Calls the base class finish directly so this override is not re-entered and the
              // prompt is not shown again.
              AlarmActivity.super.finish();
              break;
            default:
              break;
            }
          }
        });
      } else {
        super.finish();
      }
    }
  }

  /**
   * Toggles only the per-alarm time and condition texts; the alarm labels and the signal switch
   * stay visible.
   */
  private void setVisibilityValue(int aVisibility) {
    findViewById(R.id.text_alarm1_time).setVisibility(aVisibility);
    findViewById(R.id.text_alarm1_condition).setVisibility(aVisibility);
    findViewById(R.id.text_alarm2_time).setVisibility(aVisibility);
    findViewById(R.id.text_alarm2_condition).setVisibility(aVisibility);
    findViewById(R.id.text_alarm3_time).setVisibility(aVisibility);
    findViewById(R.id.text_alarm3_condition).setVisibility(aVisibility);
    findViewById(R.id.text_alarm4_time).setVisibility(aVisibility);
    findViewById(R.id.text_alarm4_condition).setVisibility(aVisibility);
    findViewById(R.id.text_alarm5_time).setVisibility(aVisibility);
    findViewById(R.id.text_alarm5_condition).setVisibility(aVisibility);
  }

  /**
   * The five alarm rows open the editor for their alarm, and the done button writes the whole
   * array to the watch.
   */
  private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View aView) {
      int id = aView.getId();
      switch(id) {
      case R.id.layout_alarm1:
      case R.id.layout_alarm2:
      case R.id.layout_alarm3:
      case R.id.layout_alarm4:
      case R.id.layout_alarm5:
        onClickAlarm(id);
        break;
      case R.id.button_done:
        onClickDone();
        break;
      default:
        break;
      }
    }
  };

  private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener
      = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton aButtonView, boolean aIsChecked) {
      switch(aButtonView.getId()) {
      case R.id.switch_signal:
        onClickSignal(aIsChecked);
        // Any change event marks the state dirty, including one raised when
        // updateDisplayOfAlarmInfo calls setChecked with a different value; this is why the read
        // path clears mIsChanged after refreshing the display.
        mIsChanged = true;
        break;
      default:
        break;
      }
    }
  };

  private final class AlarmsInfo {
    private final AlarmInfo mAlarm1 = new AlarmInfo(false);
    private final AlarmInfo mAlarm2 = new AlarmInfo(false);
    private final AlarmInfo mAlarm3 = new AlarmInfo(false);
    private final AlarmInfo mAlarm4 = new AlarmInfo(false);
    /**
     * Only alarm 5 is created with snooze set; the flag is fixed for the life of each record and
     * is passed to the editor.
     */
    private final AlarmInfo mAlarm5 = new AlarmInfo(true);
    private boolean mSignal = false;

    private AlarmInfo getAlarm1() {
      return mAlarm1;
    }

    private AlarmInfo getAlarm2() {
      return mAlarm2;
    }

    private AlarmInfo getAlarm3() {
      return mAlarm3;
    }

    private AlarmInfo getAlarm4() {
      return mAlarm4;
    }

    private AlarmInfo getAlarm5() {
      return mAlarm5;
    }

    private boolean getSignal() {
      return mSignal;
    }

    private void setSignal(boolean aSignal) {
      mSignal = aSignal;
    }
  }

  private final class AlarmInfo {
    private int mHour = 0;
    private int mMinute = 0;
    /**
     * Starts as OFF at 0:00 until decoded from the watch's bytes.
     */
    private AlarmSettingsActivity.Condition mCondition = AlarmSettingsActivity.Condition.OFF;
    private final boolean mSnooze;

    private AlarmInfo(boolean aSnooze) {
      mSnooze = aSnooze;
    }

    private int getHour() {
      return mHour;
    }

    private void setHour(int aHour) {
      this.mHour = aHour;
    }

    private int getMinute() {
      return mMinute;
    }

    private void setMinute(int aMinute) {
      this.mMinute = aMinute;
    }

    private AlarmSettingsActivity.Condition getCondition() {
      return mCondition;
    }

    private void setCondition(AlarmSettingsActivity.Condition aCondition) {
      mCondition = aCondition;
    }

    private boolean isSnooze() {
      return mSnooze;
    }
  }

  /**
   * Copies every record and the signal flag into the views; setChecked raises the switch listener
   * only when the checked state actually changes.
   */
  private void updateDisplayOfAlarmInfo() {
    AlarmInfo alarm = mAlarmsInfo.getAlarm1();
    ((TextView)findViewById(R.id.text_alarm1_time)).setText(getTimeString(alarm));
    ((TextView)findViewById(R.id.text_alarm1_condition)).setText(getConditionString(alarm));

    alarm = mAlarmsInfo.getAlarm2();
    ((TextView)findViewById(R.id.text_alarm2_time)).setText(getTimeString(alarm));
    ((TextView)findViewById(R.id.text_alarm2_condition)).setText(getConditionString(alarm));

    alarm = mAlarmsInfo.getAlarm3();
    ((TextView)findViewById(R.id.text_alarm3_time)).setText(getTimeString(alarm));
    ((TextView)findViewById(R.id.text_alarm3_condition)).setText(getConditionString(alarm));

    alarm = mAlarmsInfo.getAlarm4();
    ((TextView)findViewById(R.id.text_alarm4_time)).setText(getTimeString(alarm));
    ((TextView)findViewById(R.id.text_alarm4_condition)).setText(getConditionString(alarm));

    alarm = mAlarmsInfo.getAlarm5();
    ((TextView)findViewById(R.id.text_alarm5_time)).setText(getTimeString(alarm));
    ((TextView)findViewById(R.id.text_alarm5_condition)).setText(getConditionString(alarm));

    ((Switch)findViewById(R.id.switch_signal)).setChecked(mAlarmsInfo.getSignal());
  }

  private String getTimeString(AlarmInfo aAlarmInfo) {
    return String.format(Locale.getDefault(), TIME_FORMAT,
      aAlarmInfo.getHour(), aAlarmInfo.getMinute());
  }

  /**
   * Any condition other than ONETIME or DAILY, including OFF, shows the off text.
   */
  private String getConditionString(AlarmInfo aAlarmInfo) {
    String ret;
    switch(aAlarmInfo.getCondition()) {
    case ONETIME:
      ret = getString(R.string.one_time);
      break;
    case DAILY:
      ret = getString(R.string.daily);
      break;
    default:
      ret = getString(R.string.alarm_off);
      break;
    }
    return ret;
  }

  /**
   * Passes the chosen alarm's number and current values to AlarmSettingsActivity; the number comes
   * back in the result and selects which record to update. The condition travels as its enum name.
   */
  private void onClickAlarm(int aId) {

    int alermNo = 0;
    AlarmInfo info = null;
    switch(aId) {
    case R.id.layout_alarm1:
      info = mAlarmsInfo.getAlarm1();
      alermNo = ALERM_NO_1;
      break;
    case R.id.layout_alarm2:
      info = mAlarmsInfo.getAlarm2();
      alermNo = ALERM_NO_2;
      break;
    case R.id.layout_alarm3:
      info = mAlarmsInfo.getAlarm3();
      alermNo = ALERM_NO_3;
      break;
    case R.id.layout_alarm4:
      info = mAlarmsInfo.getAlarm4();
      alermNo = ALERM_NO_4;
      break;
    case R.id.layout_alarm5:
      info = mAlarmsInfo.getAlarm5();
      alermNo = ALERM_NO_5;
      break;
    default:
      break;
    }

    if(info != null) {
      Intent intent = new Intent(this, AlarmSettingsActivity.class);
      intent.putExtra("alarm_additional_no", alermNo);
      intent.putExtra("alarm_hour", info.getHour());
      intent.putExtra("alarm_minute", info.getMinute());
      intent.putExtra("alarm_condition", info.getCondition().name());
      intent.putExtra("alarm_snooze", info.isSnooze());
      startActivityForResultUnMultiple(intent, AlarmSettingsActivity.REQUEST_ALARMINFO);
    }
  }

  /**
   * The alarm number in the extras, not the request code, selects the record; a missing or unknown
   * number (default 0) leaves everything unchanged.
   */
  @Override
  protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
    if(aResultCode == RESULT_OK) {
      Bundle extras = aData.getExtras();
      if(extras != null) {
        AlarmInfo info = null;
        // Stays 0 for alarm 1, whose record also starts at byte 0.
        int offsetSettingForAlarmValue = 0;

        int alermNo = extras.getInt("alarm_additional_no", 0);

        switch(alermNo) {
        case ALERM_NO_1:
          info = mAlarmsInfo.getAlarm1();
          break;
        case ALERM_NO_2:
          info = mAlarmsInfo.getAlarm2();
          offsetSettingForAlarmValue = ALARM2_OFFSET_SETTING_FOR_ALARM_VALUE;
          break;
        case ALERM_NO_3:
          info = mAlarmsInfo.getAlarm3();
          offsetSettingForAlarmValue = ALARM3_OFFSET_SETTING_FOR_ALARM_VALUE;
          break;
        case ALERM_NO_4:
          info = mAlarmsInfo.getAlarm4();
          offsetSettingForAlarmValue = ALARM4_OFFSET_SETTING_FOR_ALARM_VALUE;
          break;
        case ALERM_NO_5:
          info = mAlarmsInfo.getAlarm5();
          offsetSettingForAlarmValue = ALARM5_OFFSET_SETTING_FOR_ALARM_VALUE;
          break;
        default:
          break;
        }
        if(info != null) {
          info.setHour(extras.getInt("alarm_hour", 0));
          info.setMinute(extras.getInt("alarm_minute", 0));
          // The condition comes back as an enum name and is parsed with valueOf; when that extra
          // is absent, ALARM_CONDITION_DEFAULT is parsed instead.
          info.setCondition(AlarmSettingsActivity.Condition.valueOf(extras.getString(
              "alarm_condition", AlarmSettingsActivity.ALARM_CONDITION_DEFAULT)));
          // Re-encodes only this alarm's 4-byte record into the raw array, so the next write
          // carries the edit; the display is then refreshed from the decoded copy.
          setToSettingForAlarmValue(info, offsetSettingForAlarmValue);
          updateDisplayOfAlarmInfo();
          mIsChanged = true;
        }
      }
    }
  }

  /**
   * Decodes one record. A condition byte of 0x60 has 0x40 and 0x20 set, giving ONETIME; 0x40 alone
   * gives DAILY; 0x20 alone or 0x00 gives OFF, because the one-time bit is looked at only when the
   * on bit is set. Hour and minute bytes are copied as signed values.
   */
  private void setFromSettingForAlarmValue(AlarmInfo aInfo, int aOffsetSettingForAlarmValue) {
    // Both the byte and the mask are promoted to int with the same sign extension, so comparing
    // the masked value with the mask tests just that bit.
    if((mSettingForAlarmValue[CONDITION_OFFSET_ALARM + aOffsetSettingForAlarmValue]
        & ALARM_BITMASK_ON_CONDITION) == ALARM_BITMASK_ON_CONDITION) {
      if((mSettingForAlarmValue[CONDITION_OFFSET_ALARM + aOffsetSettingForAlarmValue]
          & ONE_TIME_BITMASK_ON_CONDITION) == ONE_TIME_BITMASK_ON_CONDITION) {
        aInfo.setCondition(AlarmSettingsActivity.Condition.ONETIME);
      } else {
        aInfo.setCondition(AlarmSettingsActivity.Condition.DAILY);
      }
    } else {
      aInfo.setCondition(AlarmSettingsActivity.Condition.OFF);
    }
    aInfo.setHour(mSettingForAlarmValue[HOUR_OFFSET_ALARM + aOffsetSettingForAlarmValue]);
    aInfo.setMinute(mSettingForAlarmValue[MINUTE_OFFSET_ALARM + aOffsetSettingForAlarmValue]);
  }

  /**
   * Encodes one record in place by first clearing the on and one-time bits, then setting 0x60 for
   * ONETIME or 0x40 for DAILY, and leaving both clear for OFF. For example, byte 0 holding 0xC0
   * (signal on, daily) set to ONETIME becomes 0x80 after clearing and 0xE0 after setting. Hour and
   * minute are narrowed to bytes, keeping their low 8 bits.
   */
  private void setToSettingForAlarmValue(AlarmInfo aInfo, int aOffsetSettingForAlarmValue) {
    mSettingForAlarmValue[CONDITION_OFFSET_ALARM + aOffsetSettingForAlarmValue] &=
        CLEAR_SET_ALARM_ON_CONDITION;
    switch(aInfo.getCondition()) {
    case ONETIME:
      mSettingForAlarmValue[CONDITION_OFFSET_ALARM + aOffsetSettingForAlarmValue] |=
          (SET_ALARM_ON_CONDITION | SET_ONE_TIME_ON_CONDITION);
      break;
    case DAILY:
      mSettingForAlarmValue[CONDITION_OFFSET_ALARM + aOffsetSettingForAlarmValue] |=
          SET_ALARM_ON_CONDITION;
      break;
    default:
      break;
    }
    mSettingForAlarmValue[HOUR_OFFSET_ALARM + aOffsetSettingForAlarmValue]
        = (byte)aInfo.getHour();
    mSettingForAlarmValue[MINUTE_OFFSET_ALARM + aOffsetSettingForAlarmValue]
        = (byte)aInfo.getMinute();
  }

  /**
   * Mirrors the switch into both the decoded flag and bit 0x80 of byte 0, clearing the bit first
   * and setting it only when checked; the rest of that byte, alarm 1's condition, is kept.
   */
  private void onClickSignal(boolean aIsChecked) {
    mAlarmsInfo.setSignal(aIsChecked);

    mSettingForAlarmValue[SIGNAL_OFFSET_SETTING_FOR_ALARM_VALUE] &= CLEAR_SET_SIGNAL_ON_ALARM_VALUE;
    if(aIsChecked) {
      mSettingForAlarmValue[SIGNAL_OFFSET_SETTING_FOR_ALARM_VALUE] |= SET_SIGNAL_ON_ALARM_VALUE;
    }
  }

  private void onClickDone() {
    requestWriteWFSforALM();
  }

  /**
   * Reads the settings array from the watch with a 20 s timeout. The delayed message with what 1
   * acts as a one-shot token: once the timeout delivers it or the response removes it, the other
   * path finds no pending message and does nothing.
   */
  private void requestReadWFSforALM(GattClientService aGattClientService) {
    Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSforALM");
    final RemoteCasioWatchFeaturesService service = aGattClientService.getCasioWatchFeaturesService();
    if(service == null) {
      Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
      // Without the features service the read fails at once with GATT_REQUEST_NOT_SUPPORTED, and
      // the read-error dialog then closes the screen.
      showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
    } else {
      // Report an error if the watch does not respond within the timeout
      final Handler handler = new Handler() {
        // Runs only when no response arrived within REQUEST_TIMEOUT; delivering the message also
        // takes it off the queue, so a later response sees hasMessages(1) false and is ignored.
        @Override
        public void handleMessage(Message aMessage) {
          if((aMessage.what == 1)) {
            showReadErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
          }
        }
      };
      handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

      service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
        @Override
        public void onReadSettingForALM(final int aStatus, final byte[] aValue) {
          // The listener removes itself on the first read callback, even a late one, so it handles
          // a single response.
          service.removeListener(this);
          // Acts only while the timeout message is still queued; removing it stops the timeout
          // error from also showing.
          if(handler.hasMessages(1)) {
            handler.removeMessages(1);
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if(aStatus == BluetoothGatt.GATT_SUCCESS) {
                  showProgress(false);
                  mSettingForAlarmValue = aValue;
                  // The signal flag is only ever set to true here; a clear bit leaves it at its
                  // initial false.
                  if((mSettingForAlarmValue[SIGNAL_OFFSET_SETTING_FOR_ALARM_VALUE]
                      & SIGNAL_BITMASK_ON_ALARM_VALUE) == SET_SIGNAL_ON_ALARM_VALUE) {
                    mAlarmsInfo.setSignal(true);
                  }
                  setFromSettingForAlarmValue(mAlarmsInfo.getAlarm1(), ALARM1_OFFSET_SETTING_FOR_ALARM_VALUE);
                  setFromSettingForAlarmValue(mAlarmsInfo.getAlarm2(), ALARM2_OFFSET_SETTING_FOR_ALARM_VALUE);
                  setFromSettingForAlarmValue(mAlarmsInfo.getAlarm3(), ALARM3_OFFSET_SETTING_FOR_ALARM_VALUE);
                  setFromSettingForAlarmValue(mAlarmsInfo.getAlarm4(), ALARM4_OFFSET_SETTING_FOR_ALARM_VALUE);
                  setFromSettingForAlarmValue(mAlarmsInfo.getAlarm5(), ALARM5_OFFSET_SETTING_FOR_ALARM_VALUE);
                  updateDisplayOfAlarmInfo();

                  setVisibilityValue(View.VISIBLE);

                  // Cleared after updateDisplayOfAlarmInfo because setChecked there can fire the
                  // switch listener, which would otherwise mark the freshly read values as
                  // changed.
                  mIsChanged = false;
                } else {
                  showReadErrorDialog(aStatus);
                }
              }
            });
          }
        }
      });
      // The listener and the timeout are armed before the read is issued, so a fast reply is not
      // missed.
      service.readCasioSettingForALM();
    }
  }

  /**
   * May be called from the timeout handler or the service callback, so the dialog work is posted
   * to the UI thread; READ_ERROR_DIALOG_NO makes closing this dialog finish the screen.
   */
  private void showReadErrorDialog(final int aStatus) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        showProgress(false);
        showReadErrorDialog(aStatus, READ_ERROR_DIALOG_NO);
      }
    });
  }

  /**
   * Sends the whole raw array, not just the changed records, using the same timeout-token pattern
   * as the read. Success clears mIsChanged and shows the success dialog; a timeout or a
   * non-success status shows the write error dialog and leaves the screen open.
   */
  private void requestWriteWFSforALM() {
    Log.d(Log.Tag.BLUETOOTH, "start requestWriteWFSforALM");
    GattClientService gattClientService = getGattClientService();
    if(gattClientService == null) {
      Log.d(Log.Tag.BLUETOOTH, "not found GattClientService.");
      showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
    } else {
      final RemoteCasioWatchFeaturesService service = gattClientService.getCasioWatchFeaturesService();
      if(service == null) {
        Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
        showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
      } else {
        // Progress stays visible until the callback or the timeout hides it.
        showProgress(true);
        // Report an error if the watch does not respond within the timeout
        final Handler handler = new Handler() {
          @Override
          public void handleMessage(Message aMessage) {
            if((aMessage.what == 1)) {
              showProgress(false);
              showWriteErrorDialog(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            }
          }
        };
        handler.sendEmptyMessageDelayed(1, REQUEST_TIMEOUT);

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
          @Override
          public void onWriteSettingForALM(final int aStatus) {
            // As in the read, the listener handles only the first write callback.
            service.removeListener(this);
            if(handler.hasMessages(1)) {
              handler.removeMessages(1);
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  showProgress(false);
                  if(aStatus == BluetoothGatt.GATT_SUCCESS) {
                    // Only a confirmed write clears the dirty flag, so leaving after a failed
                    // write still prompts.
                    mIsChanged = false;
                    showWriteSuccessDialog();
                  } else {
                    showWriteErrorDialog(aStatus);
                  }
                }
              });
            }
          }
        });
        service.writeCasioSettingForALM(mSettingForAlarmValue);
      }
    }
  }

  /**
   * Write outcomes use DEFAULT_DIALOG_NO, so their dialogs never close the screen.
   */
  private void showWriteErrorDialog(final int aStatus) {
    showWriteErrorDialog(aStatus, DEFAULT_DIALOG_NO);
  }

  private void showWriteSuccessDialog() {
    showWriteSuccessDialog(DEFAULT_DIALOG_NO);
  }
}
