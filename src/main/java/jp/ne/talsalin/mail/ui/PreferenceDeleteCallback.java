package jp.ne.talsalin.mail.ui;

import jp.ne.talsalin.mail.util.DeleteCallback;

/**
 * Closes the delete progress dialog when the messages over the limit are deleted.
 */
class PreferenceDeleteCallback implements DeleteCallback, Runnable {
    final PreferenceCommonActivity activity;

    PreferenceDeleteCallback(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMessagesDeleted() {
        // May be called off the UI thread, so the dialog removal is posted to it.
        activity.runOnUiThread(this);
    }

    @Override
    public void run() {
        activity.removeDialog(19);
    }
}
