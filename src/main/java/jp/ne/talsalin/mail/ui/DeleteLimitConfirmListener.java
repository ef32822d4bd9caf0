/*
 * Confirm button of the message limit dialog: it closes the dialog, shows dialog 19, stores the
 * new limit and marks auto delete as confirmed.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.view.View;

/**
 * Sets the new message limit and deletes the messages over it.
 */
class DeleteLimitConfirmListener implements View.OnClickListener {
    final PreferenceCommonActivity activity;

    private final AlertDialog dialog;

    private final int limit;

    DeleteLimitConfirmListener(PreferenceCommonActivity activity,
            AlertDialog dialog, int limit) {
        this.activity = activity;
        this.dialog = dialog;
        this.limit = limit;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.showDialog(19);
        // The callback is set before the limit, so the store already reports to settingsListener
        // when setMessageLimit runs.
        activity.deleteLimitStore.setCallback(activity.settingsListener);
        activity.deleteLimitStore.setMessageLimit(limit);
        activity.updateDeleteLimitSummary();
        // Recording the confirmation lets DeleteLimitCancelListener later restore the checkbox to
        // checked.
        activity.confirmedAutoDelete = true;
    }
}
