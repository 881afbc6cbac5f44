/*
 * Settings screen for Facebook alerts. Three switches save the alert, message and notification
 * flags to preferences, and a row opens the interval picker. A list built from the database shows
 * the stored accounts, plus an add row while the count is below a configured maximum. Tapping the
 * add row shows a blocking progress dialog and starts a login chain: addFacebookAccount opens a
 * session, the login result arrives in onActivityResult, and getAccountInfo fetches the user's id
 * and name and stores the account. Each step ends with closeSession and finishLogin, which clear
 * the session and the progress dialog.
 */
package com.dradania.gshockplus.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.FacebookAccountInfo;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

/**
 * FB alert activity
 * 
 */
public class FacebookActivity extends GshockplusActivityBase {
    private static final String TAG = "FacebookAlertActivity: ";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String FIELDS = "fields";
    /**
     * Joined as "id,name" and sent as the fields parameter, so the me request returns only these
     * two values.
     */
    private static final String REQUEST_FIELDS =
            TextUtils.join(",", new String[] {
                    ID,
                    NAME
            });
    private static final List<String> PERMISSIONS = Arrays.asList("read_mailbox",
            "manage_notifications");
    /**
     * Request codes tell onActivityResult which screen replied; code 3 is also given to the
     * session open request, so the login screen's result comes back here.
     */
    private static final int REQUEST_CODE_INTERVAL = 1;
    private static final int REQUEST_CODE_ACCOUNT = 2;
    private static final int REQUEST_CODE_AUTH_ACTIVITY = 3;

    private Session mSession = null;
    /**
     * Set when the add row is tapped and cleared by finishLogin or by a login callback error;
     * while it is set, more taps on the add row are ignored.
     */
    private boolean mIsLonginInprogress = false;
    /**
     * Milliseconds (20 s) after the progress dialog is shown before mTimeOutRun closes it,
     * whatever the login outcome.
     */
    private static final int LOADING_TIMEOUT = 20000;
    private final Handler mHandler = new Handler();
    private TransparentDialogFragment mTransDialog = null;
    /**
     * Set when closeProgressDialog runs while the activity is not in the foreground; onResume then
     * dismisses the dialog.
     */
    private boolean mCloseDialogOnForeground = false;
    private AccountListAdapter mAccountListAdapter;

    /**
     * Constructor
     */
    public FacebookActivity() {
        super(ScreenType.FACEBOOK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook);

        // initialize FB setting alert switch
        Switch fbSettingSw = (Switch) findViewById(R.id.switch_facebook_setting);
        // The master switch uses the SNS alert preference, while the two sub-switches below use
        // the Facebook-specific preference.
        boolean isAlertOn = GshockplusPrefs.getSnsAlertSetting(this, "facebook_alert_setting");
        fbSettingSw.setChecked(isAlertOn);
        fbSettingSw.setOnCheckedChangeListener(mOnCheckedChangeListener);

        // initialize incoming message switch
        Switch msgSw = (Switch) findViewById(R.id.switch_message);
        boolean isOn = GshockplusPrefs.getFbSetting(this, "facebook_message_setting");
        msgSw.setChecked(isOn);
        msgSw.setOnCheckedChangeListener(mOnCheckedChangeListener);

        // initialize notification alert switch
        Switch notifySw = (Switch) findViewById(R.id.switch_notifications);
        isOn = GshockplusPrefs.getFbSetting(this, "facebook_notification_setting");
        notifySw.setChecked(isOn);
        notifySw.setOnCheckedChangeListener(mOnCheckedChangeListener);

        // initialize menu interval
        findViewById(R.id.layout_interval).setOnClickListener(mOnClickListener);
        setIntervalText();
        // The options section is visible only while the master switch is on; the switch listener
        // keeps it in step.
        findViewById(R.id.layout_option).setVisibility(isAlertOn ? View.VISIBLE : View.GONE);

        // initialize account list
        LinearLayout accounts = (LinearLayout) findViewById(R.id.layout_accounts);
        mAccountListAdapter = new AccountListAdapter(accounts);
        // Builds the first set of account rows from the database.
        mAccountListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishes a dialog dismissal that closeProgressDialog put off because the activity was in
        // the background.
        if (mCloseDialogOnForeground) {
            if (mTransDialog != null) {
                mTransDialog.dismiss();
                mTransDialog = null;
            }
            mCloseDialogOnForeground = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending timeout and detaches the login callback, so neither acts on this
        // activity after it is destroyed.
        mHandler.removeCallbacks(mTimeOutRun);
        if (null != mSession) {
            mSession.removeCallback(mLonginCallback);
        }
    }

    /**
     * Update interval text
     */
    private void setIntervalText() {
        TextView intervalValue = (TextView) findViewById(R.id.text_interval_value);
        // The stored interval value is turned into display text by IntervalActivity.
        int selected = GshockplusPrefs.getInterval(this,
                "facebook_interval");
        String interval = IntervalActivity.getIntervalStr(this, selected);
        intervalValue.setText(interval);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The interval text is reloaded for any result code, since the picker writes the
        // preference itself.
        if (requestCode == REQUEST_CODE_INTERVAL) {
            setIntervalText();
        } else if (requestCode == REQUEST_CODE_ACCOUNT) {
            // RESULT_OK from the account screen is taken as a change to the stored accounts, so
            // the session is cleared and the rows are rebuilt.
            if (Activity.RESULT_OK == resultCode) {
                closeSession();
                mAccountListAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == REQUEST_CODE_AUTH_ACTIVITY) {
            // Passes the login result to the active session so it can finish opening; if mSession
            // is then open, user info is fetched, otherwise the login ends.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            if ((null != mSession) && (mSession.getState().isOpened())) {
                getAccountInfo();
            } else {
                closeSession();
                finishLogin();
            }
        }

        // check self statuses about connection
        GattClientService gatt = getGattClientService();
        if (gatt != null) {
            BluetoothDevice device = gatt.getConnectionDevice();
            if (device == null || gatt.getConnectionState() == GattClientService.ConnectionState.DISCONNECTED) {
                Log.d(Log.Tag.OTHER, TAG + "#onActivityResult No connected device! ");
                Intent intent = new Intent(this, TopActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityUnMultiple(intent);
                finish();
            }
        }
    }

    /**
     * Start interval setting screen
     */
    private void startIntervalActivity() {
        Intent intent = new Intent(this, IntervalActivity.class);
        // The preference key tells the interval screen which setting to read and write; request
        // code 1 makes the text refresh on return.
        intent.putExtra("extra_interval_pref_key",
                "facebook_interval");
        startActivityForResultUnMultiple(intent, REQUEST_CODE_INTERVAL);
    }

    /**
     * Start account setting screen
     */
    private void startSnsAccountActivity(final String accountName) {
        Intent intent = new Intent(this, SnsAccountActivity.class);
        // Request code 2 means that a RESULT_OK from the account screen rebuilds the list.
        intent.putExtra("sns_type", SnsAccountActivity.SnsType.TYPE_FACEBOOK);
        intent.putExtra("account_name", accountName);
        startActivityForResultUnMultiple(intent, REQUEST_CODE_ACCOUNT);
    }

    private void addFacebookAccount() {
        Log.d(Log.Tag.OTHER, TAG + "#addFacebookAccount");
        // With no network, login ends at once: an error dialog is shown and the session and
        // progress dialog are closed.
        if (!GshockplusUtil.isNetworkConnected(this)) {
            Log.d(Log.Tag.OTHER,
                    TAG + "#addFacebookAccount "
                    + getResources().getString(R.string.network_connection_err_message));
            showErrorDailog(R.string.network_connection_err_message);
            closeSession();
            finishLogin();
            return;
        }

        mSession = createSession();
        Log.d(Log.Tag.OTHER, TAG + "#addFacebookAccount Session state: " + mSession.getState());
        // A session that loaded an existing token is cleared and replaced, so the login starts
        // without that token.
        if (mSession.getState() == SessionState.CREATED_TOKEN_LOADED) {
            mSession.closeAndClearTokenInformation();
            mSession = createSession();
        }

        Session.OpenRequest sessionRequest = new Session.OpenRequest(this);
        // Single sign-on is suppressed, so login goes through the web dialog. Success is seen in
        // onActivityResult with code 3; mLonginCallback handles only errors.
        sessionRequest = sessionRequest.setCallback(mLonginCallback).setPermissions(PERMISSIONS)
                .setRequestCode(REQUEST_CODE_AUTH_ACTIVITY)
                .setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
        mSession.openForPublish(sessionRequest);
        Log.d(Log.Tag.OTHER, TAG + "#addFacebookAccount openForRead");
    }

    private void getAccountInfo() {
        Log.d(Log.Tag.OTHER, TAG + "#getAccountInfo");
        // Same network check as in addFacebookAccount, because time may pass between login and
        // this call.
        if (!GshockplusUtil.isNetworkConnected(this)) {
            Log.d(Log.Tag.OTHER,
                    TAG + "#getAccountInfo "
                    + getResources().getString(R.string.network_connection_err_message));
            showErrorDailog(R.string.network_connection_err_message);
            closeSession();
            finishLogin();
            return;
        }
        // The callback runs once the async request finishes. If there is neither an error nor a
        // user, neither branch runs and the progress dialog stays until the timeout.
        Request request = Request.newMeRequest(mSession, new Request.GraphUserCallback() {

            @Override
            public void onCompleted(GraphUser user, Response response) {
                FacebookRequestError error = response.getError();
                if (null != error) {
                    // error occurred
                    closeSession();
                    Log.w(Log.Tag.OTHER,
                            TAG + error.getErrorMessage() + ",\n Category: " + error.getCategory());
                    showErrorDailog(R.string.auther_err_message);
                    finishLogin();
                    return;
                } else if (null != user) {
                    String name = user.getName();
                    String userId = user.getId();
                    GshockplusDBHelper db = ((GshockplusApplication) getApplication()).getDBHelper();
                    FacebookAccountInfo account = db.getFacebookAccountInfo(userId);

                    // update a db.
                    boolean isUpdated = false;
                    // For a new id, the name is shown and the id, token, expiry in milliseconds
                    // and name are stored. For a known id only the stored name is updated, and
                    // isUpdated reports whether it changed.
                    if (null == account) {
                        ((TextView) findViewById(R.id.text_account_name)).setText(name);
                        FacebookAccountInfo newAccount = new FacebookAccountInfo();
                        newAccount.setUserId(userId);
                        newAccount.setAccessToken(mSession.getAccessToken());
                        newAccount.setExpireTime(mSession.getExpirationDate().getTime());
                        newAccount.setUserName(name);
                        db.addFacebookAccount(newAccount);
                    } else {
                        isUpdated = db.updateFacebookAccountName(userId, name);
                    }

                    closeSession();
                    // The rows are rebuilt only when an account was added or a name changed.
                    if ((null == account) || isUpdated) {
                        mAccountListAdapter.notifyDataSetChanged();
                    }
                    finishLogin();
                }
            }
        });

        // The fields parameter limits the response to id and name; executeBatchAsync returns at
        // once.
        Bundle params = new Bundle();
        params.putString(FIELDS, REQUEST_FIELDS);
        request.setParameters(params);
        Request.executeBatchAsync(request);

    }

    private Session createSession() {
        Log.d(Log.Tag.OTHER, TAG + "#createSession");
        Session newSession = Session.getActiveSession();
        // Create the session. The active session should be closed when it is
        // not needed.
        newSession = new Session.Builder(this)
                .setApplicationId(getResources().getString(R.string.fb_app_id))
                .setTokenCachingStrategy(null).build();
        Session.setActiveSession(newSession);
        return newSession;
    }

    private void closeSession() {
        Log.d(Log.Tag.OTHER, TAG + "#closeSession");
        // Acts on the active session rather than on the old mSession value, and points mSession at
        // it; closing also clears its token information.
        mSession = Session.getActiveSession();
        if (mSession != null) {
            mSession.closeAndClearTokenInformation();
        }
    }

    private void finishLogin() {
        Log.d(Log.Tag.OTHER, TAG + "#finishLogin");
        // Resets only the login flag and the progress dialog; session cleanup is left to the
        // caller.
        if (mIsLonginInprogress) {
            mIsLonginInprogress = false;
        }
        closeProgressDialog();
    }

    private void showErrorDailog(int resoureId) {
        showDialog(resoureId, false, 0);
    }

    private void showProgressDialog() {
        Log.d(Log.Tag.OTHER, TAG + "#showProgressDialog");
        // Any earlier dialog is dismissed first. The timeout is scheduled so the dialog closes
        // even if the login never reports back.
        if (null != mTransDialog) {
            mTransDialog.dismiss();
        }
        mTransDialog = new TransparentDialogFragment();
        mTransDialog.show(getFragmentManager(), FacebookActivity.class.getSimpleName());
        mHandler.postDelayed(mTimeOutRun, LOADING_TIMEOUT);
    }

    private void closeProgressDialog() {
        Log.d(Log.Tag.OTHER, TAG + "#closeProgressDialog");
        if (null != mTransDialog) {
            // In the background the dismissal is put off through mCloseDialogOnForeground, and
            // onResume carries it out.
            if (isForeground()) {
                mTransDialog.dismiss();
                mTransDialog = null;
                mCloseDialogOnForeground = false;
            } else {
                mCloseDialogOnForeground = true;
            }
        }
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View view) {
            // Only the interval row uses this listener.
            switch (view.getId()) {
                case R.id.layout_interval:
                    startIntervalActivity();
                    return;
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d(Log.Tag.USER, "onCheckedChanged " + buttonView + ", " + isChecked);

                    // Each switch writes its own preference key; the master switch also shows or
                    // hides the options section.
                    switch (buttonView.getId()) {
                        case R.id.switch_facebook_setting:
                            GshockplusPrefs.setSnsAlertSetting(FacebookActivity.this, isChecked,
                                    "facebook_alert_setting");
                            findViewById(R.id.layout_option).setVisibility(
                                    isChecked ? View.VISIBLE : View.GONE);
                            break;
                        case R.id.switch_message:
                            GshockplusPrefs.setFbSetting(FacebookActivity.this,
                                    "facebook_message_setting", isChecked);
                            break;
                        case R.id.switch_notifications:
                            GshockplusPrefs.setFbSetting(FacebookActivity.this,
                                    "facebook_notification_setting", isChecked);
                            break;
                    }
                }
            };

    private final Session.StatusCallback mLonginCallback = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Only errors are handled here; a successful login goes through onActivityResult. An
            // authorization exception shows an error dialog, and a session still opening is
            // cleared. The flag is reset, but the progress dialog is left to the timeout or
            // finishLogin.
            if (null != exception) {
                Log.d(Log.Tag.OTHER, TAG + "#addFacebookAccount#call SessionState:"
                        + state.toString());
                Log.d(Log.Tag.OTHER, TAG + "#addFacebookAccount#call " + exception.toString());
                if (exception instanceof FacebookAuthorizationException) {
                    showErrorDailog(R.string.auther_err_message);
                }

                if (state == SessionState.OPENING) {
                    session.closeAndClearTokenInformation();
                }
                mIsLonginInprogress = false;
            }
        }
    };

    private final Runnable mTimeOutRun = new Runnable() {
        @Override
        public void run() {
            // Leaves mIsLonginInprogress as it is; only the dialog is closed.
            closeProgressDialog();
        }
    };

    /**
     * A full-screen dialog with no title, a transparent background and an empty layout, which
     * cannot be cancelled; it covers the screen while login runs.
     */
    public static class TransparentDialogFragment extends DialogFragment {

        /** {@inheritDoc} */
        @Override
        public final Dialog onCreateDialog(final Bundle savedInstanceState) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

            dialog.setContentView(new RelativeLayout(getActivity()));
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setCancelable(false);
            return dialog;
        }
    }

    /**
     * Fills a LinearLayout by hand with one row per stored account name, then an add row while the
     * count is below the maximum, each row followed by a divider.
     */
    private final class AccountListAdapter {
        private final LayoutInflater mInflater;
        private List<String> mAccountNames;
        private String mAddAccountText;
        private final LinearLayout mAccountsView;
        private final GshockplusDBHelper mDbHelper;
        private final int mMaxNumOfFbAccounts;

        public AccountListAdapter(final LinearLayout accounts) {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mAccountsView = accounts;
            mDbHelper = ((GshockplusApplication) getApplication()).getDBHelper();
            mAccountNames = mDbHelper.getFacebookAccountNames();
            mMaxNumOfFbAccounts = getResources().getInteger(R.integer.max_facebook_account_size);
        }

        public void notifyDataSetChanged() {
            // The account names are reloaded from the database on every rebuild, and all old rows
            // are removed before new ones are added.
            mAddAccountText = getResources().getString(R.string.add_account);
            mAccountNames = mDbHelper.getFacebookAccountNames();

            mAccountsView.removeAllViews();

            for (int i = 0; i < getCount(); i++) {
                mAccountsView.addView(getView(i));
                mAccountsView.addView(getBorderView());
            }
            // Asks the whole content view to lay itself out again after the rows change.
            findViewById(android.R.id.content).requestLayout();
        }

        public int getCount() {
            int accountsCount = mAccountNames.size();
            // The extra slot is the add row. With a maximum of 3, two names give 3 rows with the
            // last one for adding, and three names give 3 rows with no add row.
            if (accountsCount < mMaxNumOfFbAccounts) {
                accountsCount++;
            }
            return accountsCount;
        }

        public View getView(final int position) {
            View view = mInflater.inflate(R.layout.sns_account_item, null);
            TextView accountNameView = (TextView) view.findViewById(R.id.text_account_name);
            // Positions below the name count are account rows; the position after them is the add
            // row.
            if (position < mAccountNames.size()) {
                final String accountName = mAccountNames.get(position);
                accountNameView.setText(accountName);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name is read back from the row's text view when the row is clicked.
                        String accountName = ((TextView) v.findViewById(R.id.text_account_name))
                                .getText().toString();
                        startSnsAccountActivity(accountName);
                    }
                });
            } else {
                accountNameView.setText(mAddAccountText);
                accountNameView.setTextColor(getResources().getColor(R.color.stated_text));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Repeated taps are ignored while a login runs. The active session is
                        // cleared before a new one is created.
                        if (!mIsLonginInprogress) {
                            mIsLonginInprogress = true;
                            showProgressDialog();
                            closeSession();
                            addFacebookAccount();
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
