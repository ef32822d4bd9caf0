/*
 * Dialog click handler that finishes the Wi-Fi settings dialog activity, whichever button was
 * pressed, since the button id is ignored.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
    final SetWifiDialogActivity activity;
    
    FinishOnClickListener(SetWifiDialogActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        this.activity.finish();
    }
}
