/*
 * Shows the activity's managed dialog 4099 for the message at the given adapter index, passing its
 * URI and the context-menu builder's fromContacts flag as is_simple_mode in the dialog arguments.
 */
package jp.ne.talsalin.mail.ui;

import android.net.Uri;
import android.os.Bundle;

class ShowMailDialogRunnable implements Runnable
{
    final MessageContextMenuBuilder adapter;
    final int messageId;

    ShowMailDialogRunnable(MessageContextMenuBuilder messagecontextmenubuilder, int i)
    {
        adapter = messagecontextmenubuilder;
        messageId = i;
    }

    public void run()
    {
        Uri uri = adapter.activity.threadAdapter.getItemUri(messageId);
        Bundle bundle = new Bundle();
        bundle.putParcelable("mail_uri", uri);
        bundle.putBoolean("is_simple_mode", adapter.fromContacts);
        adapter.activity.showDialog(4099, bundle);
    }
}
