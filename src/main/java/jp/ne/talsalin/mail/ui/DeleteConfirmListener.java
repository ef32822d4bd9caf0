/*
 * Positive button of the confirmation that DeleteRuleClickListener shows; it removes the rule
 * whose row position is stored on the clicked delete button.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.view.View;

class DeleteConfirmListener implements
     android.content.DialogInterface.OnClickListener {
    final DeleteRuleClickListener parent;
    final View view;

    DeleteConfirmListener(DeleteRuleClickListener parent,
            View view) {
        this.parent = parent;
        this.view = view;
    }

    public void onClick(DialogInterface dialog, int which) {
        // RuleListAdapter.getView resets this tag to the row's current Integer position on every
        // bind.
        this.parent.adapter.removeRule(((Integer) this.view
                .getTag()).intValue());
    }
}
