/*
 * Dialog listener that passes the clicked item's index straight to ComposeActivity.pickMedia,
 * leaving the meaning of each index to that method.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ComposeOptionListener implements DialogInterface.OnClickListener{

    final ComposeActivity activity;

    /**
     * コンストラクタ
     *
     * @param activity ComposeActivity
     */
    ComposeOptionListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.pickMedia(whichButton);
    }
}
