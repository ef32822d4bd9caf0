/*
 * Dialog listener that passes the clicked row index to setDefaultRecipientType, so the index
 * itself is used as the type value.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ComposeRecipientTypeListener implements DialogInterface.OnClickListener {
    final ComposeActivity activity;

    /**
     * コンストラクタ
     *
     * @param activity ComposeActivity
     */
    ComposeRecipientTypeListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setDefaultRecipientType(which);
    }
}
