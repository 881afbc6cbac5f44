package com.dradania.gshockplus.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusUtil;

import java.util.Calendar;

/**
 * A digital clock view that shows the time of a city, updated every second.
 */
public class DigitalClockView extends TextView {

    /**
     * One minute in milliseconds, which is 60000.
     */
    private static final long ONE_MINUTE = 60L * 1000;

    private static final CharSequence FORMAT_24_HOUR = "HH:mm:ss";

    /** city infomation */
    private CityInfo mCityInfo = null;

    private GshockplusUtil.DeviceType mDeviceType = null;

    /** the time of the previous tick */
    private long mBeforeTime = 0L;

    private boolean mIsEnabledSummerTime = false;

    /** the view of DST */
    private View mDstImage = null;

    private TextView mUtcValueView = null;

    /** define AttachedToWindow */
    private boolean mAttached = false;

    /** time display ticker */
    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            long now = TimeCorrectInfo.getInstance().currentTimeMillis();
            // Summer time is rechecked only when this tick falls in a different minute bucket than
            // the last one. For example, 119500 gives bucket 1 and 120500 gives bucket 2, so it is
            // rechecked. Since mBeforeTime starts at 0, the first tick with a city always checks.
            if (mCityInfo != null && (((now / ONE_MINUTE) - (mBeforeTime / ONE_MINUTE)) != 0)) {
                boolean isSummerTime = mCityInfo.isSummerTime(getContext(), mDeviceType);
                if (mIsEnabledSummerTime != isSummerTime) {
                    // summer time changed with the passage of time
                    setSummerTime(isSummerTime);
                    // This must follow setSummerTime, because setTimeZone reads
                    // mIsEnabledSummerTime.
                    setTimeZone(mCityInfo.getTimeZoneString(mDeviceType));
                }
            }
            onTimeChanged(now);
            mBeforeTime = now;

            long next = now;
            // This aligns the next tick to the next whole second. For example, now=12345 gives
            // next=13000, a delay of 655 ms. When now is already on a second, the delay is a full
            // 1000 ms.
            next += (1000 - now % 1000);

            // The chain reposts itself only while attached. onDetachedFromWindow removes the
            // pending post.
            getHandler().postDelayed(mTicker, next - now);
        }
    };

    /** Date/Time */
    private final Calendar mTime = TimeCorrectInfo.getCommonCalendar();

    /**
     * constructor.
     * @param aContext context
     * @param aAttrs attributes
     * @param aDefStyle default style
     */
    public DigitalClockView(final Context aContext, final AttributeSet aAttrs, final int aDefStyle) {
        super(aContext, aAttrs, aDefStyle);
    }

    /**
     * constructor.
     * @param aContext context
     */
    public DigitalClockView(final Context aContext) {
        this(aContext, null);
    }

    /**
     * constructor.
     * @param aContext context
     * @param aAttrs attributes
     */
    public DigitalClockView(final Context aContext, final AttributeSet aAttrs) {
        this(aContext, aAttrs, 0);
    }

    /**
     * Set the city information.
     *
     * @param aCityInfo a city information
     * @param aDeviceType device type of watch
     */
    public void setCityInfo(final CityInfo aCityInfo, final GshockplusUtil.DeviceType aDeviceType) {
        mCityInfo = aCityInfo;
        mDeviceType = aDeviceType;
        // aCityInfo must be non-null. As in the ticker, summer time is set before the zone because
        // the zone depends on it.
        setSummerTime(aCityInfo.isSummerTime(getContext(), aDeviceType));
        setTimeZone(aCityInfo.getTimeZoneString(aDeviceType));
        // Time Update
        onTimeChanged(TimeCorrectInfo.getInstance().currentTimeMillis());
    }

    /**
     * Set the view of DST.
     *
     * @param aView view of DST
     */
    public void setDstImage(final View aView) {
        mDstImage = aView;
    }

    public void setUtcValueView(final TextView aView) {
        mUtcValueView = aView;
    }

    /**
     * Set the time zone.
     *
     * @param aTimeZoneString the time zone
     */
    private void setTimeZone(final String aTimeZoneString) {
        String timeZoneString = aTimeZoneString;
        if (mIsEnabledSummerTime) {
            // Under summer time, the zone string is converted to its numeric value, shifted by 4
            // and converted back. Both the calendar and the UTC label use the shifted string.
            int timeZone = RemoteCasioWatchFeaturesService.getTimeZone(aTimeZoneString);
            timeZoneString = RemoteCasioWatchFeaturesService.getTimeZone(timeZone+4);
        }
        
        mTime.setTimeZone(TimeCorrectInfo.getCommonTimeZoneGMT(timeZoneString));
        if(null != mUtcValueView){
            mUtcValueView.setText(timeZoneString);
        }
    }

    /**
     * Set summer time.
     *
     * @param aEnabled if it is true,Summer Time
     */
    private void setSummerTime(final boolean aEnabled) {
        mIsEnabledSummerTime = aEnabled;
        if (mDstImage != null) {
            mDstImage.setVisibility(aEnabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // This guard keeps repeated attach calls from starting a second self-posting ticker chain.
        if (!mAttached) {
            mAttached = true;
            mTicker.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mAttached) {
            getHandler().removeCallbacks(mTicker);
            mAttached = false;
        }
    }

    /**
     * Update the display time
     */
    private void onTimeChanged(final long aNow) {
        mTime.setTimeInMillis(aNow);
        // The time is always formatted as 24-hour, regardless of the system 12/24-hour setting.
        setText(DateFormat.format(FORMAT_24_HOUR, mTime));
    }
}
