/*
 * Turns the index left in selectedIndex into a file under the legacy backup directory, sets
 * restore mode 1 and starts a new RestoreTask for the activity.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

import java.io.File;

/**
 * Restores the chosen .mbk backup file.
 */
class InternalRestoreConfirmListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    private final String[] files;

    InternalRestoreConfirmListener(PreferenceCommonActivity activity,
            String[] files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // selectedIndex must lie within files, or this throws ArrayIndexOutOfBoundsException
        // before any restore state is touched.
        activity.backupFile = new File(activity.getLegacyBackupDir(),
                files[activity.selectedIndex]);
        activity.restoreMode = 1;
        new RestoreTask(activity).execute();
    }
}
