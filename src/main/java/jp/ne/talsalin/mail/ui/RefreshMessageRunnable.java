/*
 * Ends a refresh on the activity. It removes dialog 5 and clears the refreshing flag, then redraws
 * the header, the attachment viewer, the attachment list and the buttons, in that order.
 */
package jp.ne.talsalin.mail.ui;

class RefreshMessageRunnable implements Runnable {
    RefreshMessageRunnable(ViewMessageActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.removeDialog(5);
        activity.isRefreshing = false;
        activity.refreshHeader();
        activity.attachmentViewer.reload();
        activity.refreshAttachmentList();
        activity.refreshButtons();
    }

    final ViewMessageActivity activity;
}
