/*
 * Receives the async results for MessageListActivity. A finished list query swaps in the cursor
 * and updates progress, sort order, toolbar and focus. A finished delete either continues with the
 * remaining ids or closes dialog 13 and ends the delete. A finished lock or unlock update closes
 * dialog 12 and refreshes the delete state view.
 */
package jp.ne.talsalin.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;

import java.util.ArrayList;

import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Query handler for the message list query, delete and lock callbacks.
 * 
 * @see MessageListActivity
 */
final class MessageListQueryHandler extends AsyncQueryHandler {

    final MessageListActivity activity;

    MessageListQueryHandler(MessageListActivity activity, ContentResolver cr) {
        super(cr);
        this.activity = activity;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // changeCursor closes the previous cursor, so the old one must not be used after this.
        activity.adapter.changeCursor(cursor);
        activity.setProgressVisible(false);
        activity.showSortOrder();
        activity.updateToolbarState(activity.adapter.getCount());
        // focusMessageUri is used once. The row with its id is selected if present, and the field
        // is then cleared so later query results do not jump to it again.
        if (activity.focusMessageUri != null) {
            int position = activity.adapter.findPositionByItemId(ContentUris
                    .parseId(activity.focusMessageUri));
            if (position != -1) {
                activity.getListView().setSelection(position);
            }
            activity.focusMessageUri = null;
        }
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        // cookie must be the ArrayList of ids still to delete, possibly empty. A null or any other
        // type fails here.
        ArrayList remaining = (ArrayList) cookie;
        if (!remaining.isEmpty()) {
            // ids that did not fit in one where clause
            activity.deleteSelectedMessages(remaining);
            return;
        }
        activity.removeDialog(13);
        activity.deleting = false;
        // Server mails are requested only when confirmDelete is set, and only after all local
        // batches have finished.
        if (activity.confirmDelete) {
            MessageUtil.sendDeleteServerMails(activity.getApplicationContext(),
                    activity.selectedServerIds);
        }
        activity.updateDeleteStateView();
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        switch (token) {
        case MessageListActivity.LOCK_UNLOCK:
        case MessageListActivity.LOCK_LOCK:
            activity.removeDialog(12);
            activity.updateDeleteStateView();
            break;
        }
    }

}
