// Stand-in for the docomo mail app (package jp.co.ixvano.carriermail), another app on the phone:
// installed under its package; its AppLink service (jp.co.ixvano.carriermail.service.IAppLinkService)
// lets an app in only with a certificate of the carrier's, which can't be had, so it refuses every
// certificate, like a licence server; its AppLink provider (content://jp.co.ixvano.carriermail.
// applinkprovider: inbox/recent/id, mail/<id>/receive_date, mail/<id>/sender_address) is a plain
// SQLite table of received mails kept in memory; a mail it receives is put in the table and
// announced by its new-mail broadcast. Registered by the run on the app's context. Host side only.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.dradania.gshockplus.AppRun;

import org.robolectric.Robolectric;

import jp.co.ixvano.carriermail.service.IAppLinkService;

public class DocomoMailStandIn extends SqliteProviderStandIn {

    public static final String PACKAGE_NAME = "jp.co.ixvano.carriermail";
    /** The new-mail broadcast, as the app's manifest takes it. */
    public static final String ACTION_MAIL_RECEIVED = "jp.co.ixvano.carriermail.action.MAIL_RECEIVED";

    private static final String AUTHORITY = "jp.co.ixvano.carriermail.applinkprovider";
    private static final Uri MAIL_URI = Uri.parse("content://" + AUTHORITY + "/mail");
    private static final int RECENT_ID = 1;
    private static final int RECEIVE_DATE = 2;
    private static final int SENDER_ADDRESS = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "inbox/recent/id", RECENT_ID);
        MATCHER.addURI(AUTHORITY, "mail/#/receive_date", RECEIVE_DATE);
        MATCHER.addURI(AUTHORITY, "mail/#/sender_address", SENDER_ADDRESS);
    }

    private static int sRefusedCertificates;

    public DocomoMailStandIn() {
        super("CREATE TABLE mail (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, date INTEGER)");
    }

    /** Installs the app: its package, its AppLink service and its provider. */
    public static void install(Context aContext) {
        AppRun.installPackage(PACKAGE_NAME, 0);
        sRefusedCertificates = 0;
        final Intent bind = new Intent(IAppLinkService.class.getName()).setPackage(PACKAGE_NAME);
        shadowOf((Application) aContext.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(PACKAGE_NAME, PACKAGE_NAME + ".service.AppLinkService"), new AppLinkService());
        Robolectric.setupContentProvider(DocomoMailStandIn.class, AUTHORITY);
    }

    /** A mail arrives: it goes in the inbox and the new-mail broadcast goes out. */
    public static void receive(Context aContext, String aSenderAddress, long aDate) {
        final ContentValues values = new ContentValues();
        values.put("address", aSenderAddress);
        values.put("date", aDate);
        aContext.getContentResolver().insert(MAIL_URI, values);
        aContext.sendBroadcast(new Intent(ACTION_MAIL_RECEIVED));
    }

    /** @return how many certificates apps tried to attach (all refused) */
    public static int refusedCertificates() {
        return sRefusedCertificates;
    }

    /** The AppLink service: no certificate of the carrier's ships, so none is accepted. */
    private static final class AppLinkService extends IAppLinkService.Stub {
        @Override
        public void attachCertificate(String aPemCertificate) {
            sRefusedCertificates++;
            throw new IllegalArgumentException("certificate not accepted");
        }
    }

    @Override
    public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aSelectionArgs,
            String aSortOrder) {
        switch (MATCHER.match(aUri)) {
            case RECENT_ID:
                return mDb.rawQuery("SELECT _id FROM mail ORDER BY date DESC, _id DESC LIMIT 1", null);
            case RECEIVE_DATE:
                return mDb.rawQuery("SELECT date FROM mail WHERE _id=?", new String[] {aUri.getPathSegments().get(1)});
            case SENDER_ADDRESS:
                return mDb.rawQuery("SELECT address FROM mail WHERE _id=?", new String[] {aUri.getPathSegments().get(1)});
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri aUri, ContentValues aValues) {
        return Uri.withAppendedPath(MAIL_URI, String.valueOf(mDb.insert("mail", null, aValues)));
    }
}
