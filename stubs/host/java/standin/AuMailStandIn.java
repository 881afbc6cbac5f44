// Stand-in for the au mail app (package com.kddi.android.email), another app on the phone: installed
// under its package with a version code; for a mail it receives it sends its new-mail broadcast with
// the sender's address and name, the subject and the date to the apps that take it. Registered by
// the run on the app's context. Host side only.
package standin;

import android.content.Context;
import android.content.Intent;

import com.dradania.gshockplus.AppRun;

public class AuMailStandIn {

    public static final String PACKAGE_NAME = "com.kddi.android.email";
    /** The new-mail broadcast, as the app's manifest takes it. */
    public static final String ACTION_MAIL_RECEIVED = "com.kddi.android.email.action.MAIL_RECEIVED";

    private final Context mContext;

    /** Installs the app at the given version code. */
    public AuMailStandIn(Context aContext, int aVersionCode) {
        mContext = aContext;
        AppRun.installPackage(PACKAGE_NAME, aVersionCode);
    }

    /** A mail arrives: the new-mail broadcast goes out. */
    public void receive(String aFromAddress, String aFromName, String aSubject, long aDate) {
        final Intent intent = new Intent(ACTION_MAIL_RECEIVED);
        intent.putExtra("fromAddress", aFromAddress);
        intent.putExtra("fromName", aFromName);
        intent.putExtra("subject", aSubject);
        intent.putExtra("date", aDate);
        mContext.sendBroadcast(intent);
    }
}
