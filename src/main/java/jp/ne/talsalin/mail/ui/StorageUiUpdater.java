package jp.ne.talsalin.mail.ui;

import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Shows the state of the server capacity request (task type 7).
 */
class StorageUiUpdater implements Runnable {
    StorageUiUpdater(CheckStorageActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // A null, closed or empty cursor leaves everything as it is.
        if (activity.storageCursor == null || activity.storageCursor.isClosed()
                || !activity.storageCursor.moveToFirst())
            return;
        int status = activity.storageCursor.getInt(0);
        // An unfinished status returns early, so dialog 2 stays up and the query keeps running.
        if (!MessageUtil.isFinishedStatus(status))
            return;
        activity.removeDialog(2);
        // Status 2 updates the space, 3 shows dialog 1 and 6 shows dialog 3; any other finished
        // status shows nothing, but every finished status removes dialog 2 and ends the query.
        if (status == 2)
            activity.updateStorageSpace();
        else if (status == 3)
            activity.showDialog(1);
        else if (status == 6)
            activity.showDialog(3);
        activity.finishStorageQuery();
    }

    final CheckStorageActivity activity;
}
