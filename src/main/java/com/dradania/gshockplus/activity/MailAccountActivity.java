/*
 * Lets the user add, edit or delete one mail account, checking new or changed connection settings
 * against the server before saving them to the app database. The address, password, display name,
 * server, SSL and port fields are cross-filled from a table of known domain patterns. This happens
 * when a field loses focus or the SSL switch flips, so server name, protocol and port stay
 * consistent. Pressing done builds an account from the fields and rejects duplicate addresses. It
 * then either saves directly or runs an IMAP or POP check whose listener retries, falls back, and
 * finally writes the account or reports an error.
 */
package com.dradania.gshockplus.activity;

import android.app.ActionBar;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.MailAccountInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.email.IOnFinishedMailCheckListener;
import com.dradania.gshockplus.email.ImapMailClient;
import com.dradania.gshockplus.email.NewMailInfo;
import com.dradania.gshockplus.email.PopMailClient;
import com.dradania.gshockplus.email.ResultCode;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * メールアカウント登録画面のActivityです。
 */
public class MailAccountActivity extends GshockplusActivityBase implements
		AlertDialogFragment.ICallback {

	/** 編集するメールアカウントのアドレスを渡す引数キー (実際のType:String) */
	public static final String EXTRA_ADDRESS = "extra_address";

	/** IMAPのデフォルトポート## */
	private static final int PORT_IMAP = 143;
	/** IMAPSSLのデフォルトポート## */
	private static final int PORT_IMAP_OVER_SSL = 993;
	/** POPのデフォルトポート## */
	private static final int PORT_POP = 110;
	/** POPSSLのデフォルトポート## */
	private static final int PORT_POP_OVER_SSL = 995;
	/** 一般的なメールアドレスとサーバ情報のマップ */
	private static final Map<Pattern, List<MailServerInfo>> MAIL_DOMAIN_MAP;

	/** AlertDialogのデフォルトNo */
	private static final int DEFAULT_DIALOG_NUMBER = 0;
	/** メールアカウント削除のAlertDialogNo */
	private static final int DELETE_DIALOG_NUMBER = 1;

	/** 初期メールアカウント設定 */
	private MailAccountInfo mInitialAccountInfo = null;

	/**
	 * Both clients are built at the end of onCreate and closed in onDestroy. The connection test
	 * picks one of them from the port, and the check listener may call either again for retries
	 * and the POP fallback.
	 */
	private ImapMailClient mImapMailClient;
	private PopMailClient mPopMailClient;

	/** アドレス設定View */
	private EditText mAddressView;
	/** アカウント用パスワード設定View */
	private EditText mAccountPasswordView;
	/** 表示名設定View */
	private EditText mDescriptionView;
	/** サーバ名設定View */
	private EditText mServerNameView;
	/** SSL使用スイッチ */
	private Switch mUseSslView;
	/** サーバポート設定View */
	private EditText mServerPortView;

	/** メールアカウント登録する機器種別 */
	private GshockplusUtil.DeviceType mDeviceType;

	/** アドレスと表示名が同一か */
	private boolean mEqualsAddressAndDescription;

	/**
	 * コンストラクタです。
	 */
	public MailAccountActivity() {
		super(ScreenType.MAIL_ACCOUNT);
	}

	/**
	 * Maps a protocol and SSL flag to its standard port, e.g. IMAP with SSL gives 993 and POP
	 * without SSL gives 110. Other methods also use it in reverse, comparing an entered port
	 * against these values to infer protocol and SSL.
	 */
	private static int getServerPort(boolean aIsImap, boolean aUseSSL) {
		if (aIsImap) {
			return aUseSSL ? PORT_IMAP_OVER_SSL : PORT_IMAP;
		} else {
			return aUseSSL ? PORT_POP_OVER_SSL : PORT_POP;
		}
	}

	/**
	 * メールアドレスに対応したメールサーバ情報を取得します。
	 *
	 * @param aAddress
	 *            メールアドレス
	 *
	 * @return メールサーバ情報
	 */
	private static List<MailServerInfo> getServerInfos(String aAddress) {
		// Returns the list of the first pattern whose find succeeds, and null when none matches,
		// including for an empty address. Each pattern starts at an @ and is anchored at the end,
		// so the domain part decides. The map is a HashMap, so if several patterns matched, which
		// one wins is unspecified.
		for (final Map.Entry<Pattern, List<MailServerInfo>> entry : MAIL_DOMAIN_MAP
				.entrySet()) {
			final Matcher matcher = entry.getKey().matcher(aAddress);
			if (matcher.find()) {
				return entry.getValue();
			}
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		// Replaces the standard action bar content with a custom done layout; the menu icon then
		// becomes a cancel button whose click just finishes.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_custom_done);

		// メニューアイコンをキャンセルにする
		this.setActonBarMenuIcon(R.drawable.icn_action_cancel,
				R.string.cancel);

		setContentView(R.layout.activity_mail_account);

		mAddressView = (EditText)findViewById(R.id.edittext_address);
		mAccountPasswordView = (EditText)findViewById(R.id.edittext_account_password);
		mDescriptionView = (EditText)findViewById(R.id.edittext_description);
		mServerNameView = (EditText)findViewById(R.id.edittext_server_name);
		mUseSslView = (Switch)findViewById(R.id.switch_use_ssl);
		mServerPortView = (EditText)findViewById(R.id.edittext_server_port);

		// SSLチェックboxをONにする
		mUseSslView.setChecked(true);

		// The switch is checked before its listener is attached below, so this initial state does
		// not trigger port rewriting; new accounts therefore start at port 993.
		this.setServerPort(PORT_IMAP_OVER_SSL);

		mUseSslView.setOnCheckedChangeListener(mOnCheckedChangeListener);

		final Intent intent = getIntent();
		String address = intent.getStringExtra(EXTRA_ADDRESS);

		// An address extra with no database record leaves mInitialAccountInfo null, so the screen
		// falls back to new-account mode.
		if (address != null) {
			final GshockplusApplication application = (GshockplusApplication)this
					.getApplication();
			final GshockplusDBHelper dbHelper = application.getDBHelper();
			mInitialAccountInfo = dbHelper.getMailAccountInfo(address);
		}
		if (mInitialAccountInfo == null) {
			/* 新規登録の場合 */
			// 削除ボタン非表示
			findViewById(R.id.layout_delete_account).setVisibility(
					View.GONE);
			// 決定ボタン無効
			this.updateDoneButton();
			// True for a new account, so the first address entered is copied into the display name
			// when the address field loses focus.
			mEqualsAddressAndDescription = true;
		} else {
			// 更新の場合
			this.setInitialAccountInfo();
			// When editing, the display name keeps following the address only if the two were
			// equal when loaded.
			mEqualsAddressAndDescription = mInitialAccountInfo.getAddress()
					.equals(mInitialAccountInfo.getDescription());
		}

		// 決定ボタンクリックリスナー
		findViewById(R.id.layout_done).setOnClickListener(
				mOnClickDoneButtonListener);
		// 削除ボタンクリックリスナー
		findViewById(R.id.button_delete_account).setOnClickListener(
				mOnClickDeleteAccountButtonListener);

		// テキスト変更リスナー
		mAddressView.addTextChangedListener(mMandatoryTextWatcher);
		// The text watchers and focus listeners are attached only after setInitialAccountInfo has
		// filled the fields, so loading an existing account fires none of them. The description
		// has no watcher because the done button does not depend on it.
		mAccountPasswordView.addTextChangedListener(mMandatoryTextWatcher);
		mServerNameView.addTextChangedListener(mMandatoryTextWatcher);
		mServerPortView.addTextChangedListener(mMandatoryTextWatcher);

		// フォーカス変更リスナー
		mAddressView.setOnFocusChangeListener(mOnFocusChangeListener);
		// The password field gets no focus listener because no auto-fill depends on it.
		mDescriptionView.setOnFocusChangeListener(mOnFocusChangeListener);
		mServerNameView.setOnFocusChangeListener(mOnFocusChangeListener);
		mServerPortView.setOnFocusChangeListener(mOnFocusChangeListener);

		// キーリスナー
		mServerPortView.setOnKeyListener(mServerPortKeyListener);

		mImapMailClient = new ImapMailClient(this);
		mPopMailClient = new PopMailClient(this);
	}

	@Override
	protected void onClickedActionBarMenuIcon() {
		// Cancel discards all edits without saving anything.
		finish();
	}

	@Override
	protected void onDestroy() {

		mImapMailClient.close();
		mPopMailClient.close();

		super.onDestroy();
	}

	@Override
	protected void onServiceConnected(GattClientService aService) {
		super.onServiceConnected(aService);

		/* 接続機器の機種種別を取得する */
		BluetoothDevice connectionDevice = aService.getConnectionDevice();
		// Stays null when no watch is connected, and that null is passed as-is to every mail
		// check.
		mDeviceType = (connectionDevice == null) ? null : aService
				.getWatchInfo(connectionDevice).getDeviceType();
	}

	/**
	 * 決定ボタンの有効/無効設定を行います。 Address、Password、サーバー名、ポートのいずれかが空の場合はボタン無効となります。
	 */
	private void updateDoneButton() {
		// Starts true and is ANDed with each mandatory check, so any one of the four fields being
		// empty disables the whole done layout.
		boolean enable = true;

		final String address = mAddressView.getText().toString();
		enable &= !TextUtils.isEmpty(address);

		final String accountPassword = mAccountPasswordView.getText()
				.toString();
		enable &= !TextUtils.isEmpty(accountPassword);

		final String serverName = mServerNameView.getText().toString();
		enable &= !TextUtils.isEmpty(serverName);

		final String serverPort = mServerPortView.getText().toString();
		enable &= !TextUtils.isEmpty(serverPort);

		setDeepEnabled((ViewGroup)findViewById(R.id.layout_done), enable);
	}

	/**
	 * 編集アカウントの値で初期化します。
	 */
	private void setInitialAccountInfo() {
		final MailAccountInfo account = mInitialAccountInfo;
		setTextForView(mAddressView, account.getAddress());
		setTextForView(mAccountPasswordView, account.getAccountPassword());
		setTextForView(mDescriptionView, account.getDescription());
		setTextForView(mServerNameView, account.getServerName());
		mUseSslView.setChecked(account.getUseSSL());
		// Set after the switch, because the SSL listener is already attached and may rewrite the
		// port if the switch state changes; this line makes the stored port win.
		setServerPort(account.getServerPort());
	}

	/**
	 * 入力値からアカウント情報を作成します。
	 *
	 * @return アカウント情報
	 */
	private MailAccountInfo getAccountInfo() {
		// isImap is left unset here; executeConnectionTest decides it from the port before any
		// check runs.
		final MailAccountInfo result = new MailAccountInfo();
		result.setAddress(mAddressView.getText().toString());
		// AccountNameはAddressと同じにしておく
		result.setAccountName(result.getAddress());
		result.setAccountPassword(mAccountPasswordView.getText().toString());
		result.setDescription(mDescriptionView.getText().toString());
		result.setServerName(mServerNameView.getText().toString());
		result.setUseSSL(mUseSslView.isChecked());
		result.setServerPort(getSettingServerPort());
		result.setIsEnabled(true);

		return result;
	}

	private static void setTextForView(EditText aView, String aText) {
		// Writes only when the text differs, which avoids a redundant text-changed callback and
		// cursor jump; after a write the cursor moves to the end.
		if (!aView.getText().toString().equals(aText)) {
			aView.setText(aText);
			aView.setSelection(aText.length());
		}
	}

	private int getSettingServerPort() {
		int result = 0;
		try {
			// Empty, non-numeric or out-of-int-range text throws NumberFormatException and yields
			// 0, which matches none of the standard ports.
			result = Integer.valueOf(mServerPortView.getText().toString());
		} catch (NumberFormatException e) {
			;
		}
		return result;
	}

	private void setServerPort(int aPort) {
		// Compares numerically, so the text "0993" counts as 993 and is left untouched when 993 is
		// requested.
		if (this.getSettingServerPort() != aPort) {
			String text = String.valueOf(aPort);
			mServerPortView.setText(text);
			mServerPortView.setSelection(text.length());
		}
	}

	/**
	 * Called when the address or description loses focus, after any address copy, so the flag
	 * records whether the two fields still match.
	 */
	private void updateEqualsAddressAndDescription() {
		mEqualsAddressAndDescription = mAddressView.getText().toString()
				.equals(mDescriptionView.getText().toString());
	}

	/**
	 * Runs only when the address field loses focus. It first mirrors the address into the
	 * description while the flag is set. It then fills server, SSL and port from the first entry
	 * of the matching domain list, unless the current server name already appears in that list.
	 * Example: an IMAP-first domain with an empty server name gives that IMAP host, SSL on and
	 * port 993.
	 */
	private void onAddressTextChanged() {
		final String address = mAddressView.getText().toString();

		if (mEqualsAddressAndDescription) {
			// descriptionも埋めておく
			setTextForView(mDescriptionView, address);
		}

		final List<MailServerInfo> mailServerInfos = getServerInfos(address);
		if (mailServerInfos == null || mailServerInfos.isEmpty()) {
			return;
		}
		// サーバ名が一致したサーバ情報が存在する場合は、ServerNameとServerPortを変更しない
		final String serverName = mServerNameView.getText().toString();
		for (MailServerInfo info : mailServerInfos) {
			if (info.getServerName().equals(serverName)) {
				return;
			}
		}

		// とりあえずSSLに設定しておく
		MailServerInfo mailServerInfo = mailServerInfos.get(0);
		setTextForView(mServerNameView, mailServerInfo.getServerName());
		mUseSslView.setChecked(true);
		this.setServerPort(getServerPort(mailServerInfo.isImap(), true));
	}

	/**
	 * メールアドレスに対応したサーバポートを設定します。
	 *
	 * @return 既知のサーバ情報で更新した場合はtrue、更新しなかった場合はfalse
	 */
	private boolean updatePortTextIfKnownMailServer() {

		// For a known domain whose list contains the current server name, sets the port for that
		// entry's protocol and the current SSL state; e.g. a POP host with SSL off gives 110. An
		// unknown domain, an empty list or an unlisted server name leaves the port alone and
		// returns false.
		final String address = mAddressView.getText().toString();
		final List<MailServerInfo> mailServerInfos = getServerInfos(address);
		if (mailServerInfos == null) {
			return false;
		}

		final String serverName = mServerNameView.getText().toString();
		final boolean useSSL = mUseSslView.isChecked();
		for (MailServerInfo info : mailServerInfos) {
			if (info.getServerName().equals(serverName)) {
				this.setServerPort(getServerPort(info.isImap(), useSSL));
				return true;
			}
		}

		return false;
	}

	/**
	 * Reverse lookup: walks the domain's list in order and takes the first entry whose SSL or
	 * plain standard port equals the entered port, then sets the server name and SSL switch from
	 * it. Example: for an IMAP host followed by a POP host, port 110 misses IMAP (993, 143) and
	 * matches POP plain, selecting the POP host with SSL off. A non-standard port changes nothing.
	 */
	private void onServerPortTextChanged() {
		// ポートに対応するサーバ情報を取得
		final List<MailServerInfo> mailServerInfos = getServerInfos(mAddressView
				.getText().toString());
		if (mailServerInfos == null || mailServerInfos.isEmpty()) {
			return;
		}
		int serverPort = getSettingServerPort();
		for (MailServerInfo mailServerInfo : mailServerInfos) {
			boolean matched = false;
			boolean useSsl = false;
			if (getServerPort(mailServerInfo.isImap(), true) == serverPort) {
				useSsl = true;
				matched = true;
			} else if (getServerPort(mailServerInfo.isImap(), false) == serverPort) {
				matched = true;
			}

			if (matched) {
				if (!mailServerInfo.getServerName().equals(
						mServerNameView.getText().toString())) {
					setTextForView(mServerNameView,
							mailServerInfo.getServerName());
				}
				// If this changes the switch, the SSL listener recomputes the port from the server
				// name just set, which agrees with the entered port.
				mUseSslView.setChecked(useSsl);

				break;
			}
		}
	}

	private boolean isAlreadyRegistered(GshockplusDBHelper aDBHelper,
			MailAccountInfo aAccountInfo) {

		// Editing an account without changing its address (ignoring case) is allowed. Otherwise
		// any stored address that is equal ignoring case counts as a duplicate.
		if (mInitialAccountInfo != null
				&& mInitialAccountInfo.getAddress().equalsIgnoreCase(
						aAccountInfo.getAddress())) {
			// 編集の場合は同じアドレスが登録済みでも良い
			return false;
		}

		final List<MailAccountInfo> descriptionList = aDBHelper
				.getMailAccountDescriptionList();
		for (MailAccountInfo mailAccountInfo : descriptionList) {
			if (mailAccountInfo.getAddress().equalsIgnoreCase(
					aAccountInfo.getAddress())) {
				return true;
			}
		}
		return false;
	}

	private void executeConnectionTest(GshockplusDBHelper aDBHelper,
			MailAccountInfo aMailAccountInfo) {

		// The progress indicator stays up until the check listener handles a success or a final
		// failure; retries keep it shown.
		this.showProgress(true);

		final int serverPort = aMailAccountInfo.getServerPort();
		final boolean useMailSsl = aMailAccountInfo.getUseSSL();

		// The port decides the protocol, with IMAP tested first. With SSL on, 993 means IMAP and
		// 995 means POP. Any other port, e.g. 1234, tries IMAP first and passes a POP variant to
		// the listener for the fallback.
		if (getServerPort(true, useMailSsl) == serverPort) {
			// IMAPとして設定されている場合
			aMailAccountInfo.setIsImap(true);
			mImapMailClient.checkNewMail(mDeviceType, aMailAccountInfo,
					false, TimeCorrectInfo.getInstance().currentTimeMillis(),
					false, new OnFinishedMailCheckListener(aDBHelper,
							aMailAccountInfo));

		} else if (getServerPort(false, useMailSsl) == serverPort) {
			// POPとして設定されている場合
			aMailAccountInfo.setIsImap(false);
			mPopMailClient.checkNewMail(mDeviceType, aMailAccountInfo, false,
					TimeCorrectInfo.getInstance().currentTimeMillis(), false,
					new OnFinishedMailCheckListener(aDBHelper, aMailAccountInfo));
		} else {
			// ポートの値がデフォルト値と異なる場合は、IMAPとPOPの両方で接続を試す

			aMailAccountInfo.setIsImap(true); // まずIMAPで試す
			// This second account object, with isImap false, is handed to the listener as the POP
			// fallback.
			final MailAccountInfo popMailAccountInfo = new MailAccountInfo(
					aMailAccountInfo);
			popMailAccountInfo.setIsImap(false);

			mImapMailClient.checkNewMail(mDeviceType, aMailAccountInfo,
					false, TimeCorrectInfo.getInstance().currentTimeMillis(),
					false, new OnFinishedMailCheckListener(aDBHelper,
							aMailAccountInfo, popMailAccountInfo));
		}
	}

	@Override
	protected void showProgress(boolean aShow) {
		super.showProgress(aShow, R.string.verifying);
	}

	/**
	 * Only edits can need this. A changed address (compared case-sensitively) or a changed
	 * protocol resets the stored newest-mail value to 0 before saving.
	 */
	private boolean isNeedInitializeNewestData(MailAccountInfo aMailAccountInfo) {

		if (mInitialAccountInfo != null) {
			if (!mInitialAccountInfo.getAddress().equals(
					aMailAccountInfo.getAddress())) {
				return true;
			} else {
				// 受信サーバのプロトコル変更有無
				if (mInitialAccountInfo.isImap() != aMailAccountInfo.isImap()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * A new account, or any change to a connection field, requires a server check. A change
	 * limited to the description skips the check and is saved directly.
	 */
	private boolean isNeedConnectionTest(MailAccountInfo aMailAccountInfo) {
		final MailAccountInfo account = mInitialAccountInfo;
		if (account == null
				|| !account.getAddress().equals(aMailAccountInfo.getAddress())
				|| !account.getAccountPassword().equals(
						aMailAccountInfo.getAccountPassword())
				|| !account.getServerName().equals(
						aMailAccountInfo.getServerName())
				|| account.getUseSSL() != aMailAccountInfo.getUseSSL()
				|| account.getServerPort() != aMailAccountInfo.getServerPort()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns false for new accounts. When the stored description is empty, null and empty input
	 * count as unchanged; otherwise any difference, including clearing it, counts as an update.
	 */
	private boolean isUpdatedDescription(MailAccountInfo aAccountInfo) {
		if (mInitialAccountInfo == null) {
			return false;
		}

		if (TextUtils.isEmpty(mInitialAccountInfo.getDescription())) {
			if (TextUtils.isEmpty(aAccountInfo.getDescription())) {
				return false;
			}
		} else {
			if (mInitialAccountInfo.getDescription().equals(
					aAccountInfo.getDescription())) {
				return false;
			}
		}

		return true;
	}

	private String getErrMessage(ResultCode aResultCode,
			MailAccountInfo aMailAccountInfo) {
		String errMessage;

		// Case order does not matter because every case breaks. The default covers every remaining
		// code with a generic confirmation message.
		switch (aResultCode) {
		case NOT_RESPONDING_SERVER:
			// サーバが存在しない場合のエラーメッセージ
			errMessage = getString(R.string.server_is_not_responding_err_message,
					aMailAccountInfo.getServerName());
			break;
		case INCORRECT_ACCOUNT:
			// アカウントの接続に失敗した場合のエラーメッセージ
			errMessage = getString(R.string.account_is_incorrect_err_message,
					aMailAccountInfo.getAddress());
			break;
		default:
			// その他の場合はアカウント確認メッセージ
			errMessage = getString(R.string.confirm_account_message);
			break;

		case UNSUPPORTED_SERVER:
			// そもそも未対応のサーバの場合
			errMessage = getString(R.string.cannot_support_server_err_message);

			break;
		}

		return errMessage;
	}

	@Override
	public void onClickPositiveButton(int aDialogNumber) {

		// Only the delete confirmation acts here. The delete button is hidden for new accounts, so
		// mInitialAccountInfo is set whenever this branch runs.
		switch (aDialogNumber) {
		case DEFAULT_DIALOG_NUMBER:

			break;
		case DELETE_DIALOG_NUMBER:
			GshockplusApplication application = (GshockplusApplication)MailAccountActivity.this
					.getApplication();
			GshockplusDBHelper dbHelper = application.getDBHelper();
			dbHelper.deleteMailAccount(mInitialAccountInfo.getAddress());

			finish();

			break;
		default:
			break;
		}

	}

	/**
	 * アカウントテスト用{@link IOnFinishedMailCheckListener}実装クラスです。
	 */
	private final class OnFinishedMailCheckListener implements
			IOnFinishedMailCheckListener {

		private final GshockplusDBHelper mDBHelper;
		private final MailAccountInfo mFirstAccountInfo;
		private final MailAccountInfo mSecondAccountInfo;
		/**
		 * True while results refer to mFirstAccountInfo. It turns false once, at the POP fallback,
		 * and is never reset.
		 */
		private boolean mCheckingFirst;

		/**
		 * コンストラクタです。
		 *
		 * @param aDBHelper
		 *            DBHelper
		 * @param aAccountInfo
		 *            アカウント情報
		 */
		public OnFinishedMailCheckListener(GshockplusDBHelper aDBHelper,
				MailAccountInfo aAccountInfo) {
			// Single-protocol form: with no second account there is no fallback.
			this(aDBHelper, aAccountInfo, null);
		}

		/**
		 * コンストラクタです。
		 *
		 * @param aDBHelper
		 *            DBHelper
		 * @param aFirstAccountInfo
		 *            アカウント情報1
		 * @param aSecondAccountInfo
		 *            アカウント情報2
		 */
		public OnFinishedMailCheckListener(GshockplusDBHelper aDBHelper,
				MailAccountInfo aFirstAccountInfo,
				MailAccountInfo aSecondAccountInfo) {
			mDBHelper = aDBHelper;
			mFirstAccountInfo = aFirstAccountInfo;
			mSecondAccountInfo = aSecondAccountInfo;
			mCheckingFirst = true;
		}

		@Override
		public void onFinishedMailCheck(NewMailInfo aNewMailInfo,
				final ResultCode aResultCode) {
			Log.d(Log.Tag.MAIL, "onFinishedMailCheck aNewMailInfo="
					+ aNewMailInfo + ", aResultCode=" + aResultCode);
			// The result is moved to the UI thread because handling it touches views and may
			// finish the activity; it is dropped if the activity is already finishing.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) {
						return;
					}

					final MailAccountInfo mailAccountInfo;
					if (mCheckingFirst) {
						mailAccountInfo = mFirstAccountInfo;
					} else {
						mailAccountInfo = mSecondAccountInfo;
					}

					// アカウントチェックで認証に失敗した場合、ドメイン部を除いた値でテストを行う
					if (aResultCode == ResultCode.INCORRECT_ACCOUNT) {
						String accountName;
						accountName = mailAccountInfo.getAccountName();
						final Pattern accountNamePattern = Pattern
								.compile("@[^@]*$");
						final Matcher matcher = accountNamePattern
								.matcher(accountName);

						if (matcher.find()) {
							accountName = matcher.replaceFirst("");
							mailAccountInfo.setAccountName(accountName);

							if (mailAccountInfo.isImap()) {
								mImapMailClient.checkNewMail(mDeviceType,
										mailAccountInfo, false, TimeCorrectInfo.getInstance().currentTimeMillis(), false,
										OnFinishedMailCheckListener.this);
							} else {
								mPopMailClient.checkNewMail(mDeviceType,
										mailAccountInfo, false, TimeCorrectInfo.getInstance().currentTimeMillis(), false,
										OnFinishedMailCheckListener.this);
							}

							return;
						}
					}

					// On success it drops the old record if the address was changed, resets the
					// newest-mail value when needed, stores the verified account and closes the
					// screen.
					if (aResultCode == ResultCode.SUCCESS) {
						// プログレスバーを非表示にする
						showProgress(false);

						// 既存のデータのアドレスを変更していた場合、既存のデータを削除
						if (mInitialAccountInfo != null
								&& !mInitialAccountInfo.getAddress().equals(
										mailAccountInfo.getAddress())) {
							mDBHelper
									.deleteMailAccount(mInitialAccountInfo
											.getAddress());
						}

						if (isNeedInitializeNewestData(mailAccountInfo)) {
							mailAccountInfo.setNewestData(0);
						}

						mDBHelper.insertOrUpdateMailAccountInfo(mailAccountInfo);

						finish();

					} else if (mCheckingFirst
							&& mSecondAccountInfo != null) {
						// とりあえずIMAPチェックは失敗した場合は、POPでテスト
						mCheckingFirst = false;
						// The same listener instance handles the POP result, now reading
						// mSecondAccountInfo because mCheckingFirst is false.
						mPopMailClient.checkNewMail(mDeviceType,
								mSecondAccountInfo, false, TimeCorrectInfo.getInstance().currentTimeMillis(), false,
								OnFinishedMailCheckListener.this);
					} else {
						// プログレスバーを非表示にする
						showProgress(false);

						String errMessage;
						// Single-protocol failures get a result-specific message; when the POP
						// fallback also fails, only the generic confirmation message is shown.
						if (OnFinishedMailCheckListener.this.mCheckingFirst) {
							errMessage = getErrMessage(aResultCode,
									OnFinishedMailCheckListener.this.mFirstAccountInfo);
						} else {
							errMessage = getString(R.string.confirm_account_message);
						}

						showDialog(errMessage, false, DEFAULT_DIALOG_NUMBER);
					}
				}
			});
		}
	}

	private final TextWatcher mMandatoryTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence aText, int aStart,
				int aCount, int aAfter) {
		}

		@Override
		public void onTextChanged(CharSequence aText, int aStart,
				int aBefore, int aCount) {
			// Runs on every edit to the four mandatory fields, so the done button tracks emptiness
			// as the user types.
			updateDoneButton();
		}

		@Override
		public void afterTextChanged(Editable aText) {
		}
	};

	private final View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View aView, boolean aHasFocus) {
			// Auto-fill runs only when a field loses focus, not on every keystroke.
			if (aHasFocus) {
				return;
			}

			switch (aView.getId()) {
			case R.id.edittext_address:
				// Falls through so the equality flag is refreshed right after the address may have
				// been copied into the description.
				onAddressTextChanged();
				// no break;
			case R.id.edittext_description:
				updateEqualsAddressAndDescription();
				break;
			case R.id.edittext_server_name:
				updatePortTextIfKnownMailServer();
				break;
			case R.id.edittext_server_port:
				onServerPortTextChanged();
				break;
			}
		}
	};

	private final View.OnKeyListener mServerPortKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			// Enter on key-up applies the port lookup without waiting for focus loss. Returning
			// false lets the field still handle the key normally.
			if (event != null) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					if (event.getAction() == KeyEvent.ACTION_UP) {
						onServerPortTextChanged();
					}
					break;
				}
			}

			return false;
		}
	};

	private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton aButtonView,
				boolean aIsChecked) {
			switch (aButtonView.getId()) {
			case R.id.switch_use_ssl:
				// When the server name is not a known host for the domain, swaps between the plain
				// and SSL standard ports of the same protocol instead. Turning SSL off at 993
				// gives 143, and turning it on at 110 gives 995; ports matching neither are kept.
				if (!updatePortTextIfKnownMailServer()) {
					final boolean useSSL = mUseSslView.isChecked();
					final int portNumber = getSettingServerPort();
					if (getServerPort(true, !useSSL) == portNumber) {
						// IMAPとして設定されている場合
						setServerPort(getServerPort(true, useSSL));
					} else if (getServerPort(false, !useSSL) == portNumber) {
						// POPとして設定されている場合
						setServerPort(getServerPort(false, useSSL));
					}
				}
				break;
			}

		}
	};

	/** 決定ボタンクリックリスナー */
	private final View.OnClickListener mOnClickDoneButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View aView) {
			// Duplicates are refused with a dialog. Settings that need verification go through the
			// asynchronous check, which saves and finishes on success. Otherwise only a changed
			// description is written before the screen closes.
			final GshockplusApplication application = (GshockplusApplication)MailAccountActivity.this
					.getApplication();
			final GshockplusDBHelper dbHelper = application.getDBHelper();

			final MailAccountInfo mailAccountInfo = getAccountInfo();

			if (isAlreadyRegistered(dbHelper, mailAccountInfo)) {
				final String message = getString(
						R.string.already_configured_account_err_message,
						mailAccountInfo.getAddress());
				showDialog(message, false, DEFAULT_DIALOG_NUMBER);
				return;
			}

			if (isNeedConnectionTest(mailAccountInfo)) {
				// プログレスバーを表示する
				executeConnectionTest(dbHelper, mailAccountInfo);

			} else {
				// mInitialAccountInfo is non-null here because isNeedConnectionTest returns true
				// for new accounts.
				if (isUpdatedDescription(mailAccountInfo)) {
					mInitialAccountInfo.setDescription(mailAccountInfo
							.getDescription());
					dbHelper.insertOrUpdateMailAccountInfo(mInitialAccountInfo);
				}

				finish();
			}

		}
	};

	/** 削除ボタンクリックリスナー */
	private final View.OnClickListener mOnClickDeleteAccountButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View aView) {
			// The positive button of this dialog reaches onClickPositiveButton with
			// DELETE_DIALOG_NUMBER.
			showDialog(R.string.delete_account_message, true, DELETE_DIALOG_NUMBER);
		}
	};

	/**
	 * Immutable pairing of a host name with its protocol; the SSL choice is held separately by the
	 * switch.
	 */
	private static final class MailServerInfo {

		private final String mServerName;
		private final boolean mIsImap;

		public MailServerInfo(String aServerName, boolean aIsImap) {
			mServerName = aServerName;
			mIsImap = aIsImap;
		}

		public String getServerName() {
			return mServerName;
		}

		public boolean isImap() {
			return mIsImap;
		}
	}

	static {
		// Patterns start at an @, are anchored at the end and ignore case; those ending in "\\..+"
		// accept any suffix after the label. List order matters, since onAddressTextChanged
		// defaults to the first entry and onServerPortTextChanged takes the first port match.
		// Lists are filled after put, which works because the map holds the same list object.
		MAIL_DOMAIN_MAP = new HashMap<Pattern, List<MailServerInfo>>();
		List<MailServerInfo> ls;

		// gmail.com
		ls = new ArrayList<MailServerInfo>();
		MAIL_DOMAIN_MAP.put(
				Pattern.compile("@gmail\\.com$", Pattern.CASE_INSENSITIVE), ls);

		ls.add(new MailServerInfo("imap.gmail.com", true));
		ls.add(new MailServerInfo("pop.gmail.com", false));

		// yahoo.com
		ls = new ArrayList<MailServerInfo>();
		MAIL_DOMAIN_MAP.put(
				Pattern.compile("@yahoo\\.com$", Pattern.CASE_INSENSITIVE), ls);

		ls.add(new MailServerInfo("imap.mail.yahoo.com", true));
		ls.add(new MailServerInfo("pop.mail.yahoo.com", false));

		// yahoo.co.jp
		ls = new ArrayList<MailServerInfo>();
		MAIL_DOMAIN_MAP.put(
				Pattern.compile("@yahoo\\.co\\.jp$", Pattern.CASE_INSENSITIVE),
				ls);

		ls.add(new MailServerInfo("imap.mail.yahoo.co.jp", true));
		ls.add(new MailServerInfo("pop.mail.yahoo.co.jp", false));

		// hotmail (.com .co.jp .xx)
		ls = new ArrayList<MailServerInfo>();
		MAIL_DOMAIN_MAP.put(
				Pattern.compile("@hotmail\\..+$", Pattern.CASE_INSENSITIVE), ls);

		// Single-entry POP-only lists make onServerPortTextChanged react only to ports 110 and 995
		// for these domains.
		ls.add(new MailServerInfo("pop3.live.com", false));

		// live (.com .co.jp .xx)
		ls = new ArrayList<MailServerInfo>();
		MAIL_DOMAIN_MAP.put(
				Pattern.compile("@live\\..+$", Pattern.CASE_INSENSITIVE), ls);

		ls.add(new MailServerInfo("pop3.live.com", false));

		// outlook (.com .co.jp .xx)
		ls = new ArrayList<MailServerInfo>();
		MAIL_DOMAIN_MAP.put(
				Pattern.compile("@outlook\\..+$", Pattern.CASE_INSENSITIVE), ls);

		ls.add(new MailServerInfo("pop3.live.com", false));

		// me.com
		ls = new ArrayList<MailServerInfo>();
		MAIL_DOMAIN_MAP.put(
				Pattern.compile("@me\\.com$", Pattern.CASE_INSENSITIVE), ls);

		ls.add(new MailServerInfo("mail.me.com", true));

		// icloud.com
		ls = new ArrayList<MailServerInfo>();
		MAIL_DOMAIN_MAP.put(
				Pattern.compile("@icloud\\.com$", Pattern.CASE_INSENSITIVE), ls);

		ls.add(new MailServerInfo("mail.me.com", true));

		// aol.com
		ls = new ArrayList<MailServerInfo>();
		MAIL_DOMAIN_MAP.put(
				Pattern.compile("@aol\\.com$", Pattern.CASE_INSENSITIVE), ls);

		// Hosts of the related domain are listed too, so either server name is recognised by the
		// server-name matching in onAddressTextChanged and updatePortTextIfKnownMailServer.
		ls.add(new MailServerInfo("imap.aol.com", true));
		ls.add(new MailServerInfo("pop.aol.com", false));
		ls.add(new MailServerInfo("imap.aim.com", true));
		ls.add(new MailServerInfo("pop.aim.com", false));

		// aim.com
		ls = new ArrayList<MailServerInfo>();
		MAIL_DOMAIN_MAP.put(
				Pattern.compile("@aim\\.com$", Pattern.CASE_INSENSITIVE), ls);

		ls.add(new MailServerInfo("imap.aim.com", true));
		ls.add(new MailServerInfo("pop.aim.com", false));
		ls.add(new MailServerInfo("imap.aol.com", true));
		ls.add(new MailServerInfo("pop.aol.com", false));

		// i.softbank.jp
		ls = new ArrayList<MailServerInfo>();
		MAIL_DOMAIN_MAP.put(
				Pattern.compile("@i\\.softbank\\.jp$", Pattern.CASE_INSENSITIVE), ls);

		ls.add(new MailServerInfo("imap.softbank.jp", true));

		// nifty.com
		ls = new ArrayList<MailServerInfo>();
		MAIL_DOMAIN_MAP.put(
				Pattern.compile("@nifty\\.com$", Pattern.CASE_INSENSITIVE), ls);

		ls.add(new MailServerInfo("imap.nifty.com", true));
		ls.add(new MailServerInfo("pop.nifty.com", false));

		// goo.jp
		ls = new ArrayList<MailServerInfo>();
		MAIL_DOMAIN_MAP.put(
				Pattern.compile("@goo\\.jp$", Pattern.CASE_INSENSITIVE), ls);

		ls.add(new MailServerInfo("pop.mail.goo.ne.jp", false));

		// mail.goo.ne.jp
		ls = new ArrayList<MailServerInfo>();
		MAIL_DOMAIN_MAP.put(
				Pattern.compile("@mail\\.goo\\.ne\\.jp$", Pattern.CASE_INSENSITIVE), ls);

		ls.add(new MailServerInfo("pop.mail.goo.ne.jp", false));

	}

}
