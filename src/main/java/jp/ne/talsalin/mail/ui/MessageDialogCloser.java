/*
 * Link option callback that tears down the message options UI. It cancels the activity's async
 * task if it exists and is not yet cancelled, then dismisses the options dialog if it is showing.
 */
package jp.ne.talsalin.mail.ui;

class MessageDialogCloser implements LinkOptionListener {
    final ThreadMessageListActivity activity;

    MessageDialogCloser(ThreadMessageListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onOptionSelected() {
        if (activity.asyncTask != null && !activity.asyncTask.isCancelled()) {
            activity.asyncTask.cancel(true);
        }
        if (activity.dialog != null && activity.dialog.isShowing()) {
            activity.dialog.dismiss();
        }
    }
}
