/*
 * Dialog button listener that opens RuleListActivity for the selected folder. It adds the sender
 * address only when the activity holds one, and it expects the result under request code 2.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.content.Intent;

class FolderRuleClickListener implements DialogInterface.OnClickListener {

    final ListUserFolderDialogActivity activity;

    FolderRuleClickListener(ListUserFolderDialogActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(this.activity, RuleListActivity.class);
        if (this.activity.address != null) {
            intent.putExtra("sender", this.activity.address
                .getAddress());
        }
        intent.putExtra("folder_id", this.activity.selectedId);
        // Open the rule list for the selected folder
        this.activity.startActivityForResult(intent, 2);
    }

}
