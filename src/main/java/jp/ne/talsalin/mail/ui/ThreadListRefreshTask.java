/*
 * Runnable that tells the activity to show spam threads and then removes dialog 14, in that order.
 */
package jp.ne.talsalin.mail.ui;

class ThreadListRefreshTask implements Runnable {
    final ThreadListActivity activity;

    ThreadListRefreshTask(ThreadListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showSpamThreads();
        activity.removeDialog(14);
    }
}
