/*
 * Count listener that passes each new thread count from the adapter on to the activity's
 * updateEmptyView.
 */
package jp.ne.talsalin.mail.ui;

class ThreadListCountForwarder implements CountListener {
    final ThreadListActivity activity;

    ThreadListCountForwarder(ThreadListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCountChanged(int count) {
        activity.updateEmptyView(count);
    }
}
