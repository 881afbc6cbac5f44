package com.dradania.gshockplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dradania.gshockplus.R;

/**
 * A view class to display the radio signal strength as levels 0 to 5.
 */
public final class RadioFieldStrengthView extends LinearLayout {

    /**
     * Bar i is visible when the level exceeds i, so level n shows the first n bars. The layout
     * must contain all five IDs, or findViewById returns null.
     */
    private static final int[] STRANGTH_VIEW_IDS = {
        R.id.image_strength1, R.id.image_strength2, R.id.image_strength3,
        R.id.image_strength4, R.id.image_strength5
    };

    /**
     * Each threshold is an inclusive lower bound, 10 apart, from level 1 up to level 5.
     */
    private static final int RSSI_LV1 = -100;
    private static final int RSSI_LV2 = -90;
    private static final int RSSI_LV3 = -80;
    private static final int RSSI_LV4 = -70;
    private static final int RSSI_LV5 = -60;

    private int mStrangth = 0;

    /**
     * Creates an instance.
     * 
     * @param aContext Context
     */
    public RadioFieldStrengthView(final Context aContext) {
        super(aContext);
    }

    /**
     * Creates an instance.
     * 
     * @param aContext Context
     * @param aAttr AttributeSet
     */
    public RadioFieldStrengthView(final Context aContext, final AttributeSet aAttr) {
        super(aContext, aAttr);
    }

    /**
     * Creates an instance.
     * 
     * @param aContext Context
     * @param aAttr AttributeSet
     * @param defStyle style
     */
    public RadioFieldStrengthView(final Context aContext, final AttributeSet aAttr,
            final int defStyle) {
        super(aContext, aAttr, defStyle);
    }

    /**
     * Sets an array of RSSI(Received Signal Strength Indicator). <br/>
     * The lower (aRssiArray[0] < RSSI_LV1) is a level 0, and higher(aRssiArray[0] >= RSSI_LV5)
     * level 5.
     * 
     * @param aRssiArray RSSI array; only aRssiArray[0] is used. <br/>
     * If null or length == 0, display level 0.
     */
    public void setRssiArray(final int[] aRssiArray) {
        // A missing or empty array shows level 0, with all bars hidden.
        if (aRssiArray == null || aRssiArray.length == 0) {
            mStrangth = 0;
        } else {
            int rssi = aRssiArray[0];
            // The checks run from the highest threshold down, and the first one met wins. For
            // example, -75 gives 3, -100 gives 1 and -101 gives 0.
            if (rssi >= RSSI_LV5) {
                mStrangth = 5;
            } else if (rssi >= RSSI_LV4) {
                mStrangth = 4;
            } else if (rssi >= RSSI_LV3) {
                mStrangth = 3;
            } else if (rssi >= RSSI_LV2) {
                mStrangth = 2;
            } else if (rssi >= RSSI_LV1) {
                mStrangth = 1;
            } else {
                mStrangth = 0;
            }
        }
        updateStrengthView();
    }

    private void updateStrengthView() {
        int strangth = mStrangth;
        for (int i = 0; i < STRANGTH_VIEW_IDS.length; i++) {
            findViewById(STRANGTH_VIEW_IDS[i]).setVisibility(strangth > i ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
