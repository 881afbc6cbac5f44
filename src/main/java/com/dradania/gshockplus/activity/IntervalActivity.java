package com.dradania.gshockplus.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.Log;

/**
 * This is the interval activity.
 */
public class IntervalActivity extends GshockplusActivityBase {
    /**
     * ScreenType#INTERVAL will be set as a mScreenType.<br>
     */
    public IntervalActivity() {
        super(ScreenType.INTERVAL);
    }

    /**
     * Intent extra key holding the preference key of the interval to edit.
     *
     * @see com.dradania.gshockplus.util.GshockplusPrefs
     */
    public static final String EXTRA_INTERVAL_PREF_KEY = "extra_interval_pref_key";

    /**
     * Callback listener when the onCreate method of the class is called.
     *
     * @param aSavedInstanceState - If the activity is being re-initialized
     *            after previously being shut down then this Bundle contains the
     *            data it most recently supplied in onSaveInstanceState(Bundle).
     */
    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setContentView(R.layout.activity_interval);
        mIntervalListAdapter = new IntervalListAdapter();
        ListView listView = (ListView)findViewById(R.id.list_intervals);
        listView.setAdapter(mIntervalListAdapter);
        mIntervalPrefKey = getIntent().getStringExtra(IntervalActivity.EXTRA_INTERVAL_PREF_KEY);
        if(mIntervalPrefKey == null) {
            Log.w(Log.Tag.OTHER, "preference key is null.");
            // finish() only schedules the close and does not return, so the code below still runs
            // with a null key.
            finish();
        }
        // The stored interval must equal an entry of R.array.intervals to get a checkmark; a value
        // not in the array leaves every row unchecked.
        int interval = GshockplusPrefs.getInterval(IntervalActivity.this, mIntervalPrefKey);
        mIntervalListAdapter.setSelectedInterval(interval);
    }

    /**
     * localize interval by resource strings.
     *
     * @param aContext application context
     * @param aInterval interval
     * @return string of interval
     */
    public static String getIntervalStr(Context aContext, int aInterval) {
        // Only 5, 10 and 15 have strings. Any other value, including one in R.array.intervals,
        // throws from getView while the list is drawn.
        String interval = null;
        switch(aInterval) {
            case 5:
                interval = aContext.getString(R.string.minute_5);
                break;
            case 10:
                interval = aContext.getString(R.string.minute_10);
                break;
            case 15:
                interval = aContext.getString(R.string.minute_15);
                break;
            default:
                throw new RuntimeException("unknown value:" + aInterval);
        }
        return interval;
    }

    /**
     * This class is a adapter class, which is necessary to use list view.<br>
     */
    private class IntervalListAdapter extends BaseAdapter {
        /**
         * -1 means no row is checked. It stays -1 when the stored interval matches no array entry.
         */
        private int mSelectedPosition = -1;

        private final LayoutInflater mInflater =
            LayoutInflater.from(IntervalActivity.this);

        /**
         * Read once, when the adapter is built. Row positions index this array, so its order sets
         * the row order.
         */
        private final int[] mIntervals =
            getResources().getIntArray(R.array.intervals);

        public IntervalListAdapter() {
            super();
        }

        /**
         * Set selected position.
         *
         * @param aPosition
         *            selected position
         * @return selected interval value
         */
        public int setSelectedPosition(int aPosition) {
            // Takes a position, not a value. It has no bounds check, so a position outside the
            // array throws.
            mSelectedPosition = aPosition;
            return mIntervals[aPosition];
        }

        /**
         * Set selected interval value.
         *
         * @param aInterval
         *            selected interval
         */
        public void setSelectedInterval(int aInterval) {
            // Linear scan stops at the first match. With duplicate values, the earlier position
            // wins.
            for(int i = 0; i < mIntervals.length; i++){
                if(mIntervals[i] == aInterval) {
                    setSelectedPosition(i);
                    break;
                }
            }
        }

        /**
         * How many items are in the data set represented by this Adapter.<br>
         * see SDK document.
         */
        @Override
        public int getCount() {
            return mIntervals.length;
        }

        /**
         * Get the data item associated with the specified position in the
         * data set.<br>
         * see SDK document.
         */
        @Override
        public Object getItem(int aPosition) {
            return mIntervals[aPosition];
        }

        /**
         * Get the row id associated with the specified position in the
         * list.<br>
         * see SDK document.
         */
        @Override
        public long getItemId(int aPosition) {
            return aPosition;
        }

        /**
         * Get a View that displays the data at the specified position
         * in the data set. <br>
         * see SDK document.
         */
        @Override
        public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
            ViewGroup itemView;
            // Recycled rows are reused as they are. Text, check state and the listener below are
            // all reset every time, so no stale state carries over.
            if(aConvertView != null) {
                itemView = (ViewGroup)aConvertView;
            }
            else {
                itemView = (ViewGroup) mInflater
                    .inflate(R.layout.interval_list_item, null);
            }

            int interval = mIntervals[aPosition];

            CheckedTextView checkedTextInterval = (CheckedTextView) itemView
                    .findViewById(R.id.checkedtext_interval);
            checkedTextInterval.setText(getIntervalStr(
                    IntervalActivity.this, interval));

            boolean isChecked = (mSelectedPosition == aPosition);
            checkedTextInterval.setChecked(isChecked);

            // A new listener per bind ties the click to this row's current position. A recycled
            // view would otherwise keep the old row's position.
            checkedTextInterval.setOnClickListener(
                new ItemClickListener(aPosition));

            return itemView;
        }
    }

    /**
     * This class is necessary to get the selected item.<br>
     */
    private class ItemClickListener implements View.OnClickListener {
        private final int mPosition;
        public ItemClickListener(int aPosition) {
            mPosition = aPosition;
        }

        /**
         * @param aView
         *            The view that was clicked.
         */
        @Override
        public void onClick(View aView) {
            // The view's own checked state is not toggled here. notifyDataSetChanged redraws every
            // row from mSelectedPosition, so exactly one row shows a check.
            int interval = mIntervalListAdapter.setSelectedPosition(mPosition);
            mIntervalListAdapter.notifyDataSetChanged();
            // Saved on every click with no confirm step. Leaving the screen keeps the last choice.
            GshockplusPrefs.setInterval(IntervalActivity.this,
                    mIntervalPrefKey, interval);
        }

    }

    /**
     * Instance of IntervalListAdapter.
     */
    private IntervalListAdapter mIntervalListAdapter;
    private String mIntervalPrefKey;
}
