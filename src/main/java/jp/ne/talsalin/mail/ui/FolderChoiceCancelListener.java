package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class FolderChoiceCancelListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    FolderChoiceCancelListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.resetRestoreMode();
        activity.finishOrLaunchList(false);
    }
}
