/*
 * Dialog button handler that starts sortFolders on the preferences activity for any button it is
 * bound to.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class SortFolderConfirmListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    SortFolderConfirmListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.sortFolders();
    }
}
