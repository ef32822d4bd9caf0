package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class FolderChoiceListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    FolderChoiceListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.folderChoice = which;
    }
}
