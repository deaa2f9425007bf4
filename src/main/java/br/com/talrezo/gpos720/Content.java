package br.com.talrezo.gpos720;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * The library's provider, declared in its manifest: Android creates it when the host app starts,
 * which gives the library the application context. It serves no data.
 */
public class Content extends ContentProvider {

    private static Context appContext;

    @Override
    public boolean onCreate() {
        // The application context, not the provider's own, is what the static field holds for the
        // process.
        appContext = getContext().getApplicationContext();
        return true;
    }

    /**
     * Null until Android has run onCreate; the tests call Robolectric.setupContentProvider first
     * for that reason.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Serves no data: query, getType and insert return null, and delete and update report 0 rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
