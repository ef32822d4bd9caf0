/*
 * Asynchronous query callback for the storage screen: when the query finishes it removes dialog 2,
 * binds the first cursor row to a StorageUsage and shows used against total for size and mail
 * count as text and progress bars. A result with no rows or any negative value leaves the screen
 * untouched.
 */
package jp.ne.talsalin.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.util.Log;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.CursorBinder;
import jp.ne.talsalin.mail.model.StorageUsage;

/**
 * ストレージ使用量の問い合わせ結果を画面に表示するクラス
 *
 */
final class StorageQueryHandler extends AsyncQueryHandler {
    final CheckStorageActivity activity;

    /**
     * コンストラクタ
     * @param activity CheckStorageActivity
     * @param contentResolver アプリケーションのContentResolver
     */
    public StorageQueryHandler(CheckStorageActivity activity, ContentResolver contentResolver) {
        super(contentResolver);
        this.activity = activity;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        Log.v("CheckStorageActivity", "onQueryComplete");

        activity.removeDialog(2);

        StorageUsage storageUsage = null;
        try {
            // The cursor is closed in finally, so it is released even if binding throws; only the
            // first row is read.
            if (cursor.moveToFirst()) {
                storageUsage = (StorageUsage)CursorBinder.bind(cursor, StorageUsage.class);
            }
            
        } finally {
            cursor.close();
        }
        
        if (storageUsage == null) {
            return;
        }
        
        // Sizes are divided by 1024 before display, so 5120 becomes 5.0, and the bars later
        // truncate to int, so 1.9 shows as 1.
        float totalSize = storageUsage.totalSize / 1024f;
        float usedSize = storageUsage.usedSize / 1024f;
        int mailTotal = storageUsage.totalCount;
        int mailUsed = storageUsage.usedCount;

        if (totalSize < 0 || usedSize < 0 || mailTotal < 0 || mailUsed < 0) {
            return;
        }

        activity.storageText.setText(activity.getString(R.string.storage_space,
                activity.ceilToTenth(usedSize), activity.ceilToTenth(totalSize)));
        activity.mailCountText.setText(activity.getString(R.string.mail_stored, mailUsed, mailTotal));

        activity.storageBar.setMax((int)totalSize);
        activity.storageBar.setProgress((int)usedSize);
        activity.mailCountBar.setMax(mailTotal);
        activity.mailCountBar.setProgress(mailUsed);
    }
}
