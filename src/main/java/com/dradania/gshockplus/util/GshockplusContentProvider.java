/*
 * Shares this app's paired_watch table with a sibling app through a read-only ContentProvider.
 * getOtherAppPairedWatchUri builds the paired_watch URI under the other package's .provider
 * authority, choosing the other package from the current package name. query reads the local
 * paired_watch table and allows only projection columns that exist in it. Writes and type lookups
 * throw.
 */
package com.dradania.gshockplus.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.dradania.gshockplus.application.GshockplusApplicationBase;

import java.util.HashMap;
import java.util.Map;

/**
 * データをやり取りするための ContentProvider.
 */
public class GshockplusContentProvider extends ContentProvider {

    private static final String AUTHORITIES_SUFFIX = ".provider";
    private static final String GSHOCKPLUS_PACKAGE_NAME = "com.dradania.gshockplus";
    private static final String CASIOPLUS_PACKAGE_NAME = "com.dradania.watchplus";

    /**
     * 相手アプリから接続済の時計情報が参照可能なURIを取得する。
     *
     * @param aContext
     * @return URI
     */
    public static Uri getOtherAppPairedWatchUri(Context aContext) {
        String packageName = aContext.getPackageName();
        String otherPackageName;
        if (GSHOCKPLUS_PACKAGE_NAME.equals(packageName)) {
            otherPackageName = CASIOPLUS_PACKAGE_NAME; // GSHOCKPLUSの場合、WATCHPLUSが相手方
        } else {
            otherPackageName = GSHOCKPLUS_PACKAGE_NAME; // WATCHPLUSの場合、GSHOCKPLUSが相手方
        }
        String uriStr = "content://" + otherPackageName + AUTHORITIES_SUFFIX
                + "/paired_watch";
        return Uri.parse(uriStr);
    }

    @Override
    public boolean onCreate() {
        // 初期化なし
        return true;
    }

    @Override
    public String getType(Uri aUri) {
        throw new UnsupportedOperationException();
    }

    /**
     * aUri is not inspected: every query reads the paired_watch table, passing the caller's
     * selection, arguments and sort order to SQLiteQueryBuilder.
     */
    @Override
    public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aSelectionArgs,
            String aSortOrder) {

        GshockplusApplicationBase app = (GshockplusApplicationBase) getContext()
                .getApplicationContext();
        GshockplusDBHelper dbHelper = app.getDBHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("paired_watch");
        // The projection map lists the table's real columns, and strict mode makes the builder
        // reject projection columns outside that map.
        builder.setProjectionMap(getColumnMap(db));
        builder.setStrict(true);
        Cursor c = builder
            .query(db, aProjection, aSelection, aSelectionArgs,
                null, null, aSortOrder);

        return c;
    }

    private static Map<String, String> getColumnMap(SQLiteDatabase aDb) {
        Map<String, String> map = new HashMap<String, String>();
        // A limit of 0 returns no rows but still exposes the column names. The map is rebuilt on
        // every query, so it follows the current schema.
        Cursor c = aDb.query("paired_watch", null, null, null, null, null, null, "0");
        try {
            for (String name : c.getColumnNames()) {
                map.put(name, name);
            }
        } finally {
            c.close();
        }
        return map;
    }

    @Override
    public Uri insert(Uri aUri, ContentValues aValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri aUri, String aSelection, String[] aSelectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aSelectionArgs) {
        throw new UnsupportedOperationException();
    }

}
