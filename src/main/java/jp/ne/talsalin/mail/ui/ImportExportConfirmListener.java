package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ImportExportConfirmListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    ImportExportConfirmListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openAirplaneSettings(true);
    }
}
