package com.dradania.gshockplus.email;

import android.content.Context;
import android.text.TextUtils;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.MailAccountInfo;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * IMAPメールクライアント<br>
 *
 */
public class ImapMailClient {

    /** ログ出力用のTag */
    private static final String TAG = "IMAP";
    private static final String RESPONSE_OK_STR = "OK";
    private static final String RESPONSE_SEARCH_STR = "SEARCH";
    private static final String RESPONSE_FROM_STR = "From:";
    private static final String RESPONSE_INTERNALDATE_STR = "INTERNALDATE";
    private static final String RESPONSE_CLOSE_PARENTHESIS_STR = ")";
    private static final int SEARCH_SPLIT_INDEX_SEARCH = 1;
    private static final int SEARCH_SPLIT_INDEX_FIRST_MID = 2;
    private boolean mClosed = false;
    private final Object mCloseLock = new Object();

    private final Context mContext;
    private final ExecutorService mMainExecutor;
    private final ExecutorService mReceiveResponseExecutor;


    /**
     * コンストラクタ<br>
     * 
     * @param aContext
     */
    public ImapMailClient(Context aContext) {
        mContext = aContext;
        mMainExecutor = Executors.newSingleThreadExecutor();
        mReceiveResponseExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * shutdownNow interrupts a running check and a pending read. mClosed is set under the same
     * lock that every submit checks, so nothing is queued after this.
     */
    public void close() {
        synchronized (mCloseLock) {
            mMainExecutor.shutdownNow();
            mReceiveResponseExecutor.shutdownNow();
            mClosed = true;
        }
    }

    /**
     * 新着メールチェックを実行する<br>
     * 
     * @param aDeviceType デバイス種別
     * @param aAccount メールアカウント情報
     * @param aEnableFilteringContacts アドレス帳機能有無
     * @param aNextCheckTime 次回のメールチェック時刻
     * @param aUseTimeLimit メール受信時間に制限を付けるか(true:付ける, false:付けない)
     * @param aListener メールチェック終了時のリスナ設定
     */
    public void checkNewMail(GshockplusUtil.DeviceType aDeviceType, MailAccountInfo aAccount,
            boolean aEnableFilteringContacts, long aNextCheckTime,
            boolean aUseTimeLimit, final IOnFinishedMailCheckListener aListener) {

        boolean closed;

        // The closed check and the submit share one lock, so close() cannot shut the executor down
        // between them; submitting to a shut-down executor would throw.
        synchronized (mCloseLock) {
            closed = mClosed;
            if (!closed) {
                mMainExecutor.execute(new MailCheckTask(aDeviceType, aAccount,
                        aEnableFilteringContacts, aNextCheckTime, aUseTimeLimit, aListener));
            }
        }

        // The listener is called outside the lock. Once closed, every call still gets exactly one
        // callback, with no mail info and UNKNOWN_ERR.
        if (closed) {
            aListener.onFinishedMailCheck(null, ResultCode.UNKNOWN_ERR);
        }
    }

    /**
     * メール受信結果を格納するクラス
     */
    private static class ReadResponse {
        public final List<String> mLines;
        public boolean mStatus;

        public ReadResponse() {
            mLines = new ArrayList<String>();
            mStatus = false;
        }
    }

    /**
     * メールコマンドに対するサーバーからのレスポンスを読み取るタスク
     */
    private static class ReadResponseTask implements Callable<ReadResponse> {

        private final BufferedReader mReader;
        private final String mRequestId;

        public ReadResponseTask(BufferedReader aReader, String aRequestId) {
            mReader = aReader;
            mRequestId = aRequestId;
        }

        @Override
        public ReadResponse call() throws Exception {
            ReadResponse ret = new ReadResponse();
            // Untagged lines such as "* SEARCH ..." are kept and skipped, and reading goes on
            // until the line starting with this command's tag. The loop ends on that line, on end
            // of stream (null), on an I/O error, or on interrupt.
            while (!Thread.interrupted()) {
                String msg;
                try {
                    // 1行取得
                    msg = mReader.readLine();
                    Log.d(Log.Tag.MAIL, "IMAP receive <-- [" + msg + "]");

                    if (msg != null) {
                        ret.mLines.add(msg);

                        String[] splits = MailUtils.split(msg);
                        // A blank line has no tag, so reading continues.
                        if (splits.length <= 0) {
                            continue;
                        } else if (!mRequestId.equals(splits[0])) {
                            // 送信したコマンドのタグで始まる行が来るまで読み続ける
                            continue;
                        }

                        if (splits.length > 1) {
                            ret.mStatus = RESPONSE_OK_STR.equals(splits[1]);
                        }
                    }
                } catch (IOException e) {
                    Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                    ret.mStatus = false;
                }
                break;
            }
            return ret;
        };
    }

    /**
     * メールコマンドに対するサーバーからのレスポンスを1行だけ読み取るタスク
     */
    private static class OneLineReadResponseTask implements Callable<ReadResponse> {

        private final BufferedReader mReader;

        public OneLineReadResponseTask(BufferedReader aReader) {
            mReader = aReader;
        }

        @Override
        public ReadResponse call() throws Exception {
            ReadResponse ret = new ReadResponse();
            String msg;
            try {
                // 1行取得
                msg = mReader.readLine();
                Log.d(Log.Tag.MAIL, "IMAP receive <-- [" + msg + "]");

                if (msg != null) {
                    ret.mLines.add(msg);

                    String[] splits = MailUtils.split(msg);
                    if (splits.length > 1) {
                        ret.mStatus = RESPONSE_OK_STR.equals(splits[1]);
                    }
                }
            } catch (IOException e) {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                ret.mStatus = false;
            }
            return ret;
        };
    }

    /**
     * メールチェックタスク
     */
    private class MailCheckTask extends MailCheckBase implements
            Runnable {

        private final IOnFinishedMailCheckListener mListener;
        private int mPrefix;

        public MailCheckTask(GshockplusUtil.DeviceType aDeviceType, MailAccountInfo aAccount,
                boolean aEnableFilteringContacts, long aNextCheckTime,
                boolean aUseTimeLimit, IOnFinishedMailCheckListener aListener) {
            super(TAG, aDeviceType, aAccount, aEnableFilteringContacts, aNextCheckTime, aUseTimeLimit);
            mListener = aListener;
        }

        @Override
        public void run() {
            Log.d(Log.Tag.MAIL, "run mail check [" + getMailAccountInfo().getAccountName() + "]");
            boolean login = false;
            NewMailInfo newMailInfo = null;
            // Tags restart at 0 for each connection, so the commands go out as 0, 1, 2, ...
            mPrefix = 0;
            ResultCode resultCode = ResultCode.UNKNOWN_ERR;
            try {
                if (!connect()) {
                    resultCode = ResultCode.NOT_RESPONDING_SERVER;
                    return;
                }

                if (!readOneLine()) {
                    resultCode = ResultCode.NOT_RESPONDING_SERVER;
                    return;
                }

                login = login();
                if (!login) {
                    resultCode = ResultCode.INCORRECT_ACCOUNT;
                    return;
                }

                if (!selectInbox()) {
                    resultCode = ResultCode.UNSUPPORTED_SERVER;
                    return;
                }

                // Set before searching, so an empty or failed search still reports success with no
                // mail info.
                resultCode = ResultCode.SUCCESS;

                int[] uids = search();

                if (uids == null || uids.length == 0) {
                    return;
                }
                newMailInfo = fetch(uids);

            } finally {
                // LOGOUT is sent only after a successful login. The socket is always closed, and
                // the listener is always called exactly once.
                if (login) {
                    logout();
                }
                disconnect();
                mListener.onFinishedMailCheck(newMailInfo, resultCode);
            }
        }

        private boolean login() {
            MailAccountInfo account = getMailAccountInfo();
            // The log text replaces the password with asterisks so it never reaches the log.
            return sendDataAndReadResponse("LOGIN " + quoteImapString(account.getAccountName()) + " "
                    + quoteImapString(account.getAccountPassword()),
                    "LOGIN " + quoteImapString(account.getAccountName()) + " *****");
        }

        private String quoteImapString(String aValue) {
            // Backslashes must be escaped before quotes, or the added escapes would be doubled.
            // Example: pa"ss becomes "pa\"ss". A null value becomes "null".
            return "\"" + String.valueOf(aValue).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }

        private void logout() {
            // The reply to LOGOUT is not read; the socket is closed right after.
            sendDataForImap("LOGOUT");
        }

        private boolean selectInbox() {
            return sendDataAndReadResponse("SELECT INBOX");
        }

        /**
         * Returns UIDs of unseen mail, newest first, or null on failure or when there are no UIDs.
         */
        private int[] search() {
            String requestId = sendDataForImap("UID SEARCH UNSEEN");
            if (requestId == null) {
                return null;
            }

            Future<ReadResponse> future;
            synchronized (mCloseLock) {
                if (mClosed) {
                    return null;
                }
                future = mReceiveResponseExecutor.submit(new ReadResponseTask(mReader, requestId));
            }
            ReadResponse res;
            try {
                res = future.get(MailUtils.Const.RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                return null;
            }
            if (!res.mStatus) {
                return null;
            }

            int[] ret = null;
            for (String line : res.mLines) {
                String[] split = MailUtils.split(line);
                // A line like "* SEARCH 12 7 30" splits into five tokens, and UIDs start at index
                // 2. "* SEARCH" alone has no UIDs and is skipped, so the result is null.
                if (split.length <= SEARCH_SPLIT_INDEX_FIRST_MID) {
                    continue;
                }

                if (RESPONSE_SEARCH_STR.equals(split[SEARCH_SPLIT_INDEX_SEARCH])) {
                    ret = new int[split.length - SEARCH_SPLIT_INDEX_FIRST_MID];

                    Arrays.fill(ret, -1);
                    for (int i = SEARCH_SPLIT_INDEX_FIRST_MID; i < split.length; i++) {
                        ret[i - SEARCH_SPLIT_INDEX_FIRST_MID] = MailUtils.toInt(split[i]);
                    }
                    // Descending order lets fetch() stop at the first UID that was already
                    // handled. Example: [12, 7, 30] becomes [30, 12, 7].
                    MailUtils.sortDescendingOrder(ret);
                    break;
                }
            }
            return ret;
        }

        /**
         * Walks UIDs from highest to lowest. It returns the first mail that passes all filters, or
         * null. Any send, read or status failure returns null without saving a newest UID.
         */
        private NewMailInfo fetch(int[] aUids) {
            NewMailInfo ret = null;
            int newestUid = -1;
            for (int uid : aUids) {
                // BODY.PEEK fetches the From header without setting the \Seen flag, so the mail
                // stays unseen.
                String requestId = sendDataForImap("UID FETCH " + String.valueOf(uid) + " (INTERNALDATE BODY.PEEK[HEADER.FIELDS (FROM)])");
                if (requestId == null) {
                    return null;
                }

                Future<ReadResponse> future;
                synchronized (mCloseLock) {
                    if (mClosed) {
                        return null;
                    }
                   future = mReceiveResponseExecutor.submit(new ReadResponseTask(mReader, requestId));
                }
                ReadResponse res;
                try {
                    res = future.get(MailUtils.Const.RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                    return null;
                }
                if (!res.mStatus) {
                    return null;
                }

                NewMailInfo info = parseFetchResponse(res.mLines);
                if (info != null) {
                    // Mail dated after the next check time is skipped and not recorded as newest.
                    // A later check may report it.
                    if (isTooFuture(info)) {
                        continue;
                    } else if (uid <= getMailAccountInfo().getNewestData()) {
                    	break;
                    } else if (newestUid == -1) {
                    	newestUid = uid;
                    }

                    // An older-than-limit mail ends the loop, because the lower UIDs that follow
                    // are not examined.
                    if (!isEnableTimeLimit(info)) {
                    	break;
                    } else if (isPassedContactsFilterAndSetWritingData(mContext, info)) {
                        ret = info;
                        break;
                    }
                }
            }

            MailAccountInfo accountInfo = getMailAccountInfo();
	        // The stored value only ever moves upward.
	        if (newestUid != -1 && (accountInfo.getNewestData() < newestUid)) {
	        	GshockplusApplicationBase base = (GshockplusApplicationBase)mContext.getApplicationContext();
	        	base.getDBHelper().updateNewestDataMailAccount(accountInfo.getAddress(), newestUid);
	        }

            return ret;
        }

        /**
         * Expects INTERNALDATE on an earlier line than the From header. A From line met before any
         * date makes the result null. Both address and date are required.
         */
        private NewMailInfo parseFetchResponse(List<String> aResLines) {
            NewMailInfo ret = new NewMailInfo();
            final int size = aResLines.size();
			for (int i = 0; i < size; i++) {
				String line = aResLines.get(i);
				if (line == null) {
					break;
				} else if (line.startsWith(RESPONSE_FROM_STR)) {
	                if (ret.getDate() == 0L) {
	                	break;
	                }

					// Fromヘッダーが複数行に折り返されている場合は後続行を連結する
					String fromLine = line;
					// Stops before the last line, which is the tagged status line. Folded From
					// lines are joined until a blank line or ")".
					for (int nextLineIndex = i + 1; nextLineIndex < (size - 1); nextLineIndex++) {
						String nextLine = aResLines.get(nextLineIndex);
						if (TextUtils.isEmpty(nextLine)
								|| nextLine.equals(RESPONSE_CLOSE_PARENTHESIS_STR)) {
							// 次が空行or閉じ括弧ならループを抜ける
							break;
						}
						// 次が空でなければ現在行に次行を結合する
						fromLine += nextLine;
					}

					String address = MailUtils.getAddressFromHeader(fromLine
							.substring(RESPONSE_FROM_STR.length()));
					ret.setAddress(address);
					break;
	            } else if (line.contains(RESPONSE_INTERNALDATE_STR)) {
	            	// INTERNALDATEを取得する
	            	long date = getInternaldateFromHeader(line);
					ret.setDate(date);
				}
			}

            if (TextUtils.isEmpty(ret.getAddress()) || ret.getDate() == 0L) {
                ret = null;
            }

            return ret;
        }

        /**
         * Returns 0 when the quotes are missing or the date does not parse; callers treat 0 as no
         * date.
         */
        private long getInternaldateFromHeader(String aLine) {
        	int internaldateStartIndex = aLine.indexOf(RESPONSE_INTERNALDATE_STR);
        	int internaldateEndIndex = internaldateStartIndex + RESPONSE_INTERNALDATE_STR.length();
        	// indexOf gives -1 when no quote is found, so this becomes 0.
        	int startIndex = aLine.indexOf("\"", internaldateEndIndex) + 1; // 見つからない場合は0になる
        	if (startIndex <= 0) {
        		return 0L;
        	}

        	int endIndex = aLine.indexOf("\"", startIndex);
        	if (endIndex <= 0) {
        		return 0L;
        	}

        	long ret = 0L;
        	String dateStr = aLine.substring(startIndex, endIndex);
			// Locale.US makes English month names parse whatever the device locale is.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US);
			try {
				Date date = dateFormat.parse(dateStr);
				ret = date.getTime();
				Log.d(Log.Tag.MAIL, "getInternaldateFromHeader() date=" + dateStr + ", ret=" + ret);
			} catch (ParseException e) {
				Log.w(Log.Tag.MAIL, "failed to parse date. date=" + dateStr, e);
			}
        	return ret;
        }

        /**
         * Returns false if the client is closed, the wait times out or is interrupted, or the line
         * is not an OK status.
         */
        private boolean readOneLine() {
            boolean result = false;
            Future<ReadResponse> future;
            synchronized (mCloseLock) {
                if (mClosed) {
                    return result;
                }
                future = mReceiveResponseExecutor.submit(new OneLineReadResponseTask(mReader));
            }
            try {
                ReadResponse res = future.get(MailUtils.Const.RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
                result = res.mStatus;
            } catch (Exception e) {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
            }
            return result;
        }

        private boolean sendDataAndReadResponse(String aMsg) {
        	return sendDataAndReadResponse(aMsg, aMsg);
        }

        private boolean sendDataAndReadResponse(String aMsg, String aLog) {
            boolean result = false;
            String requestId = sendDataForImap(aMsg, aLog);
            if (requestId != null) {
                Future<ReadResponse> future;
                synchronized (mCloseLock) {
                    if (mClosed) {
                        return result;
                    }
                   future = mReceiveResponseExecutor.submit(new ReadResponseTask(mReader, requestId));
                }
                try {
                    // A timeout, an interrupt or a task failure all count as failure.
                    ReadResponse res = future.get(MailUtils.Const.RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
                    result = res.mStatus;
                } catch (Exception e) {
                    Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                }
            }
            return result;
        }

        private String sendDataForImap(String aMsg) {
        	return sendDataForImap(aMsg, aMsg);
        }

        private String sendDataForImap(String aMsg, String aLog) {
            // Post-increment, so the first tag is "0".
            String requestId = String.valueOf(mPrefix++);
            boolean send = sendData(requestId + " " + aMsg, requestId + " " + aLog);
            if (!send) {
                requestId = null;
            }
            return requestId;
        }
    }
}
