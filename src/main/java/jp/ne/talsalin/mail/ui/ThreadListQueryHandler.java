/*
 * Async query callbacks for the thread list screen. A result for token 256 creates the list
 * adapter on first arrival and swaps cursors afterwards. It then refreshes the empty view and
 * hides progress, and any completed delete dismisses dialog 13.
 */
package jp.ne.talsalin.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

/**
 * Query handler for the thread list query and delete callbacks.
 * 
 * @see ThreadListActivity
 */
public final class ThreadListQueryHandler extends AsyncQueryHandler {

    final ThreadListActivity activity;

    public ThreadListQueryHandler(ThreadListActivity activity,
            ContentResolver cr) {
        super(cr);
        this.activity = activity;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Tokens other than 256 fall through with no effect.
        switch (token) {
        case 256:
            // The first result creates the adapter, sets plain background and count forwarding,
            // and attaches it. Later results use changeCursor, which closes the previous cursor.
            if (activity.threadAdapter == null) {
                activity.threadAdapter = new ThreadListAdapter(activity,
                        cursor);
                activity.threadAdapter.setPlainBackground(activity
                        .isSimpleMode());
                activity.threadAdapter
                        .setCountListener(new ThreadListCountForwarder(activity));
                activity.setListAdapter(activity.threadAdapter);
            } else {
                activity.threadAdapter.changeCursor(cursor);
            }
            // The empty view is updated directly with the new count on both paths.
            activity.updateEmptyView(activity.threadAdapter.getCount());
            activity.setProgressVisible(false);
            break;
        }
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        // Token and result are ignored, so every delete completion dismisses dialog 13.
        activity.dismissDialog(13);
    }

}
