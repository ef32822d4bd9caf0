package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Phone source: back up or restore. SD card source: back up through the
 * external backup application, or restore .vmg files.
 */
class RestoreOptionConfirmListener implements DialogInterface.OnClickListener {
    private static final String BACKUP_APP_PACKAGE = "jp.co.softbank.mb.pim";

    final PreferenceCommonActivity activity;

    RestoreOptionConfirmListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // restoreSource 0 is the phone source; any other value is treated as the SD card source.
        // selectedIndex 0 is backup there, and any other index is the second option.
        if (activity.restoreSource == 0) {
            if (activity.selectedIndex == 0) {
                activity.startBackup();
            } else {
                activity.startRestore();
            }
        } else if (activity.selectedIndex == 0) {
            launchBackupApp();
        } else {
            activity.showFolderChoiceDialog();
        }
    }

    /**
     * Opens the external backup application. Dialog 15 is shown when it is not installed and
     * dialog 17 when it has no launch entry.
     */
    private void launchBackupApp() {
        PackageManager pm = activity.getPackageManager();
        try {
            // Only used to test whether the package is installed; the returned info is not kept.
            pm.getPackageInfo(BACKUP_APP_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            activity.showDialog(15);
            return;
        }
        // installed, but without an entry to start: an old version
        Intent intent = pm.getLaunchIntentForPackage(BACKUP_APP_PACKAGE);
        if (intent == null) {
            activity.showDialog(17);
        } else {
            activity.startActivity(intent);
        }
    }
}
