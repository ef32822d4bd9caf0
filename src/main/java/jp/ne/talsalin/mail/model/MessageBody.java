/*
 * Holds one Body row of a message and moves it between the content provider and plain fields. load
 * queries the Body URI for the row whose body_messageKey equals the message id, copies five text
 * columns into the fields and remembers that id. toContentValues turns the same five fields back
 * into column values, and update writes whatever values it is given to the row matched by the
 * remembered id. A typical round trip is load, change fields, toContentValues, then update;
 * htmlResources, encoding and flowed are neither read nor written here.
 */
package jp.ne.talsalin.mail.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.provider.BodyContract;

/**
 * The Body row of a message: text (textContent), html (htmlContent), middle (introText),
 * main (htmlReply) and tail (textReply).
 */
public class MessageBody {
    public String text;
    public String html;
    public String middle;
    public String main;
    public String tail;
    public String htmlResources;
    public String encoding;
    public boolean flowed;
    private long messageId;

    /** Loads the body of a message; null when the message has none. */
    public static MessageBody load(Context context, long messageId) {
        MessageBody body = null;
        // The id is concatenated into the selection, so no selection arguments are passed; only
        // the first matching row is read.
        Cursor cursor = ContentQueryHelper.query(context, context.getContentResolver(),
                BodyContract.CONTENT_URI, BodyContract.PROJECTION,
                "body_messageKey=" + messageId, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    body = new MessageBody();
                    // Kept so update can target the same row later.
                    body.messageId = messageId;
                    body.html = cursor.getString(cursor.getColumnIndexOrThrow("htmlContent"));
                    body.text = cursor.getString(cursor.getColumnIndexOrThrow("textContent"));
                    body.main = cursor.getString(cursor.getColumnIndexOrThrow("htmlReply"));
                    body.tail = cursor.getString(cursor.getColumnIndexOrThrow("textReply"));
                    body.middle = cursor.getString(cursor.getColumnIndexOrThrow("introText"));
                }
            } finally {
                cursor.close();
            }
        }
        return body;
    }

    /**
     * All five columns are put, nulls included, so a null field clears its column when these
     * values are passed to update.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues(5);
        values.put("textContent", text);
        values.put("htmlContent", html);
        values.put("htmlReply", main);
        values.put("textReply", tail);
        values.put("introText", middle);
        return values;
    }

    /**
     * Matches by the messageId set in load; on an instance made with new it is still 0.
     */
    public void update(Context context, ContentValues values) {
        ContentQueryHelper.update(context, context.getContentResolver(), BodyContract.CONTENT_URI,
                values, "body_messageKey=" + messageId, null);
    }
}
