/*
 * Derives which statistics to refresh from the columns a Message update touches: all, or a changed
 * threadId, sets every flag, and otherwise each flag follows its own columns.
 */
package jp.ne.talsalin.mail.provider;

import android.content.ContentValues;

/**
 * Which thread and folder statistics need refreshing after a change of Message rows
 */
class RefreshFlags {
    boolean all;
    boolean readChanged;
    boolean messageAdded;
    boolean messageDeleted;
    boolean attachmentChanged;
    boolean draftChanged;
    boolean errorChanged;

    RefreshFlags(boolean all, ContentValues values) {
        this.all = all;
        // Only flagRead sets readChanged alone; timeStamp sets messageAdded and messageDeleted
        // together. Null values leave all false unless all is true.
        boolean moved = all || has(values, "threadId");
        readChanged = moved || has(values, "flagRead");
        messageAdded = moved || has(values, "snippet") || has(values, "timeStamp");
        messageDeleted = messageAdded;
        attachmentChanged = moved || has(values, "flagAttachment");
        draftChanged = moved || has(values, "folderId");
        errorChanged = moved || has(values, "status");
    }

    private static boolean has(ContentValues values, String key) {
        return values != null && values.containsKey(key);
    }
}
