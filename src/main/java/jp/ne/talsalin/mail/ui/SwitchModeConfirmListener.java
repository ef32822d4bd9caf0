/*
 * Dialog button handler that rebuilds the preference screen through resetPreferenceScreen for any
 * button bound to it, leaving the simple mode box as it is.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class SwitchModeConfirmListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    SwitchModeConfirmListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.resetPreferenceScreen();
    }
}
