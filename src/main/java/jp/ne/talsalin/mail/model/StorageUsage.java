/*
 * Carries one row of server storage usage: bytes used against the quota, message count against the
 * mailbox limit, and the time it was recorded. save inserts the five values through the content
 * provider, and loadFromCursor fills the fields from whatever row a cursor the caller already
 * positioned is on.
 */
package jp.ne.talsalin.mail.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.provider.ServerStorageContract;

/**
 * The server storage usage row (table ServerStorag).
 */
public class StorageUsage {
    public long usedSize;
    public long totalSize;
    public int usedCount;
    public int totalCount;
    public long updateTime;

    public void save(Context context) {
        ContentValues values = new ContentValues(5);
        values.put(ServerStorageContract.DISK_USAGE, usedSize);
        values.put(ServerStorageContract.DISK_QUOTA, totalSize);
        values.put(ServerStorageContract.MAILBOX_ACTUAL, usedCount);
        values.put(ServerStorageContract.MAILBOX_MAX, totalCount);
        values.put(ServerStorageContract.TIME_STAMP, updateTime);
        ContentQueryHelper.insert(context, context.getContentResolver(),
                ServerStorageContract.serverStorageUri, values);
    }

    /**
     * The cursor must already sit on a row holding all five columns; getColumnIndexOrThrow throws
     * IllegalArgumentException for a missing one.
     */
    public void loadFromCursor(Cursor cursor) {
        usedSize = cursor.getLong(cursor.getColumnIndexOrThrow(ServerStorageContract.DISK_USAGE));
        totalSize = cursor.getLong(cursor.getColumnIndexOrThrow(ServerStorageContract.DISK_QUOTA));
        usedCount = cursor.getInt(cursor.getColumnIndexOrThrow(ServerStorageContract.MAILBOX_ACTUAL));
        totalCount = cursor.getInt(cursor.getColumnIndexOrThrow(ServerStorageContract.MAILBOX_MAX));
        updateTime = cursor.getLong(cursor.getColumnIndexOrThrow(ServerStorageContract.TIME_STAMP));
    }
}
