package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ExternalRestoreChoiceListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    ExternalRestoreChoiceListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.selectedIndex = which;
    }
}
