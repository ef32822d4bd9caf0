/*
 * Handles a click on any button of the confirm dialog: it starts the preinstall copy when
 * MessageUtil.isAirplaneModeOn reports true, and otherwise shows the activity's dialog 8.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

import jp.ne.talsalin.mail.util.MessageUtil;

class ConfirmDialogClickListener2 implements DialogInterface.OnClickListener {
    final MessageMainActivity activity;

    ConfirmDialogClickListener2(MessageMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(MessageUtil.isAirplaneModeOn(this.activity.getApplicationContext())) {
            this.activity.startPreinstallCopy();
        } else {
            this.activity.showDialog(8);
        }
    }
}
