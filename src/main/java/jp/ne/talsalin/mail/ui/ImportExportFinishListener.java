package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ImportExportFinishListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    ImportExportFinishListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finishLoadingPreferences();
    }
}
