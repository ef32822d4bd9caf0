package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class FolderChoiceConfirmListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    FolderChoiceConfirmListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startRestore();
    }
}
