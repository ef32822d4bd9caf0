/*
 * Dialog button handler that calls openMarketForPackage on the preferences activity, whichever
 * button is pressed.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class UpdateAppListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    UpdateAppListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openMarketForPackage();
    }
}
