/*
 * Dialog button handler that only calls the activity's presetDomainPrefix, matching what
 * CancelDismissListener does on cancellation.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ClickDismissListener implements DialogInterface.OnClickListener {
    final RuleListActivity activity;

    ClickDismissListener(RuleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.presetDomainPrefix();
    }
}
