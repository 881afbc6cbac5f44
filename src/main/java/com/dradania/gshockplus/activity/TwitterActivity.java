/*
 * Settings screen for Twitter alerts: three switches and a check interval are stored in
 * preferences, and the linked accounts come from the database. Adding an account runs an OAuth
 * login. addTwitterAccount fetches a request token in the background and opens the authorization
 * page. The page redirects to CALLBACK_URL, which reaches onNewIntent, where the verifier is
 * exchanged for an access token and the account is stored. mIsLoginInProgress and mRequestToken
 * carry the login across these steps and across activity recreation, and onResume ends the login.
 * Each network step shows a progress dialog that a 20 s timeout also closes.
 */
package com.dradania.gshockplus.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.TwitterAccountInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterActivity extends GshockplusActivityBase {

	/**
	 * Set when a login starts and cleared in onResume after the browser returns. It gates the Add
	 * Account row and the callback handling in onNewIntent, and it is saved with the request token
	 * when the activity is recreated.
	 */
	private boolean mIsLoginInProgress = false;
	private static final String KEY_IS_LOGIN_IN_PROGRESS =
			"key_is_login_in_progress";

	private String mConsumerKey;
	private String mConsumerSecret;
	/**
	 * Obtained in addTwitterAccount. onNewIntent must exchange the verifier against this same
	 * token, so it is saved in onSaveInstanceState while a login is pending.
	 */
	private RequestToken mRequestToken;
	private static final String KEY_REQUEST_TOKEN =
			"key_request_token";

	private static final String TAG = "TwitterAlertActivity: ";
	/**
	 * The authorization page redirects to this URI. onCreate and onNewIntent recognise the OAuth
	 * callback by this prefix.
	 */
	private static final String CALLBACK_URL =
			"oauth://gshockplus_twitter";
	private static final String SUB_KEY_OAUTH_DENIED = "denied";
	private static final String SUB_KEY_OAUTH_VERIFIER = "oauth_verifier";
	/**
	 * 20 * 1000 ms = 20 s. After this, mTimeOutRun closes the progress dialog even if the
	 * background task has not finished.
	 */
	private static final int LOADING_TIMEOUT = 20 * 1000;   // 20s
	private static final int REQUEST_CODE_INTERVAL = 0;
	private static final int REQUEST_CODE_ACCOUNT = 1;

	private ProgressDialog mProgressDialog = null;
	private final Handler mHandler = new Handler();
	private final Runnable mTimeOutRun = new Runnable() {

		@Override
		public void run() {
			closeProgressDialog();
		}
	};

	private AccountListAdapter mAccountListAdapter;

	public TwitterActivity() {
		super(ScreenType.TWITTER);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twittter);

		// A fresh instance started by the callback URI itself goes back to TopActivity and closes,
		// rather than completing the login.
		final Intent intent = getIntent();
		if (intent != null) {
			final Uri uri = intent.getData();
			if ((uri != null)
					&& (uri.toString().startsWith(CALLBACK_URL))) {
				startTopActivity();
				finish();
			}
		}

		// Restores a pending login, so a callback delivered after the activity was recreated can
		// still be exchanged.
		if (savedInstanceState != null) {
			mRequestToken = (RequestToken)
					savedInstanceState.getSerializable(KEY_REQUEST_TOKEN);
			mIsLoginInProgress = savedInstanceState.getBoolean(
					KEY_IS_LOGIN_IN_PROGRESS);
		}

		mConsumerKey = getString(R.string.tw_consumer_key);
		mConsumerSecret = getString(R.string.tw_consumer_secret);

		// Each switch gets its stored state before its listener is attached, so setting the
		// initial state does not write the preference back.
		Switch switchSetting = (Switch) findViewById(R.id.switch_twitter_setting);
		final boolean switchAlert = GshockplusPrefs.getSnsAlertSetting(this,
				"twitter_alert_setting");

		switchSetting.setChecked(switchAlert);
		switchSetting.setOnCheckedChangeListener(mOnCheckedChangeListener);

		Switch switchMention = (Switch) findViewById(R.id.switch_twitter_mention);
		final boolean switchMentionSetting = GshockplusPrefs.getSnsMentionSetting(this,
				"twitter_mention_setting");

		switchMention.setChecked(switchMentionSetting);
		switchMention.setOnCheckedChangeListener(mOnCheckedChangeListener);

		Switch switchTimelineUpdate = (Switch) findViewById(R.id.switch_twitter_timeline_update);
		final boolean switchTimelineUpdateSetting = GshockplusPrefs.getSnsTimelineUpdateSetting(this,
				"twitter_timeline_update_setting");

		switchTimelineUpdate.setChecked(switchTimelineUpdateSetting);
		switchTimelineUpdate.setOnCheckedChangeListener(mOnCheckedChangeListener);

		findViewById(R.id.layout_interval).setOnClickListener(mOnClickListener);
		setIntervalText();

		// The option section is visible only while the alert switch is on. The checked-change
		// listener keeps it in sync afterwards.
		findViewById(R.id.layout_option).setVisibility(
				((switchAlert == true) ? View.VISIBLE : View.GONE));

		LinearLayout accountsView = (LinearLayout) findViewById(
				R.id.layout_accounts);
		mAccountListAdapter = new AccountListAdapter(accountsView);
		mAccountListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		// onNewIntent runs before onResume, so after addTwitterAccount the flag is still true
		// here. An intent that arrives with no login in progress only sets the flag and is not
		// processed.
		if (!mIsLoginInProgress) {
			mIsLoginInProgress = true;
			return;
		}

		setIntent(intent);

		// A Twitter instance without user tokens. The user's access token comes from exchanging
		// mRequestToken with the verifier.
		final Twitter twitter = GshockplusUtil.getTwitterInstance(
				null, null, mConsumerKey, mConsumerSecret);
		final GshockplusDBHelper dbHelper = ((GshockplusApplication) getApplication())
				.getDBHelper();

		final Uri uri = intent.getData();
		if ((uri != null) &&
				(uri.toString().startsWith(CALLBACK_URL))) {
			// The callback carries oauth_verifier when the user approves and denied when they
			// refuse. A denial ends the flow without a message, and a URI with neither parameter
			// is reported as an authorization error.
			final String verifier = uri
					.getQueryParameter(SUB_KEY_OAUTH_VERIFIER);
			final String denied = uri.getQueryParameter(SUB_KEY_OAUTH_DENIED);

			Log.d(Log.Tag.OTHER, TAG + "#onCreate verifier: " + (verifier != null));
			if (denied == null) {
				if ((denied == null) && (verifier == null)) {
					showErrorDailog(R.string.auther_err_message);
					return;
				}

				final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

					private String mMessage = null;

					@Override
					protected String doInBackground(Void... params) {
						// Runs off the UI thread because the token exchange is a network call. It
						// returns null on success, including for an account already stored, and an
						// error message when the exchange throws.
						try {
							final AccessToken accessToken = twitter
									.getOAuthAccessToken(mRequestToken,
											verifier);
							if (accessToken != null) {
								// Accounts are keyed by Twitter user id. A new id is inserted with
								// its token pair. A known id keeps its row and only gets the new
								// screen name if the name changed.
								final TwitterAccountInfo twitteAccount = dbHelper
										.getTwitterAccountInfo(accessToken.getUserId());
								final String newName = accessToken.getScreenName();
								if (twitteAccount == null) {
									final TwitterAccountInfo newTwitteAccount = new TwitterAccountInfo();

									newTwitteAccount
											.setUserId(accessToken.getUserId());
									newTwitteAccount.setUserName(newName);
									newTwitteAccount
											.setAccessToken(accessToken.getToken());
									newTwitteAccount
											.setAccessTokenSecret(accessToken
													.getTokenSecret());

									dbHelper.addTwitterAccount(newTwitteAccount);
								} else {
									if (!twitteAccount.getUserName().equals(newName) ) {
										dbHelper.updateTwitterAccountName(
												twitteAccount.getUserId(), newName);
									}

									Log.d(Log.Tag.OTHER,
											TAG
													+ "getOAuthAccessToken: This twitter account is already existing.");
								}
							}
						} catch (final TwitterException e) {
							mMessage = TAG
									+ "OAuth Callback \n Err codd: "
									+ String.valueOf(e.getErrorCode());
							Log.w(Log.Tag.OTHER,
									TAG + "OAuth Callback \n Err msg: "
											+ e.getMessage(), e.getCause());
						}

						return mMessage;
					}

					@Override
					protected void onPostExecute(String message) {
						// On the UI thread, success rebuilds the account rows from the database
						// and failure shows an error dialog. The progress dialog is closed in both
						// cases.
						if (message == null) {
							mAccountListAdapter.notifyDataSetChanged();
						} else {
							Log.w(Log.Tag.OTHER, TAG + message);
							showErrorDailog(R.string.auther_err_message);
						}

						closeProgressDialog();
					}
				};

				showProgressDialog();
				task.execute();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(Log.Tag.OTHER, TAG + "#onResume ");

		// Each return to the screen ends the login state. If the watch is no longer connected at
		// that point, the user is sent back to TopActivity; with no GATT service nothing happens.
		if (mIsLoginInProgress) {
			mIsLoginInProgress = false;

			final GattClientService gattClientService = getGattClientService();
			if (gattClientService != null) {
				final BluetoothDevice connectionDevice =
					gattClientService.getConnectionDevice();
				if ((connectionDevice == null) || (gattClientService.
						getConnectionState() ==
						GattClientService.ConnectionState.DISCONNECTED)) {
					Log.d(Log.Tag.OTHER, TAG + "#onResume No connected device! ");
					startTopActivity();
					finish();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mTimeOutRun);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The token and flag are stored only while a login is pending. Otherwise onCreate keeps
		// the defaults, null and false.
		if (mIsLoginInProgress) {
			outState.putSerializable(KEY_REQUEST_TOKEN, mRequestToken);
			outState.putBoolean(KEY_IS_LOGIN_IN_PROGRESS, mIsLoginInProgress);
		}
	}

	private void startTopActivity() {
		final Intent newintent = new Intent(this, TopActivity.class);

		// NEW_TASK with CLEAR_TOP brings an existing TopActivity forward and removes the
		// activities stacked above it.
		newintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityUnMultiple(newintent);
	}

	private void addTwitterAccount() {
		// Without a network connection no login starts, and the flag stays false.
		if (!GshockplusUtil.isNetworkConnected(this)) {
			showErrorDailog(R.string.network_connection_err_message);
			Log.d(Log.Tag.OTHER,
					TAG
							+ "#addTwitterAccount "
							+ getResources()
									.getString(
											R.string.network_connection_err_message));
			return;
		}

		// Set before the task runs, so the Add Account row ignores further taps and onNewIntent
		// will accept the callback.
		mIsLoginInProgress = true;

		final Twitter twitter = GshockplusUtil.getTwitterInstance(
				null, null, mConsumerKey, mConsumerSecret);

		final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String authorizationURL = null;
				try {
					// Assigned on the worker thread. It must stay set until the callback reaches
					// onNewIntent.
					mRequestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					authorizationURL = mRequestToken.getAuthorizationURL();
				} catch (final TwitterException e) {
					if (e.getCause() != null) {
						Log.w(Log.Tag.OTHER,
								TAG + "#addTwitterAccount \n err class name: "
										+ e.getCause().getClass()
												.getSimpleName());
					}
					Log.w(Log.Tag.OTHER,
							TAG + "#addTwitterAccount \n err codd: "
									+ e.getErrorCode() + "\n err msg: "
									+ e.getMessage());
				}

				return authorizationURL;
			}

			@Override
			protected void onPostExecute(String url) {
				// A null URL means the request token could not be obtained, so the login is
				// abandoned and Add Account works again. Otherwise the authorization page opens
				// through ACTION_VIEW and later redirects to CALLBACK_URL.
				if (url == null) {
					showErrorDailog(R.string.auther_err_message);
					if (mIsLoginInProgress) {
						mIsLoginInProgress = false;
					}
				} else {
					final Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivityUnMultiple(intent);
				}
				closeProgressDialog();
			}
		};

		showProgressDialog();
		task.execute();
	}

	private void showProgressDialog() {
		Log.d(Log.Tag.OTHER, TAG + "#showProgressDialog");
		// One dialog instance is reused while it exists. Each call also posts another 20 s timeout
		// that closes whatever dialog is open.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}

		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.waiting));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		mHandler.postDelayed(mTimeOutRun, LOADING_TIMEOUT);
	}

	private void closeProgressDialog() {
		Log.d(Log.Tag.OTHER, TAG + "#closeProgressDialog");
		// Does nothing when no dialog is open, so both the task and the timeout can call it.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void showErrorDailog(int aMessageId) {
		showDialog(aMessageId, false, 0);
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public final void onClick(View v) {
			switch (v.getId()) {
				case R.id.layout_interval:
					startIntervalActivity();
					break;

				default:
					break;
			}
		}
	};

	private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Log.d(Log.Tag.USER, "onCheckedChanged " + buttonView + ", " + isChecked);
			switch (buttonView.getId()) {
				case R.id.switch_twitter_setting:
					GshockplusPrefs.setSnsAlertSetting(
							TwitterActivity.this, isChecked,
							"twitter_alert_setting");
					findViewById(R.id.layout_option).setVisibility(
							((isChecked == true) ? View.VISIBLE : View.GONE));
					break;

				case R.id.switch_twitter_mention:
					GshockplusPrefs.setSnsMentionSetting(
							TwitterActivity.this, isChecked,
							"twitter_mention_setting");
					break;

				case R.id.switch_twitter_timeline_update:
					GshockplusPrefs.setSnsTimelineUpdateSetting(
							TwitterActivity.this, isChecked,
							"twitter_timeline_update_setting");
					break;

				default:
					break;
			}

		}
	};

	private void startIntervalActivity() {
		final Intent intent = new Intent(this, IntervalActivity.class);
		// IntervalActivity edits the preference named by this key, which is the same key
		// setIntervalText reads back.
		intent.putExtra("extra_interval_pref_key",
				"twitter_time_interval");
		startActivityForResultUnMultiple(intent, REQUEST_CODE_INTERVAL);
	}

	private void startSnsAccountActivity(final String accountName) {
		final Intent intent = new Intent(this, SnsAccountActivity.class);
		intent.putExtra("sns_type",
				SnsAccountActivity.SnsType.TYPE_TWITTER);
		// The displayed name of the tapped row tells the account screen which Twitter account to
		// open.
		intent.putExtra("account_name", accountName);
		startActivityForResultUnMultiple(intent, REQUEST_CODE_ACCOUNT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The interval text is re-read on any return from the interval screen, whatever its
		// result. The account list is rebuilt only when the account screen returns RESULT_OK.
		if (requestCode == REQUEST_CODE_INTERVAL) {
			setIntervalText();
		} else if (requestCode == REQUEST_CODE_ACCOUNT) {
			if (RESULT_OK == resultCode) {
				mAccountListAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setIntervalText() {
		final int interval = GshockplusPrefs.getInterval(
				this, "twitter_time_interval");
		String time;
		time = IntervalActivity.getIntervalStr(this, interval);
		((TextView) this.findViewById(R.id.text_interval_value))
				.setText(time);
	}

	/**
	 * A minimal adapter over a LinearLayout rather than an AdapterView. notifyDataSetChanged
	 * re-queries the database and inflates every row again, so no views are recycled.
	 */
	private class AccountListAdapter {

		private final LayoutInflater mInflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		private final LinearLayout mAccountsView;
		private List<String> mAccountNames;
		/**
		 * The maximum number of stored accounts, read from an integer resource. Once it is
		 * reached, the Add Account row is no longer offered.
		 */
		private final int mMaxNumOfTwitterAccounts;
		private final GshockplusDBHelper mDbHelper;

		public AccountListAdapter(final LinearLayout accountsView) {
			mAccountsView = accountsView;
			mDbHelper = ((GshockplusApplication) getApplication())
					.getDBHelper();
			mAccountNames = mDbHelper.getTwitterAccountNames();
			mMaxNumOfTwitterAccounts = getResources().getInteger(
					R.integer.max_twitter_account_size);
		}

		public void notifyDataSetChanged() {
			mAccountNames = mDbHelper.getTwitterAccountNames();

			// Every row is followed by a divider. For example, two accounts under a limit of 3
			// give three rows (two names plus Add Account) and six child views.
			mAccountsView.removeAllViews();

			for (int i = 0; i < getCount(); i++) {
				mAccountsView.addView(getView(i));
				mAccountsView.addView(getBorderView());
			}

			// Asks the content root to re-measure after its children were replaced.
			findViewById(android.R.id.content).requestLayout();
		}

		public int getCount() {
			int count = mAccountNames.size();
			// For example, with a limit of 3, two stored names give a count of 3 with Add Account
			// last, while three names give 3 and no add row.
			if (count < mMaxNumOfTwitterAccounts) {
				count += 1; // Add "+ Add Account" item to the end of list.
			}

			return count;
		}

		public View getView(final int position) {
			View view = mInflater.inflate(R.layout.sns_account_item, null);
			TextView tvAccountName = (TextView) view
					.findViewById(R.id.text_account_name);
			// Positions below the name count are account rows. The single position past them is
			// the Add Account row.
			if (position < mAccountNames.size()) {
				String name = mAccountNames.get(position);
				tvAccountName.setText(name);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String item = ((TextView) v
								.findViewById(R.id.text_account_name))
								.getText().toString();
						startSnsAccountActivity(item);
					}
				});
			} else {
				tvAccountName.setText(R.string.add_account);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ignored while a login is already running, so repeated taps cannot start
						// a second OAuth flow.
						if (!mIsLoginInProgress) {
							addTwitterAccount();
						}
					}
				});
			}

			return view;
		}

		public View getBorderView() {
			return mInflater.inflate(R.layout.divider, null);
		}
	}
}
