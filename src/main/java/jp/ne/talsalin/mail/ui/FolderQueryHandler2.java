/*
 * Hands the cursor from a finished asynchronous folder query to the activity's folder adapter
 * through changeCursor, then hides the activity's indeterminate progress indicator, whatever the
 * token or cookie.
 */
package jp.ne.talsalin.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

final class FolderQueryHandler2 extends AsyncQueryHandler {

    final ListUserFolderDialogActivity activity;

    public FolderQueryHandler2(ListUserFolderDialogActivity activity,
        ContentResolver cr) {
        super(cr);
        this.activity = activity;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        this.activity.folderAdapter.changeCursor(cursor);
        this.activity.setProgressBarIndeterminateVisibility(false);
    }

}
