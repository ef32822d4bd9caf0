package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

import java.io.File;

/**
 * Restores the chosen .vmg file, from the folder (or the first of all folders) that has it.
 */
class ExternalRestoreConfirmListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    private final String[] files;

    ExternalRestoreConfirmListener(PreferenceCommonActivity activity,
            String[] files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String name = files[activity.selectedIndex];
        File backup = null;
        for (int folder = 0; folder < 3 && backup == null; folder++) {
            if (activity.folderChoice == 3 || activity.folderChoice == folder) {
                File file = new File(activity.getBackupDir(folder), name);
                if (file.isFile()) {
                    backup = file;
                }
            }
        }
        activity.backupFile = backup;
        activity.restoreMode = 1;
        new RestoreTask(activity).execute();
    }
}
