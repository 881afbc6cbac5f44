package com.dradania.gshockplus.activity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * City(TimeZone) list view.<br>
 */
public final class CityListFragment extends Fragment {
	/** City list adapter. */
	private CityListAdapter mCityListAdapter = null;

	/** City list. */
	private ListView mCityListView;

	@Override
	public void onCreate(final Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		// Enable menu.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater aInflater,
			final ViewGroup aViewGroup, final Bundle aSavedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = aInflater.inflate(R.layout.fragment_city_list,
				aViewGroup, false);

		// The adapter is used to display the city list.
		mCityListAdapter = new CityListAdapter(aInflater);

		// Create city list.
		mCityListView = (ListView) rootView.findViewById(R.id.list_city);
		// Set list adapter.
		mCityListView.setAdapter(mCityListAdapter);
		// Set listener.
		mCityListView.setOnItemClickListener(mOnItemClickListener);

		// Set the behavior to allow only one item.
		mCityListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		return rootView;
	}

	@Override
	public void onActivityCreated(final Bundle aSavedInstanceState) {
		super.onActivityCreated(aSavedInstanceState);

		// The device type may still be unknown here; loadCityList then returns without loading,
		// and onServiceConnected repeats both steps once the service is up.
		setDeviceType();

		// Load city list.
		mCityListAdapter.loadCityList();
	}

	@Override
	public void onCreateOptionsMenu(final Menu aMenu,
			final MenuInflater aInflater) {
		aInflater.inflate(R.menu.action_menu_search, aMenu);

		SearchView searchView = (SearchView) aMenu.findItem(R.id.search_view)
				.getActionView();

		// The search icon is looked up by the framework's own view id at runtime, so the
		// instanceof check leaves the default icon in place when no such ImageView exists.
		View searchButton = searchView.findViewById(
				getIdentifier("android:id/search_button"));
		if (searchButton instanceof ImageView) {
			ImageView imageView = (ImageView)searchButton;
			imageView.setImageResource(R.drawable.icn_search_stated);
		}

		// Show hint message.
		searchView.setQueryHint(getString(R.string.query_city));
		// Set listener.
		searchView.setOnQueryTextListener(
				new SearchViewQueryTextListener(searchView));
	}

	/**
	 * Get ID Resource.
	 *
	 * @param aResourceId ID Name
	 * @return Integer
	 */
	private int getIdentifier(final String aResourceId) {
		// Passing null type and package works only because the name carries the full
		// "package:type/name" form, as in "android:id/search_button".
		return getResources().getIdentifier(aResourceId, null, null);
	}

	/**
	 * Call back of connecting the GattClientService.
	 * @param aService Connecting service.
	 **/
	public void onServiceConnected(final GattClientService aService) {
		setDeviceType();

		// Load city list.
		mCityListAdapter.loadCityList();
	}

	/**
	 * Set type of connecting device.<br>
	 */
	private void setDeviceType() {
		// Assumes the fragment is attached to a CityActivity; any other host fails the cast.
		CityActivity activity = (CityActivity) getActivity();
		GshockplusUtil.DeviceType deviceType = activity.getConnectedDeviceType();

		if (deviceType != null) {
			mCityListAdapter.setDeviceType(deviceType);
		}
	}

	/** Item click listener. */
	private final AdapterView.OnItemClickListener mOnItemClickListener =
			new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(final AdapterView<?> aParent, final View aView,
				final int aPosition, final long aId) {
            // Section header rows hold null, but isEnabled keeps them from being clicked, so
            // cityInfo is normally non-null here.
            CityInfo cityInfo = mCityListAdapter.getItem(aPosition);

            Log.d(Log.Tag.USER, "onClick city="
            		+ ((cityInfo == null) ? null : cityInfo.getCity()));

            CityActivity activity = (CityActivity) getActivity();
			activity.startCitySettingActivity(cityInfo);
		}
	};

	/**
	 * City list adapter.
	 */
	private class CityListAdapter extends BaseAdapter
			implements SectionIndexer {
		/** Inflater. */
		private final LayoutInflater mInflater;
		/** City list. */
        private final List<CityInfo> mCityList;
        /** City and section list. */
        private final List<CityInfo> mCityAndSectionList;
        /** The table for find the position from the section. */
        private final HashMap<String, Integer> mIndexer =
        		new HashMap<String, Integer>();
        /** The table for find the section from the position. */
        private final SparseIntArray mSectionForPosition = new SparseIntArray();
        /** Section. */
        private String[] mSections;
        /** The type of connecting device */
        private GshockplusUtil.DeviceType mDeviceType = null;

		/**
		 * Constructor.
		 * @param aInflater Inflater.
		 */
		public CityListAdapter(final LayoutInflater aInflater) {
			mInflater = aInflater;
	        mCityList = new ArrayList<CityInfo>();
	        mCityAndSectionList = new ArrayList<CityInfo>();
	        mSections = new String[0];
		}

		/**
		 * Set type of connecting device.<br>
		 * @param aDeviceType type of connecting device
		 */
		public void setDeviceType(final GshockplusUtil.DeviceType aDeviceType) {
			// Only the first non-null device type is kept; later calls cannot change which cities
			// are listed.
			if (mDeviceType == null) {
				mDeviceType = aDeviceType;
			}
		}

        /**
         * Set the style of ScrollBar visibility.
         * @param aEnable Is Set
         */
        private void showFastScroll(final boolean aEnable) {
			mCityListView.setScrollBarStyle(aEnable
					? View.SCROLLBARS_OUTSIDE_OVERLAY
					: View.SCROLLBARS_OUTSIDE_INSET);
			mCityListView.setFastScrollEnabled(aEnable);
			mCityListView.setFastScrollAlwaysVisible(aEnable);
        }

        /**
		 * City section data of reset.
		 */
		private void resetSectionData() {
			// Rebuilds mCityAndSectionList as the list actually shown: a null header row goes in
			// before each run of cities sharing an initial. Example: cities "Cairo, Chicago,
			// Dubai" give rows [null, Cairo, Chicago, null, Dubai], with mIndexer C=0, D=3 and
			// mSectionForPosition 0->0, 3->1.
			mCityAndSectionList.clear();
			mIndexer.clear();
			mSectionForPosition.clear();

			// count is the number of headers inserted so far, so i + count is the row position of
			// city i in the mixed list.
			int count = 0;
			String preInitial = "";
			final int size = mCityList.size();
			for (int i = 0; i < size; i++) {
				CityInfo city = mCityList.get(i);
				String initial;
				// UTC entries all share the "#" section rather than one taken from their name.
				if (city.isUtc()) {
	                initial = "#";
				} else {
					// Assumes every non-UTC city name is at least one character long.
					initial = city.getCity().substring(0, 1);
				}
				// Initials are compared ignoring case, so a new header is only started when the
				// letter changes; this relies on mCityList already being sorted so each initial
				// forms one run.
				if (!initial.equalsIgnoreCase(preInitial)) {
					mIndexer.put(initial, i + count);
					mSectionForPosition.put(i + count, count);
	                mCityAndSectionList.add(null);
					preInitial = initial;
					count++;
				}
				mCityAndSectionList.add(city);
			}

			// Index sorted in alphabetical order by keyword.
			List<String> sectionKeys = new ArrayList<String>(mIndexer.keySet());
			// Section titles are sorted as strings, while mSectionForPosition stores the order
			// headers were met in the list; the header text only matches when both orders agree.
			Collections.sort(sectionKeys);

			mSections = new String[sectionKeys.size()];
			sectionKeys.toArray(mSections);
        }

        /**
         * Load the city list from the Application class.<br>
         */
        public void loadCityList() {
			// Without a device type no city can be filtered, so the list is left as it was.
			if (mDeviceType == null) {
				return;
			}

        	// Always starts over from the full application list, which undoes any earlier
        	// addFilter.
        	mCityList.clear();

        	// Get city list.
        	GshockplusApplication application =
        			(GshockplusApplication) getActivity().getApplication();
        	List<CityInfo> cityList = application.getCityInfoList();
        	for (CityInfo city : cityList) {
				if (city.isEnableWT(mDeviceType)) {
					mCityList.add(city);
				}
			}

        	// Sort the city list.
        	Collections.sort(mCityList);

        	// Reset city section data.
        	resetSectionData();

        	// Enable ScrollBar.
        	showFastScroll(true);
        	notifyDataSetChanged();
        }

        /**
         * Add Filtering the city list.<br>
         * @param aFilter Filter String
         */
        public void addFilter(final String aFilter) {
        	// Filters the list currently shown rather than the full list, so this narrows a
        	// previous result and suits only queries that extend the previous one.
        	List<CityInfo> beforeCityList = new ArrayList<CityInfo>(mCityList);
        	mCityList.clear();

        	String query = GshockplusUtil.toLowerCase(aFilter);
        	for (CityInfo city : beforeCityList) {
				String cityName = GshockplusUtil.toLowerCase(city.getCity());
				String countryName = GshockplusUtil.toLowerCase(city.getCountry());
				// Matches a substring of either the city or the country name, after both sides are
				// lower-cased.
				if (cityName.contains(query) || countryName.contains(query)) {
					mCityList.add(city);
				}
			}

        	// Reset city section data.
        	resetSectionData();

        	// Disable ScrollBar.
        	showFastScroll(false);
        	notifyDataSetChanged();
        }

        // These methods are called from the parent class.
		@Override
		public int getCount() {
	        // Return number of City + number of Sections.
	        return mCityAndSectionList.size();
	    }

		@Override
	    public CityInfo getItem(final int aPosition) {
	        // Out-of-range positions return null, the same value used for section rows.
	        return (aPosition < 0 || mCityAndSectionList.size() <= aPosition)
	        		? null : mCityAndSectionList.get(aPosition);
	    }

		@Override
		public long getItemId(final int aPosition) {
			return aPosition;
		}

		@Override
		public boolean isEnabled(final int aPosition) {
			// Section header rows are not selectable.
			return getItem(aPosition) != null;
		}

		@Override
		public View getView(final int aPosition, final View aConvertView,
				final ViewGroup aParent) {
			View view = aConvertView;
			CityInfo data = getItem(aPosition);

			if (data == null) {
				// Get a view for Section.
				if (view == null
						|| view.getId() != R.layout.list_item_section) {
					view = mInflater.inflate(R.layout.list_item_section, null);
				}

				// Show Section name.
				TextView textView = (TextView) view.findViewById(
						R.id.text_section);
				// Header rows are only created in resetSectionData, which always records their
				// section index, so the lookup finds an entry.
				textView.setText(getSections()[mSectionForPosition.get(aPosition)]);

			} else {
				// Get a view for City.
				if (view == null
						|| view.getId() != R.layout.city_list_item) {
					view = mInflater.inflate(R.layout.city_list_item, null);
				}

				// Get the child views.
				ImageView imageView =
						(ImageView) view.findViewById(R.id.image_country);
				TextView textView = (TextView) view.findViewById(R.id.text_city);

				View nextImage = view.findViewById(R.id.image_next);
				nextImage.setVisibility(View.GONE);

				// The image of the country.
				String iconFile = data.getIconFileName();
				if (iconFile.isEmpty()) {
					imageView.setVisibility(View.INVISIBLE);
				} else {
					imageView.setVisibility(View.VISIBLE);
					int id = getResources().getIdentifier(iconFile,
							"drawable", getActivity().getPackageName());
					imageView.setImageResource(id);
				}

				// The name of the city.
				textView.setText(data.toString());
			}

			return view;
		}

		// These methods are used for the section.
		@Override
		public String[] getSections() {
		    return mSections;
		}

		@Override
		public int getPositionForSection(final int aSection) {
			// An out-of-range section maps to getCount(), one past the last row.
			return (aSection < 0 || mSections.length <= aSection)
					? getCount() : mIndexer.get(mSections[aSection]);

		}

		@Override
		public int getSectionForPosition(final int aPosition) {
			// The nearest header row at or above the position holds the section.
			int position = aPosition;
			while (position > 0 && mSectionForPosition.indexOfKey(position) < 0) {
				position--;
			}
			return mSectionForPosition.get(position);
		}
	}

	/**
	 * Listener for the Filtering of search text.<br>
	 */
	private class SearchViewQueryTextListener
			implements SearchView.OnQueryTextListener {
		/** SearchView. */
		private final SearchView mSearchView;
		/** Before text. */
		private String mBeforeText = null;

		/**
		 * Constructor.
		 * @param aSearchView SearchView
		 */
		public SearchViewQueryTextListener(final SearchView aSearchView) {
			mSearchView = aSearchView;
		}

		@Override
		public boolean onQueryTextSubmit(final String aQuery) {
			Log.d(Log.Tag.USER, "onQueryTextSubmit " + aQuery);

			// Close the software keyboard.
			InputMethodManager mgr =
					(InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
			return true;
		}

		@Override
		public boolean onQueryTextChange(final String aNewText) {
			Log.d(Log.Tag.USER, "onQueryTextChange " + aNewText);

			// Filtering.
			if (TextUtils.isEmpty(aNewText)) {
				// Reloading only when the previous text was non-empty avoids a needless reload on
				// repeated empty queries.
				if (!TextUtils.isEmpty(mBeforeText)) {
					// The search text was deleted.
					mCityListAdapter.loadCityList();
				}

			} else if ((mBeforeText != null)
					&& aNewText.contains(mBeforeText)) {
				// The search text was added.
				mCityListAdapter.addFilter(aNewText);

			} else {
				// The search text was otherwise changed, so filter from the full list.
				mCityListAdapter.loadCityList();
				mCityListAdapter.addFilter(aNewText);
			}

			mBeforeText = aNewText;
			// Returning false leaves the SearchView's default handling in place.
			return false;
		}
	}
}
