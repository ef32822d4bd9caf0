package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ImportExportCancelListener implements DialogInterface.OnCancelListener {
    final PreferenceCommonActivity activity;

    ImportExportCancelListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.resetRestoreMode();
        activity.finishOrLaunchList(false);
    }
}
