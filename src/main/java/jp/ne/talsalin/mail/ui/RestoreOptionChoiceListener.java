/*
 * Keeps the tapped option in two places: the activity's selectedIndex, which
 * RestoreOptionConfirmListener reads on confirm, and the adapter's own selected index.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class RestoreOptionChoiceListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    private final BackupRestoreOptionAdapter adapter;

    RestoreOptionChoiceListener(PreferenceCommonActivity activity,
            BackupRestoreOptionAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.selectedIndex = which;
        adapter.setSelectedIndex(which);
    }
}
