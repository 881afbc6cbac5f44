/*
 * Shows the watches known to the GATT client service in two sections, unpaired ("new") and paired,
 * and keeps both current while the screen is open. When the service connects, requestLayout sorts
 * the service's watch list by connected time and splits it by paired flag into two
 * WatchListAdapter instances, which rebuild their LinearLayout rows directly. A listener updates
 * rows on connection, advertise and Bluetooth state changes, and a Handler task polls the
 * service's devices connected on FW every five seconds. Auto-connection is disabled while the
 * screen is in the foreground and restored on pause.
 */
package com.dradania.gshockplus.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ManagementWatchesActivity extends GshockplusActivityBase {

	/**
	 * Request code for the detail screen; when it returns, onActivityResult rebuilds both lists
	 * whatever the result code.
	 */
	private static final int REQUEST_MANAGEMENT_WATCH_DETAIL_ACTIVITY = 1;

	/**
	 * Delay in milliseconds for Handler.postDelayed, so the FW poll runs every 5 seconds.
	 */
	private static final long UPDATE_CONNECTED_DEVICES_ON_FW_INTERVAL = 5000;

	private WatchListAdapter mNewWatchListAdapter;
	private WatchListAdapter mPairedWatchListAdapter;
	/**
	 * Stays null until requestLayout reads it from the service; getView uses it to pick the link
	 * icon and the enabled text colour.
	 */
	private BluetoothDevice mConnectedDevice = null;
	/**
	 * Last snapshot of devices connected on FW, compared against the service on each poll so rows
	 * are rebuilt only when the set changes.
	 */
	private final List<BluetoothDevice> mConnectedDevicesOnFW = new ArrayList<BluetoothDevice>();
	private Handler mUiHandler;

	/**
	 * Reposts itself after each run until the activity is finishing; onServiceDisconnected stops
	 * the chain by removing the callback.
	 */
	private final Runnable mUpdateConnectedDevicesOnFWTask = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				updateConnectedDevicesOnFW();
				mUiHandler.postDelayed(mUpdateConnectedDevicesOnFWTask,
						UPDATE_CONNECTED_DEVICES_ON_FW_INTERVAL);
			}
		}
	};

	private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener =
			new IOnConnectionStateChangeListener() {
				@Override
				public void onConnectionStateChange(BluetoothDevice device,
								final int status,
								GattClientService.ConnectionState connectionState,
								int wfsBlefKindsOfConnection) {
					// Hops to the UI thread because requestLayout and the adapters add and remove
					// views.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							requestLayout();
							updateConnectedDevicesOnFW();
						}
					});
				}

				@Override
				public void onChangedAdvertiseState(final WatchInfo aWatchInfo) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A watch that is advertising, paired or currently connected is
							// refreshed in place, first in the new list, then in the paired list,
							// matched by WatchInfo.equals; only if neither holds it is it appended
							// to the new list. Any other watch is removed from the new list only,
							// so paired entries are never dropped here.
							if (aWatchInfo.isAdvertising()
									|| aWatchInfo.isPaired()
									|| aWatchInfo.getDevice().equals(mConnectedDevice)) {
								boolean added =
										mNewWatchListAdapter.addIfContains(aWatchInfo);
								if (!added) {
									added = mPairedWatchListAdapter.addIfContains(aWatchInfo);
								}
								if (!added) {
									mNewWatchListAdapter.add(aWatchInfo);
								}
							} else {
								mNewWatchListAdapter.remove(aWatchInfo);
							}
						}
					});
				}

				@Override
				public void onBluetoothStateChange(int aState) {
					requestLayout();
					updateConnectedDevicesOnFW();
				}
			};

	private final Comparator<WatchInfo> mComparator = new Comparator<WatchInfo>() {

		@Override
		public int compare(WatchInfo aLInfo, WatchInfo aRInfo) {
			// Most recently connected first
			long lTime = aLInfo.getConnectedTime();
			long rTime = aRInfo.getConnectedTime();
			// Sorts in descending order: lTime=200, rTime=100 gives -1, so the left watch comes
			// first. Comparing explicitly avoids the overflow of casting a long difference to int.
			return rTime < lTime ? -1 : (rTime == lTime ? 0 : 1);
		}

	};

	public ManagementWatchesActivity() {
		super(ScreenType.MANAGEMENT_WATCHES,
				ActivityType.KEEP);
	}

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.activity_management_watches);
		mUiHandler = new Handler();
		findViewById(R.id.layout_connect_new_watch)
			.setOnClickListener(mOnClickListener);
		mNewWatchListAdapter = new WatchListAdapter(
					(LinearLayout) findViewById(R.id.layout_new_watch),
					(LinearLayout) findViewById(R.id.layout_new_watch_list));
		mNewWatchListAdapter.notifyDataSetChanged();

		mPairedWatchListAdapter = new WatchListAdapter(
					(LinearLayout) findViewById(R.id.layout_paired_watch),
					(LinearLayout) findViewById(R.id.layout_paired_watch_list));
		mPairedWatchListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStart() {
		super.onStart();
		requestLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GattClientService service = getGattClientService();
		// The service is null before binding; in that case onServiceConnected disables
		// auto-connection instead.
		if (service != null) {
			service.setEnabledAutoConnection(false);
		}
	}

	@Override
	protected void onPause() {
		GattClientService service = getGattClientService();
		// Auto-connection is turned back on before the activity leaves the foreground.
		if (service != null) {
			service.setEnabledAutoConnection(true);
		}
		super.onPause();
	}

	@Override
	public void finish() {
		super.finish();
		// Plays the slide-down exit animation for this screen after finishing.
		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		switch (aRequestCode) {
		case REQUEST_MANAGEMENT_WATCH_DETAIL_ACTIVITY:
			requestLayout();
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing until the service is bound; the first build happens in onServiceConnected.
	 */
	private void requestLayout() {
		GattClientService service = getGattClientService();
		if (service != null) {
			requestLayout(service);
		}
	}

	private void requestLayout(GattClientService aService) {
		final List<WatchInfo> newWatchList = new ArrayList<WatchInfo>();
		final List<WatchInfo> pairedWatchList = new ArrayList<WatchInfo>();
		// The connected device and FW snapshot are refreshed before setWatchList, because each
		// row's icon and colour are read from them during the rebuild.
		mConnectedDevice = aService.getConnectionDevice();
		mConnectedDevicesOnFW.clear();
		mConnectedDevicesOnFW.addAll(aService.getConnectedDeicesOnFW());
		List<WatchInfo> watchInfoList = aService.getAndUpdateWatchInfoList();
		// Sorts the list returned by the service in place.
		Collections.sort(watchInfoList, mComparator);
		for (WatchInfo watchInfo : watchInfoList) {
			if (watchInfo.isPaired()) {
				pairedWatchList.add(watchInfo);
			} else {
				newWatchList.add(watchInfo);
			}
		}
		mNewWatchListAdapter.setWatchList(newWatchList);
		mPairedWatchListAdapter.setWatchList(pairedWatchList);
	}

	@Override
	protected void onServiceConnected(GattClientService aService) {
		// onResume may have run before binding finished, so auto-connection is also disabled here
		// when the screen is already in front.
		if (isForeground()) {
			aService.setEnabledAutoConnection(false);
		}
		aService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
		requestLayout(aService);
		mUiHandler.postDelayed(mUpdateConnectedDevicesOnFWTask,
				UPDATE_CONNECTED_DEVICES_ON_FW_INTERVAL);
	}
	@Override
	protected void onServiceDisconnected(GattClientService aService) {
		aService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
		mUiHandler.removeCallbacks(mUpdateConnectedDevicesOnFWTask);
	}

	/**
	 * Compares sizes, then checks that each old device is in the new list. For example, old [A,B]
	 * and new [B,A] count as equal and nothing is redrawn. Old [A] and new [A,C] differ, so the
	 * snapshot is replaced and C is appended to the new list as a fresh WatchInfo if neither
	 * adapter holds it.
	 */
	private void updateConnectedDevicesOnFW() {
		GattClientService service = getGattClientService();
		if (service != null) {
			List<BluetoothDevice> connectedDevicesOnFW =
					service.getConnectedDeicesOnFW();
			boolean equalConnectedDevicesOnFW = true;
			if (connectedDevicesOnFW.size() == mConnectedDevicesOnFW.size()) {
				for (BluetoothDevice device : mConnectedDevicesOnFW) {
					if (!connectedDevicesOnFW.contains(device)) {
						equalConnectedDevicesOnFW = false;
						break;
					}
				}
			} else {
				equalConnectedDevicesOnFW = false;
			}
			if (!equalConnectedDevicesOnFW) {
				mConnectedDevicesOnFW.clear();
				mConnectedDevicesOnFW.addAll(connectedDevicesOnFW);
				for (BluetoothDevice device : mConnectedDevicesOnFW) {
					WatchInfo info = new WatchInfo(device);
					if (!mNewWatchListAdapter.contains(info)
							&& !mPairedWatchListAdapter.contains(info)) {
						mNewWatchListAdapter.add(info);
					}
				}
				// Both lists are redrawn even when nothing was added, since the FW icon and text
				// colour depend on the new snapshot.
				mNewWatchListAdapter.notifyDataSetChanged();
				mPairedWatchListAdapter.notifyDataSetChanged();
			}
		}
	}

	private void startManagementWatchDetailActivity(WatchInfo aInfo) {
		Intent intent = new Intent(this, ManagementWatchDetailActivity.class);
		// Passes the watch's BluetoothDevice to the detail screen under the "device" key.
		intent.putExtra("device", aInfo.getDevice());
		startActivityForResultUnMultiple(intent,
				REQUEST_MANAGEMENT_WATCH_DETAIL_ACTIVITY);
	}

	private void startGuidanceSelectModelActivity() {
		Intent intent = new Intent(this, GuidanceSelectModelActivity.class);
		startActivityUnMultiple(intent);
	}

	/**
	 * Keeps its own list of watches and rebuilds the views straight into a LinearLayout. mLayout
	 * is the section container, which is hidden when the list is empty; mList holds the rows.
	 */
	private class WatchListAdapter {

		private final LinearLayout mLayout;
		private final LinearLayout mList;
		private final ArrayList<WatchInfo> mWatches;
		private final LayoutInflater mInflater
				= LayoutInflater.from(ManagementWatchesActivity.this);
		private final Resources mResources
				= ManagementWatchesActivity.this.getResources();

		public WatchListAdapter(LinearLayout aLayout, LinearLayout aList) {
			mLayout = aLayout;
			mList = aList;
			mWatches = new ArrayList<WatchInfo>();
		}

		/**
		 * Replaces a matching entry so its row shows the newer state and returns true; when there
		 * is no match it returns false and adds nothing.
		 */
		public boolean addIfContains(WatchInfo aInfo) {
			boolean contain;
			int index = mWatches.indexOf(aInfo);
			if (index < 0) {
				contain = false;
			} else {
				mWatches.set(index, aInfo);
				notifyDataSetChanged();
				contain = true;
			}
			return contain;
		}

		public boolean contains(WatchInfo aInfo) {
			return mWatches.contains(aInfo);
		}

		public void add(WatchInfo aInfo) {
			mWatches.add(aInfo);
			notifyDataSetChanged();
		}

		public void remove(WatchInfo aInfo) {
			mWatches.remove(aInfo);
			notifyDataSetChanged();
		}

		public void setWatchList(List<WatchInfo> aList) {
			mWatches.clear();
			mWatches.addAll(aList);
			notifyDataSetChanged();
		}

		/**
		 * Removes every row and inflates each one again, with a divider after it, so each mutation
		 * costs a full rebuild of the section.
		 */
		public void notifyDataSetChanged() {
			mList.removeAllViews();
			int count = getCount();
			for (int i = 0; i < count; i++) {
				mList.addView(getView(i));
				mList.addView(getBorderView());
			}
			mLayout.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
			// Asks the content root to lay out again, since the section heights may have changed.
			findViewById(android.R.id.content).requestLayout();
		}

		public int getCount() {
			return mWatches.size();
		}

		public WatchInfo getItem(int aPosition) {
			return mWatches.get(aPosition);
		}

		public View getView(int aPosition) {
			final WatchInfo info = getItem(aPosition);
			ViewGroup root = (ViewGroup) mInflater.inflate(
					R.layout.watch_list_item, null);
			final ImageView icon =
					(ImageView) root.findViewById(R.id.image_watch_list_item_left_icon);
			final TextView text = (TextView) root.findViewById(R.id.text_device_name);
			text.setText(info.getName());

			final BluetoothDevice device = info.getDevice();
			final boolean advertising = info.isAdvertising();
			final boolean connected = device.equals(mConnectedDevice);
			final boolean connectedOnFW = mConnectedDevicesOnFW.contains(device);
			root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View aView) {
					startManagementWatchDetailActivity(info);
				}
			});
			// The name is greyed out only when the watch is not advertising, not the connected
			// device and not connected on FW.
			if (!advertising && !connected && !connectedOnFW) {
				text.setTextColor(mResources.getColor(R.color.text_disable_device));
			}
			// Icon priority: an unpaired watch always gets the new icon; a paired watch gets the
			// link icon if connected, otherwise the extra icon if connected on FW, and otherwise
			// no icon.
			if (!info.isPaired()) {
				icon.setImageResource(R.drawable.icn_new_circle);
			} else if (connected) {
				icon.setImageResource(R.drawable.icn_link);
			} else if (connectedOnFW) {
				icon.setImageResource(R.drawable.icn_extra);
			} else {
				icon.setImageDrawable(null);
			}
			return root;
		}

		public View getBorderView() {
			return mInflater.inflate(R.layout.divider, null);
		}

	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View aView) {
			Log.d(Log.Tag.USER, "onClick view=" + aView);
			// Only layout_connect_new_watch is given this listener in onCreate; any other id falls
			// through to default and does nothing.
			switch (aView.getId()) {
			case R.id.layout_connect_new_watch:
				startGuidanceSelectModelActivity();
				break;
			default:
				break;
			}
		}
	};

}
