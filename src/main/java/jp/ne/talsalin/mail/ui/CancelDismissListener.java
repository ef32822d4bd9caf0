/*
 * When a dialog is cancelled rather than closed with a button, calls the activity's
 * presetDomainPrefix, as the button handlers do.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class CancelDismissListener implements DialogInterface.OnCancelListener {
    final RuleListActivity activity;

    CancelDismissListener(RuleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.presetDomainPrefix();
    }
}
