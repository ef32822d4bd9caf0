/*
 * Handles the activity's asynchronous query results: token 0 loads the thread's messages into the
 * list and decides between the list and the empty view, token 1 loads recipients into the message
 * being composed.
 */
package jp.ne.talsalin.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.view.View;

class ThreadListQueryHandler2 extends AsyncQueryHandler {
    final ThreadMessageListActivity activity;

    public ThreadListQueryHandler2(ThreadMessageListActivity threadmessagelistactivity, ContentResolver contentresolver) {
        super(contentresolver);
        activity = threadmessagelistactivity;
    }

    protected void onQueryComplete(int i, Object obj, Cursor cursor) {
        switch (i) {
            case 0:
                activity.threadAdapter.changeCursor(cursor);
                activity.setProgressVisible(false);
                activity.markThreadRead();
                // The empty view appears only when there are no rows and either there is no
                // working message or it has neither a draft URI nor unsaved content; && binds
                // tighter than ||.
                if (cursor.getCount() <= 0 && (activity.workingMessage == null || activity.workingMessage.getDraftUri() == null && !activity.hasUnsavedContent())) {
                    activity.emptyView.setVisibility(View.VISIBLE);
                    activity.historyList.setVisibility(View.GONE);
                } else {
                    activity.emptyView.setVisibility(View.GONE);
                    activity.historyList.setVisibility(View.VISIBLE);
                    // A pending focus URI scrolls the list to that message unless it equals
                    // viewMessageUri; both URIs are cleared afterwards so the scroll happens once.
                    if (activity.needFocusUri != null) {
                        if (!activity.needFocusUri.equals(activity.viewMessageUri)) {
                            int j = activity.threadAdapter.findPositionByItemId(ContentUris.parseId(activity.needFocusUri));
                            if (j != -1) {
                                activity.historyList.setSelection(j);
                            }
                        }
                        activity.needFocusUri = null;
                        activity.viewMessageUri = null;
                    }
                }
                break;

            case 1:
                // Recipients are bound from the cursor first, so setToRecipients and
                // refreshMessageType see the new list.
                ThreadMessageListActivity.bindRecipients(activity, cursor);
                activity.workingMessage.setToRecipients(activity.recipients);
                activity.refreshMessageType();
                break;
        }
    }
}
