package jp.ne.talsalin.mail.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.provider.AttachmentContract;

/**
 * An attachment of a message (Attachment row), and the registry of the image spans that show it.
 * status is attachment_continue_download_status: 0 not loaded, 1 loading, 2 loaded, 3 failed, 4 pending.
 */
public class Attachment {
    public long id;
    public long messageId;
    public String name;
    public String mimeType;
    public long size;
    public String contentId;
    public String filePath;
    public String location;
    public String encoding;
    public int flags;
    public int status;
    /** Where the data can be read: the picked content or the provider's attachment uri. */
    public Uri uri;
    /** The provider uri once the data is known to be stored. */
    public Uri contentUri;
    public String content;
    public Object source;
    public int order = -1;
    public long dataId;
    public long partId;
    /**
     * Spans registered through addSpan; they are only added, never read or removed here.
     */
    private final ArrayList spans = new ArrayList();

    /**
     * Empty array, never null, when the query returns no cursor or no rows.
     */
    public static Attachment[] loadForMessage(Context context, long messageId) {
        ArrayList result = new ArrayList();
        Cursor cursor = ContentQueryHelper.query(context, context.getContentResolver(),
                ContentUris.withAppendedId(AttachmentContract.attachmentsUri, messageId),
                AttachmentContract.PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result.add(new Attachment().loadFromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return (Attachment[]) result.toArray(new Attachment[result.size()]);
    }

    public Attachment loadFromCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        name = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
        mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
        size = cursor.getLong(cursor.getColumnIndexOrThrow("_size"));
        contentId = cursor.getString(cursor.getColumnIndexOrThrow("contentId"));
        filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        // The column name must match the key written in toContentValues.
        messageId = cursor.getLong(cursor.getColumnIndexOrThrow("attchment_messageKey"));
        location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
        encoding = cursor.getString(cursor.getColumnIndexOrThrow("encoding"));
        flags = cursor.getInt(cursor.getColumnIndexOrThrow("attachment_flags"));
        status = cursor.getInt(cursor.getColumnIndexOrThrow("attachment_continue_download_status"));
        // After a load, both uris point at the provider row for this id.
        uri = getUri();
        contentUri = uri;
        return this;
    }

    /** Reads the stored row of this attachment of message messageId, found by content id or name. */
    public void load(Context context) {
        String selection;
        String arg;
        // A content id identifies the part more closely than a display name, so it is tried first.
        if (!TextUtils.isEmpty(contentId)) {
            selection = "contentId=?";
            arg = contentId;
        } else {
            selection = "_display_name=?";
            arg = String.valueOf(name);
        }
        Cursor cursor = ContentQueryHelper.query(context, context.getContentResolver(),
                ContentUris.withAppendedId(AttachmentContract.attachmentsUri, messageId),
                AttachmentContract.PROJECTION, selection, new String[] { arg }, null);
        if (cursor != null) {
            try {
                // Only the first matching row is read; when none matches, the fields stay as they
                // were.
                if (cursor.moveToFirst()) {
                    loadFromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
    }

    public ContentValues toContentValues() {
        // id is left out, so an insert gets a new row id from the provider.
        ContentValues values = new ContentValues(10);
        values.put("_display_name", name);
        values.put("mime_type", mimeType);
        values.put("_size", size);
        values.put("contentId", contentId);
        values.put("_data", filePath);
        values.put("attchment_messageKey", messageId);
        values.put("location", location);
        values.put("encoding", encoding);
        values.put("attachment_flags", flags);
        values.put("attachment_continue_download_status", status);
        return values;
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(AttachmentContract.CONTENT_URI, id);
    }

    /** The same stored row, however often it was read (WorkingMessage.containsAttachment). */
    @Override
    public boolean equals(Object other) {
        // Unsaved attachments (id 0 or -1) are equal only to themselves, so two unstored copies
        // never match.
        return other == this || other instanceof Attachment && id > 0 && id == ((Attachment) other).id;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal attachments share an id. Ids above the int range are
        // truncated, which can only cause collisions, never inequality.
        return (int) id;
    }

    public void setFile(File file) {
        filePath = file.getAbsolutePath();
        // Taken when this is called; File.length() gives 0 for a file that does not exist.
        size = file.length();
    }

    /** Shown inside the body through its content id. */
    public boolean isInline() {
        return !TextUtils.isEmpty(contentId);
    }

    /** Has a row of its own. */
    public boolean isSaved() {
        return id > 0;
    }

    /** Read from another message's row, to be stored again as a new row. */
    public boolean isNew() {
        // id 0 is neither new nor saved.
        return id == -1;
    }

    /** Not listed among the attachments: it is shown in the body. */
    public boolean isHidden() {
        return isInline();
    }

    /** A body part (text/plain or text/html without a file name) kept for later download. */
    public boolean isBodyText() {
        // Needs both a missing name and a text/ type; a null mimeType is never body text.
        return TextUtils.isEmpty(name) && mimeType != null && mimeType.toLowerCase().startsWith("text/");
    }

    /** Its data is not stored yet. */
    public boolean isPlaceholder() {
        return TextUtils.isEmpty(filePath);
    }

    public void addSpan(SourcedSpan span) {
        spans.add(span);
    }
}
