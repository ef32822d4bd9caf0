/*
 * Passes each count change on to the list activity's toolbar update.
 */
package jp.ne.talsalin.mail.ui;

class ActivityFolderCallback implements CountListener {
    final MessageListActivity activity;

    ActivityFolderCallback(MessageListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCountChanged(int count) {
        activity.updateToolbarState(count);
    }
}
