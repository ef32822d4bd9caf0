/*
 * Click handler for rule row delete buttons. It shows a confirmation dialog whose delete button
 * passes the clicked view to DeleteConfirmListener, which reads the row position from that view's
 * tag.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.view.View;

import jp.ne.talsalin.mail.R;

class DeleteRuleClickListener implements View.OnClickListener {
    final RuleListAdapter adapter;

    DeleteRuleClickListener(RuleListAdapter adapter) {
        this.adapter = adapter;
    }

    public void onClick(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(adapter.context);
        alert.setTitle(R.string.alert_dialog_delete_title);
        alert.setMessage(R.string.dialog_delete_rules_alert);
        alert.setPositiveButton(R.string.alert_dialog_delete,
                new DeleteConfirmListener(this, v));
        // A null listener means Cancel just dismisses the dialog without touching the list.
        alert.setNegativeButton(R.string.alert_dialog_Cancel,
                (android.content.DialogInterface.OnClickListener) null);
        alert.show();
    }
}
