/*
 * Wraps the four ContentResolver operations so that one shared check either absorbs or rethrows a
 * database error. Each method passes its arguments straight through. On SQLiteException it logs,
 * calls checkSQLiteException, and reaches its fallback return only when that check does not throw.
 */
package jp.ne.talsalin.mail.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import jp.ne.talsalin.mail.R;

/**
 * ContentResolver calls that survive database errors: a full disk shows a toast, and the call
 * returns null (query, insert) or -1 (update, delete).
 */
public final class ContentQueryHelper {
    private static final String TAG = "ContentQueryHelper";

    private ContentQueryHelper() {
    }

    public static Cursor query(Context context, ContentResolver resolver, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException when query: ", e);
            checkSQLiteException(context, e);
            // Reached only for a full disk, so callers must treat null as a failed call.
            return null;
        }
    }

    public static Uri insert(Context context, ContentResolver resolver, Uri uri, ContentValues values) {
        try {
            return resolver.insert(uri, values);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException when insert: ", e);
            checkSQLiteException(context, e);
            return null;
        }
    }

    public static int update(Context context, ContentResolver resolver, Uri uri,
            ContentValues values, String where, String[] selectionArgs) {
        try {
            return resolver.update(uri, values, where, selectionArgs);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException when update: ", e);
            checkSQLiteException(context, e);
            // -1 can never be a real row count, so callers can tell a failure from zero rows
            // changed.
            return -1;
        }
    }

    public static int delete(Context context, ContentResolver resolver, Uri uri,
            String where, String[] selectionArgs) {
        try {
            return resolver.delete(uri, where, selectionArgs);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException when delete: ", e);
            checkSQLiteException(context, e);
            return -1;
        }
    }

    /**
     * Only SQLiteFullException is absorbed, with a short toast. Every other SQLiteException is
     * rethrown to the caller after the log line written above, so other database errors still
     * reach the caller.
     */
    private static void checkSQLiteException(Context context, SQLiteException e) {
        if (e instanceof SQLiteFullException) {
            Toast.makeText(context, R.string.phone_storage_fill, Toast.LENGTH_SHORT).show();
        } else {
            throw e;
        }
    }
}
