/*
 * Checks one POP3 mailbox for new mail on a background thread and reports the newest qualifying
 * message to a listener. checkNewMail queues a MailCheckTask on a single-thread executor. The task
 * connects, sends USER and PASS, lists message numbers, and fetches only the headers of each
 * message with TOP. Each server reply is read by a task on a second single-thread executor, so
 * every wait is bounded by MailUtils.Const.RESPONSE_TIMEOUT. close() shuts both executors down
 * under mCloseLock, and each submission first checks mClosed under the same lock.
 */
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POPクライアント.
 */
public class PopMailClient {
    private static final String TAG = "POP";
    private static final String RESPONSE_OK_STR = "+OK";
    private static final String RESPONSE_ERR_STR = "-ERR";
    private static final String RESPONSE_PERIOD_STR = ".";
    private static final String RESPONSE_FROM_STR = "From:";
    private static final String RESPONSE_DATE_STR = "Date:";

    /**
     * Reads a multi-line reply. Lines are collected until a lone "." (status true), or until a
     * line starting with "-ERR", end of stream or an IOException (status false). An interrupt
     * before the next read ends the loop with status false. Every line read, including the last
     * one, is kept in mLines.
     */
    private static class ReadResponseTask implements Callable<ReadResponse> {
        private final BufferedReader mReader;

        public ReadResponseTask(BufferedReader aReader) {
            mReader = aReader;
        }

        @Override
        public ReadResponse call() throws Exception {
            ReadResponse ret = new ReadResponse();

            while (!Thread.interrupted()) {
                try {
                    String msg = mReader.readLine();
                    Log.d(Log.Tag.MAIL, "POP receive <-- [" + msg + "]");
                    if (msg != null) {
                        ret.mLines.add(msg);

                        if (msg.equals(RESPONSE_PERIOD_STR)) {
                            // 正常終了
                            ret.mStatus = true;
                            break;
                        } else if (msg.startsWith(RESPONSE_ERR_STR)) {
                            // エラー終了
                            ret.mStatus = false;
                            break;
                        }
                    } else {
                        // データ取得エラー
                        ret.mStatus = false;
                        break;
                    }
                } catch (IOException e) {
                    Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                    ret.mStatus = false;
                    break;
                }
            }

            return ret;
        }
    }

    /**
     * Reads exactly one line and counts it as success only when it starts with "+OK". It is used
     * for the greeting and the USER reply.
     */
    private static class OneLineReadResponseTask implements Callable<ReadResponse> {
        private final BufferedReader mReader;

        public OneLineReadResponseTask(BufferedReader aReader) {
            mReader = aReader;
        }

        @Override
        public ReadResponse call() throws Exception {
            ReadResponse ret = new ReadResponse();

            try {
                String msg = mReader.readLine();
                Log.d(Log.Tag.MAIL, "POP receive <-- [" + msg + "]");
                if (msg != null) {
                    ret.mLines.add(msg);
                    ret.mStatus = msg.startsWith(RESPONSE_OK_STR);
                } else {
                    // データ取得エラー
                    ret.mStatus = false;
                }
            } catch (IOException e) {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                ret.mStatus = false;
            }

            return ret;
        }
    }

    /**
     * Shared by both read tasks. mStatus stays false unless a task sets it, so any early exit
     * reports failure.
     */
    private static class ReadResponse {
        public final List<String> mLines = new ArrayList<String>();
        public boolean mStatus = false;
    }

    /**
     * connect, sendData, mReader, disconnect and the date, time-limit and contacts checks used
     * below are inherited from MailCheckBase.
     */
    private class MailCheckTask extends MailCheckBase implements Runnable {
        private final IOnFinishedMailCheckListener mListener;

        public MailCheckTask(GshockplusUtil.DeviceType aDeviceType,
                MailAccountInfo aAccount, boolean aEnableFilteringContacts, long aNextCheckTime,
                boolean aUseTimeLimit, IOnFinishedMailCheckListener aListener) {
            super(TAG, aDeviceType, aAccount, aEnableFilteringContacts,
                    aNextCheckTime, aUseTimeLimit);
            mListener = aListener;
        }

        @Override
        public void run() {
            Log.d(Log.Tag.MAIL, "run mail check [" + getMailAccountInfo().getAccountName() + "]");
            boolean login = false;
            NewMailInfo newMailInfo = null;
            ResultCode resultCode = ResultCode.UNKNOWN_ERR;
            // Every early return still runs the finally block, so the connection is closed and the
            // listener is called with the code set so far. An unexpected exception leaves
            // UNKNOWN_ERR and a null result.
            try {
                if (!connect()) {
                    resultCode = ResultCode.NOT_RESPONDING_SERVER;
                    return;
                }

                // A timeout, a closed client or a greeting that does not start with "+OK" all
                // count as no response.
                if (!readOneLine()) {
                    resultCode = ResultCode.NOT_RESPONDING_SERVER;
                    return;
                }

                user();

                if (!readOneLine()) {
                    resultCode = ResultCode.INCORRECT_ACCOUNT;
                    return;
                }

                // The PASS reply is not read here; it stays in the stream, and the multi-line read
                // after LIST collects it first. A "-ERR" to PASS ends that read with status false,
                // so list() returns null and the result becomes INCORRECT_ACCOUNT.
                pass();

                // ログインまでの処理が正常終了
                login = true;

                int[] mids = list();
                if (mids == null) {
                    resultCode = ResultCode.INCORRECT_ACCOUNT;
                    return;
                }

                resultCode = ResultCode.SUCCESS;

                if (mids.length == 0) {
                    // 新着メールなし
                    return;
                }

                newMailInfo = top(mids);
            } finally {
                // login is set as soon as PASS is sent, so QUIT also goes out when the password
                // was rejected.
                if (login) {
                    quit();
                }

                disconnect();
                mListener.onFinishedMailCheck(newMailInfo, resultCode);
            }
        }

        private void user() {
            sendData("USER " + getMailAccountInfo().getAccountName());
        }

        private void pass() {
            // The second argument is the same command with the password replaced by asterisks.
            sendData("PASS " + getMailAccountInfo().getAccountPassword(), "PASS *****");
        }

        private void quit() {
            sendData("QUIT");
        }

        /**
         * Returns message numbers, null when the reply is missing or failed, or an empty array for
         * an empty mailbox. Lines starting with "+OK" (including a PASS reply read here) and the
         * final "." are skipped. Other lines contribute their first field when they split into at
         * least two fields. For example, "+OK 2 messages", "1 120", "2 340", "." gives [1, 2]
         * before sorting.
         */
        private int[] list() {
            // メール一覧
            int[] mids = null;

            ReadResponse res = sendDataAndReadResponse("LIST");
            if (res == null) {
                return null;
            }

            if (res.mStatus) {
                // ステータス行 + メッセージ一覧 + ピリオド行
                List<Integer> midList = new ArrayList<Integer>();
                for (String line : res.mLines) {
                    if (!line.startsWith(RESPONSE_OK_STR) && !line.equals(RESPONSE_PERIOD_STR)) {
                        String s[] = MailUtils.split(line);
                        if (s.length > 1) {
                            midList.add(MailUtils.toInt(s[0]));
                        }
                    }
                }
                int size = midList.size();
                mids = new int[size];
                for (int i = 0; i < size; i++) {
                    mids[i] = midList.get(i);
                }

                // top() walks the array in this order and stops at the first message not newer
                // than the stored date, so this order decides which messages are examined.
                MailUtils.sortDescendingOrder(mids);
            }

            return mids;
        }

        /**
         * Returns the first message that is newer than the stored newest date, inside the time
         * limit and passing the contacts filter, or null. Messages without a usable From/Date, or
         * flagged by isTooFuture, are skipped without stopping the loop. A failed or timed-out
         * fetch returns null at once, so the stored date is not updated in that run.
         */
        private NewMailInfo top(int[] aMids) {
            NewMailInfo ret = null;

            long newestDate = -1;

            for (int mid : aMids) {
                // "TOP n 0" asks for the headers with zero body lines.
                ReadResponse res = sendDataAndReadResponse("TOP " + String.valueOf(mid) + " 0");
                if (res == null || !res.mStatus) {
                    return null;
                }

                NewMailInfo info = parseFetchResponse(res.mLines);
                if (info != null && !isTooFuture(info)) {
                    if (info.getDate() <= getMailAccountInfo().getNewestData()) {
                        // 未読判定データまで達したので既読扱い
                        break; // for
                    } else {
                        // Only the first accepted message sets newestDate. Example: stored date
                        // 1000, headers dated 3000, 2000, 900. newestDate becomes 3000. If neither
                        // 3000 nor 2000 passes the filter, the loop stops at 900 and returns null,
                        // yet 3000 is still saved below.
                        if (newestDate == -1) {
                            // 最初のデータの日付を保持
                            newestDate = info.getDate();
                        }
                    }

                    if (!isEnableTimeLimit(info)) {
                        // 時間制限の範囲外
                        break; // for
                    }

                    if (isPassedContactsFilterAndSetWritingData(mContext, info)) {
                        ret = info;
                        break; // for
                    }
                }
            }

            MailAccountInfo accountInfo = getMailAccountInfo();
            // Saving newestDate makes later checks stop before these messages, including those the
            // filter rejected, so they are not reported again.
            if (newestDate != -1 && accountInfo.getNewestData() < newestDate) {
                GshockplusApplicationBase application =
                        (GshockplusApplicationBase)mContext.getApplicationContext();
                application.getDBHelper().updateNewestDataMailAccount(
                        accountInfo.getAddress(),
                        newestDate);
            }

            return ret;
        }

        /**
         * Looks for lines with the case-sensitive prefixes "From:" and "Date:". Returns null
         * unless both a non-empty address and a non-zero date were found; a date that failed to
         * parse counts as missing.
         */
        private NewMailInfo parseFetchResponse(List<String> aResLines) {
            NewMailInfo ret = new NewMailInfo();

            int size = aResLines.size();
            for (int i = 0; i < size; i++) {
                String line = aResLines.get(i);

                if (line == null) {
                    break;
                }

                if (line.startsWith(RESPONSE_FROM_STR)) {
                    String fromLine = line;
                    // FROMが複数行の可能性があるのでチェック
                    for (int j = i + 1; j < size - 1; j++) {
                        String nextLine = aResLines.get(j);
                        if (TextUtils.isEmpty(nextLine) || nextLine.equals(RESPONSE_PERIOD_STR)) {
                            break;
                        }

                        Pattern pheaseRegex = Pattern.compile("^([!-~]+:)");
                        Matcher pheaseMacher = pheaseRegex.matcher(nextLine);
                        if (pheaseMacher.find()) {
                            // 新しいヘッダが来た場合に終了
                            break;
                        }

                        fromLine += nextLine;
                    }

                    String address = MailUtils.getAddressFromHeader(
                            fromLine.substring(RESPONSE_FROM_STR.length()));

                    ret.setAddress(address);
                } else if (line.startsWith(RESPONSE_DATE_STR)) {
                    long date = getDateFromHeader(line);
                    ret.setDate(date);
                }

                // Scanning stops once both fields are set, so a later duplicate From or Date
                // header is ignored.
                if (ret.getAddress() != null && ret.getDate() != 0) {
                    break;
                }
            }

            if (TextUtils.isEmpty(ret.getAddress()) || ret.getDate() == 0) {
                ret = null;
            }

            return ret;
        }

        /**
         * Uses a US-locale pattern that needs a weekday, day, month name, year, time and zone. Any
         * other form logs a warning and returns 0, which parseFetchResponse treats as no date.
         * DateFormat.parse(String) need not consume the whole text, so extra text after the zone
         * does not cause a failure.
         */
        private long getDateFromHeader(String aLine) {
            long ret = 0;
            String dateStr = aLine.substring(RESPONSE_DATE_STR.length()).trim();
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            try {
                Date date = dateFormat.parse(dateStr);
                ret = date.getTime();
                Log.d(Log.Tag.MAIL, "getDateFromHeader() date=" + dateStr
                    + ", ret=" + ret);
            } catch (ParseException e) {
                Log.w(Log.Tag.MAIL, "failed to parse date. date=" + dateStr, e);
            }

            return ret;
        }

        /**
         * サーバからの応答を1行読み込む.
         * @return +OK応答を読み込めた場合true、それ以外はfalse
         */
        private boolean readOneLine() {
            // The mClosed check and the submit share mCloseLock with close(), so no read is
            // submitted to an executor that has already been shut down.
            final Future<ReadResponse> future;
            synchronized (mCloseLock) {
                if (mClosed) {
                    return false;
                }

                future = mReceiveResponseExecutor.submit(
                        new OneLineReadResponseTask(mReader));
            }

            try {
                // A timeout, interrupt or task failure makes this return false.
                ReadResponse res = future.get(MailUtils.Const.RESPONSE_TIMEOUT,
                                                TimeUnit.MILLISECONDS);
                return res.mStatus;
            } catch (Exception e) {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
                return false;
            }
        }

        /**
         * サーバにデータを送信し、レスポンスを待つ.
         * @param aMsg 送信データ
         * @return レスポンスを取得した場合は{@link ReadResponse}、それ以外はnull
         */
        private ReadResponse sendDataAndReadResponse(String aMsg) {
            if (!sendData(aMsg)) {
                return null;
            }
            final Future<ReadResponse> future;
            synchronized (mCloseLock) {
                if (mClosed) {
                    return null;
                }

                future = mReceiveResponseExecutor.submit(
                        new ReadResponseTask(mReader));
            }

            ReadResponse res = null;
            try {
                // On a timeout or any other failure res stays null, which callers treat like a
                // failed reply.
                res = future.get(MailUtils.Const.RESPONSE_TIMEOUT,
                                TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
            }

            return res;
        }
    }

    private final Context mContext;
    /**
     * Set only by close() and never cleared; it is read and written only under mCloseLock.
     */
    private boolean mClosed = false;
    private final Object mCloseLock = new Object();
    private final ExecutorService mMainExecutor;
    /**
     * Kept apart from mMainExecutor so the check thread can wait on each read with a timeout. Its
     * single thread also keeps reads from the shared reader in order.
     */
    private final ExecutorService mReceiveResponseExecutor;

    public PopMailClient(Context aContext) {
        mContext = aContext;
        mMainExecutor = Executors.newSingleThreadExecutor();
        mReceiveResponseExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * shutdownNow interrupts running tasks. After this, checkNewMail answers with UNKNOWN_ERR
     * instead of queuing work.
     */
    public void close() {
        synchronized (mCloseLock) {
            mMainExecutor.shutdownNow();
            mReceiveResponseExecutor.shutdownNow();
            mClosed = true;
        }
    }

    /**
     * When the client is closed, the listener is called at once on the calling thread with a null
     * result and UNKNOWN_ERR. Otherwise it is called later on the mail-check thread.
     */
    public void checkNewMail(GshockplusUtil.DeviceType aDeviceType, MailAccountInfo aAccount,
            boolean aEnableFilteringContacts, long aNextCheckTime, boolean aUseTimeLimit,
            IOnFinishedMailCheckListener aListener) {
        boolean closed = false;
        synchronized (mCloseLock) {
            closed = mClosed;
            if (!closed) {
                mMainExecutor.execute(new MailCheckTask(aDeviceType, aAccount,
                        aEnableFilteringContacts, aNextCheckTime, aUseTimeLimit,
                        aListener));
            }
        }

        if (closed) {
            aListener.onFinishedMailCheck(null, ResultCode.UNKNOWN_ERR);
        }
    }
}
