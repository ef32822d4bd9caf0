/*
 * Dialog button handler that, whichever button was pressed, has the preference screen open the
 * market page for a package.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class DownloadAppListener implements DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    DownloadAppListener(PreferenceCommonActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openMarketForPackage();
    }
}
