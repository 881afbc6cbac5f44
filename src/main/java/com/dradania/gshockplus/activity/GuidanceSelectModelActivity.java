/*
 * Lets the user pick a watch model before connecting a new one, then starts the connection guide
 * for that model and waits for its result. Each of the three buttons starts
 * GuidanceConnectionActivity with a fixed DeviceType. When the guide reports RESULT_START or
 * RESULT_DISCONNECTED, this screen opens TopActivity and finishes; any other result keeps it open.
 */
package com.dradania.gshockplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

/**
 * Model choice before connecting a new watch. The chosen type only picks the guide figure of
 * GuidanceConnectionActivity, which reads the real type from the watch once it connects.
 */
public class GuidanceSelectModelActivity extends GshockplusActivityBase {
	/**
	 * The only request started for a result here, so onActivityResult acts on nothing else.
	 */
	private static final int REQUEST_CODE_GUIDANCE_CONNECTION = 1;

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View aView) {
			// Each button maps to exactly one DeviceType; a click from any other view is ignored.
			switch (aView.getId()) {
			case R.id.button_select_2btn:
				startGuidanceConnectionActivity(DeviceType.GSHOCK_TYPE_B_2KEY);
				break;
			case R.id.button_select_3btn:
				startGuidanceConnectionActivity(DeviceType.GSHOCK_TYPE_B_3KEY);
				break;
			case R.id.button_select_gmix:
				startGuidanceConnectionActivity(DeviceType.GMIX_GBA_400);
				break;
			default:
				break;
			}
		}
	};

	public GuidanceSelectModelActivity() {
		super(ScreenType.GUIDANCE_SELECT_MODEL, ActivityType.KEEP);
	}

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.activity_guidance_select_model);
		findViewById(R.id.button_select_2btn).setOnClickListener(mOnClickListener);
		findViewById(R.id.button_select_3btn).setOnClickListener(mOnClickListener);
		findViewById(R.id.button_select_gmix).setOnClickListener(mOnClickListener);
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		super.onActivityResult(aRequestCode, aResultCode, aData);

		// A failed or cancelled connection leaves this screen open for another try.
		if (aRequestCode == REQUEST_CODE_GUIDANCE_CONNECTION) {
			// RESULT_START slides forward (in from the right), while RESULT_DISCONNECTED slides
			// back (in from the left).
			if (aResultCode == GuidanceConnectionActivity.RESULT_START) {
				startTopActivity(true);
			} else if (aResultCode == GuidanceConnectionActivity.RESULT_DISCONNECTED) {
				startTopActivity(false);
			}
		}
	}

	private void startGuidanceConnectionActivity(DeviceType aDeviceType) {
		Log.d(Tag.USER, "startGuidanceConnectionActivity deviceType=" + aDeviceType);
		Intent intent = new Intent(this, GuidanceConnectionActivity.class);
		intent.putExtra(GuidanceConnectionActivity.KEY_DEVICE_TYPE, aDeviceType);
		startActivityForResultUnMultiple(intent, REQUEST_CODE_GUIDANCE_CONNECTION);
		// Set right after starting so the slide applies to this transition rather than the default
		// one.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	private void startTopActivity(boolean aRightAnim) {
		Log.d(Tag.USER, "startTopActivity rightAnim=" + aRightAnim);
		Intent intent = new Intent(this, TopActivity.class);
		// CLEAR_TOP drops any screens above an existing TopActivity in the task, so the guidance
		// screens do not stay behind it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityUnMultiple(intent);
		// Finished before the transition is set, so Back from TopActivity does not return here and
		// the chosen slide covers both screens.
		finish();
		if (aRightAnim) {
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} else {
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
}
