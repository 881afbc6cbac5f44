package com.dradania.gshockplus.email;

import android.content.Context;

import com.dradania.gshockplus.application.MailAccountInfo;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * メールチェック機能のBase<br>
 * 
 */
class MailCheckBase {

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    private static final long TIME_LIMIT = 60 * 60 * 1000;

    private final String mTag;
    private final GshockplusUtil.DeviceType mDeviceType;
    private final MailAccountInfo mAccount;
    private final boolean mEnableFilteringContacts;
    private final long mNextCheckTime;   
    protected BufferedReader mReader;
    private OutputStream mOutput;
    private Socket mSocket;
    private final boolean mUseTimeLimit;   

    public MailCheckBase(String aTag, GshockplusUtil.DeviceType aDeviceType, MailAccountInfo aAccount,
            boolean aEnableFilteringContacts, long aNextCheckTime, boolean aUseTimeLimit) {
        mTag = aTag;
        mDeviceType = aDeviceType;
        mAccount = aAccount;
        mEnableFilteringContacts = aEnableFilteringContacts;
        mNextCheckTime = aNextCheckTime;
        mUseTimeLimit = aUseTimeLimit;
    }

    protected MailAccountInfo getMailAccountInfo() {
        return mAccount;
    }
    
    /**
     * True for mail dated after the next scheduled check.
     */
    protected boolean isTooFuture(final NewMailInfo aInfo) {
    	return aInfo.getDate() > mNextCheckTime;
    }

    protected boolean isEnableTimeLimit(final NewMailInfo aInfo) {
    	// With the limit on, only mail newer than one hour before the corrected current time
    	// passes. Example: now = 10,000,000 gives a threshold of 6,400,000.
    	return !mUseTimeLimit || (aInfo.getDate() > (TimeCorrectInfo.getInstance().currentTimeMillis() - TIME_LIMIT));
    }

    /**
     * Also sets the display string on aInfo, as a side effect, when it passes.
     */
    protected boolean isPassedContactsFilterAndSetWritingData(Context aContext, NewMailInfo aInfo) {
        boolean passed = false;

        // 送信元からメールアドレスを取得する
        String address = aInfo.getAddress();
        if (address != null) {
            // メールアドレスをもとにアドレス帳から名前を取得する
            long userId = GshockplusUtil.getContactIdFromAddress(aContext, address);

            // With contact filtering off, every sender passes. With it on, only a non-negative
            // contact id passes.
            if (userId >= 0 || !mEnableFilteringContacts) {
                String name = GshockplusUtil.getDisplayStringFromContactId(aContext, userId, 
                		18, mDeviceType);

                // Falls back to the raw address when no name is found.
                if (name != null) {
                    address = name;
                }

                aInfo.setDisplayString(address);
                passed = true;
            }
        }

        return passed;
    }

    protected boolean connect() {
        boolean ret = true;
        try {
            mSocket = new Socket();
            final SocketAddress socketAddress = new InetSocketAddress(mAccount.getServerName(), mAccount.getServerPort());
            // The plain socket connects first, with a timeout, and TLS is then layered over it.
            // autoClose=true makes closing the SSL socket also close the plain one.
            mSocket.connect(socketAddress, MailUtils.Const.RESPONSE_TIMEOUT);
        	if (mAccount.getUseSSL()) {
				final SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				final SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(mSocket, mAccount.getServerName(), mAccount.getServerPort(), true);
				// Replaced before the handshake, so disconnect() closes the SSL socket even if the
				// handshake fails.
				mSocket = sslSocket;
				sslSocket.startHandshake();
				final SSLSession session = sslSocket.getSession();
				// SSLSocket does not check the host name itself. A mismatch throws an IOException,
				// which the catch below turns into false.
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(mAccount.getServerName(), session)) {
					throw new SSLPeerUnverifiedException("Hostname not verified: " + mAccount.getServerName());
				}
			}
            // mSocket取得完了しているから安心してmReaderとmOutputを取得できる
            mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
            mOutput = mSocket.getOutputStream();
        } catch (UnknownHostException e) {
            Log.d(Log.Tag.MAIL, "catch:"+e.toString());
            ret = false;
        } catch (IOException e) {
            Log.w(Log.Tag.MAIL, "catch:"+e.toString(), e);
            ret = false;
        }
        Log.d(Log.Tag.MAIL, "connect ret="+ret);
        return ret;
    }

    /**
     * Can be called after a failed or partial connect, and more than once. Each field is closed
     * only if set, then nulled.
     */
    protected void disconnect() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.w(Log.Tag.MAIL, "catch:"+e.toString(), e);
            }
            mSocket = null;
        }

        if (mReader != null) {
            try {
                mReader.close();
            } catch (IOException e) {
                Log.w(Log.Tag.MAIL, "catch:"+e.toString(), e);
            }
            mReader = null;
        }

        if (mOutput != null) {
            try {
                mOutput.close();
            } catch (IOException e) {
                Log.w(Log.Tag.MAIL, "catch:"+e.toString(), e);
            }
            mOutput = null;
        }

        Log.d(Log.Tag.MAIL, "disconnect socket");
    }

    protected boolean sendData(String aMsg) {
        return sendData(aMsg, aMsg);
    }

    protected boolean sendData(String aMsg, String aLog) {
        boolean ret = false;
        // Returns false without writing when there is no open connection.
        if (mOutput != null) {
        	// パスワードなどを出力する可能性あるので、ログ出力を分ける
			Log.d(Log.Tag.MAIL, mTag + " send --> [" + aLog + "]");
            try {
                // IMAP commands end with CRLF.
                mOutput.write((aMsg + "\r\n").getBytes());
                mOutput.flush();
                ret = true;
            } catch (IOException e) {
                Log.w(Log.Tag.MAIL, "catch:"+e.toString(), e);
            }
        }
        return ret;
    }
}
