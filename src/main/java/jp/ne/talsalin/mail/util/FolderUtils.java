/*
 * Helpers for the decoremail folder provider: a check for an existing folder name and the next
 * free sort order, each querying once and closing its cursor. Also builds a plain alert dialog
 * that uses the skin's icon.
 */
package jp.ne.talsalin.mail.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.ne.talsalin.mail.icon.SkinResourceManager;

public class FolderUtils {
    private static final Uri FOLDER_URI = Uri.parse("content://decoremail/folder");

    public static boolean folderNameExists(Context context, CharSequence name) {
        Cursor cursor = context.getContentResolver().query(FOLDER_URI, new String[] { "_id" },
                "folderName = ?", new String[] { name.toString() }, null);
        // A null cursor, for example when the provider does not answer, is treated as no folder
        // having the name.
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    // user folders have _id >= 0; inbox is 0, the default folders after them are 10000+
    public static int getNextSortOrder(Context context) {
        Cursor cursor = context.getContentResolver().query(FOLDER_URI, new String[] { "sortOrder" },
                "_id >= 0", null, "sortOrder DESC");
        if (cursor == null) {
            return 1;
        }
        try {
            // Rows arrive highest sortOrder first. A top value of 7 gives 8, and no rows give 1.
            return cursor.moveToFirst() ? cursor.getInt(0) + 1 : 1;
        } finally {
            cursor.close();
        }
    }

    public static Dialog createAlertDialog(Context context, String msg) {
        // The OK button has no listener, so it only dismisses the dialog.
        return new AlertDialog.Builder(context)
                .setIcon(SkinResourceManager.getDrawable("alert_dialog_icon"))
                .setTitle(android.R.string.dialog_alert_title).setMessage(msg)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
