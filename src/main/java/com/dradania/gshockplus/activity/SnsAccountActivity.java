/*
 * Shows a single SNS account name and deletes that account after the user confirms. The SNS type
 * and account name come from the launching Intent's extras. Confirming the dialog sets RESULT_OK,
 * removes the account from the table chosen by the type, and closes the screen.
 */
package com.dradania.gshockplus.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.view.AlertDialogFragment;

/**
 * SNSアカウント設定Activity
 * 
 */
public class SnsAccountActivity extends GshockplusActivityBase implements AlertDialogFragment.ICallback {

	/** SNSタイプ */
	public enum SnsType {
		/** Twitter */
		TYPE_TWITTER,
		/** Facebook */
		TYPE_FACEBOOK
	};

	/** SNSタイプExtraキー */
	public static final String EXTRA_TYPE = "sns_type";
	/** アカウント名Extraキー */
	public static final String EXTRA_ACCOUNT_NAME = "account_name";

	/**
	 * These are filled once in onCreate from the extras; the type extra must be stored as a
	 * SnsType for the cast to succeed.
	 */
	private SnsType mType;
	private String mAccountName;

	/**
	 * constructor
	 */
	public SnsAccountActivity() {
		super(ScreenType.SNS_ACCOUNT);
	}

	/* (非 Javadoc)
	 * @see com.dradania.gshockplus.activity.GshockplusActivityBase#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.activity_sns_account);

		// 遷移元から情報取得
		final Bundle bundle = getIntent().getExtras();
		mType = (SnsType) bundle.get(EXTRA_TYPE);
		mAccountName = bundle.getString(EXTRA_ACCOUNT_NAME);

		// 画面設定
		((TextView) findViewById(R.id.text_account_name)).setText(mAccountName);

		final Button delete = (Button) findViewById(R.id.button_delete_account);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aV) {
				// The delete button only opens the confirmation dialog; nothing is removed until
				// its positive button is pressed.
				showComfirmDailog(R.string.delete_account_message);
			}
		});
	}

	/**
	 * 確認ダイアログの表示
	 * @param aMsgId 表示するメッセージのリソースID
	 */
	private void showComfirmDailog(int aMsgId) {
		// This is the only dialog this screen shows, so it is given dialog number 0.
		showDialog(aMsgId, true, 0);
	}

	/* (非 Javadoc)
	 * @see com.dradania.gshockplus.view.AlertDialogFragment.ICallback#onClickPositiveButton(int)
	 */
	@Override
	public void onClickPositiveButton(int aDialogNumber) {
		// Any positive click deletes the account, because this screen raises only this one dialog.
		// The result is set before finish so the caller receives RESULT_OK with no data.
		setResult(RESULT_OK, null);
		deleteAccount();
		finish();
	}

	/**
	 * SNSアカウントを削除する
	 */
	private void deleteAccount() {

		String tableName = null;
		// Each SNS type has its own table. An unmatched type leaves tableName null and skips the
		// delete.
		switch (mType) {
			case TYPE_TWITTER:
				tableName = "twitter_account";
				break;
			case TYPE_FACEBOOK:
				tableName = "facebook_account";
				break;
			default:
				break;
		}
		if (tableName != null) {
			final GshockplusDBHelper dbHelper = ((GshockplusApplication) getApplication())
					.getDBHelper();
			dbHelper.deleteSnsAccount(tableName, mAccountName);
		}
	}
}
