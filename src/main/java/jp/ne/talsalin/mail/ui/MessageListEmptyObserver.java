package jp.ne.talsalin.mail.ui;

import android.database.DataSetObserver;

/**
 * Data set observer on the thread adapter; a null working message counts as having no draft.
 */
class MessageListEmptyObserver extends DataSetObserver {
    final ThreadMessageListActivity activity;

    MessageListEmptyObserver(ThreadMessageListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged() {
        // Close the screen once the list is empty and there is no draft to keep.
        if (activity.threadAdapter.getCount() < 1
                && (activity.workingMessage == null
                || (activity.workingMessage.getDraftUri() == null && !activity.hasUnsavedContent()))) {
            activity.finish();
        }
    }
}
