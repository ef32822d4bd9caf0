package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

import jp.ne.talsalin.mail.R;

/**
 * Retrieves the server mails the chosen way; the last item asks to delete all server mails.
 */
class ServerMailOptionsListener implements DialogInterface.OnClickListener {
    final BaseServerMailOperateListActivity activity;

    ServerMailOptionsListener(BaseServerMailOperateListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The last entry of server_mail_option_items opens the delete-all confirm dialog. Every
        // other index goes to retrieveServerMails as is, so reordering the array changes what each
        // index does.
        if (which == activity.getResources().getStringArray(R.array.server_mail_option_items).length - 1) {
            activity.showDialog(2);
        } else {
            activity.retrieveServerMails(which);
        }
    }
}
