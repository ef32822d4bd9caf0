/*
 * Dispatches a context menu item by its id. Ids 4097 to 4100 hand the recipient to a MessageUtil
 * helper, and 4101 opens the URI in a viewer activity. Each constructor sets only one of recipient
 * and uri and leaves the other null.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.view.MenuItem;

import jp.ne.talsalin.mail.draft.RecipientAddress;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Runs the link action chosen in a message's context menu (MessageUtil.addLinkMenuItems).
 */
public class ItemMenuClickListener implements MenuItem.OnMenuItemClickListener {
    private final Context context;
    private final RecipientAddress recipient;
    private final Uri uri;

    public ItemMenuClickListener(Context context, RecipientAddress recipient) {
        this.context = context;
        this.recipient = recipient;
        this.uri = null;
    }

    public ItemMenuClickListener(Context context, Uri uri) {
        this.context = context;
        this.recipient = null;
        this.uri = uri;
    }

    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case 4097:
            MessageUtil.dialContact(context, recipient);
            return true;
        case 4098:
            MessageUtil.composeToRecipient(context, recipient);
            return true;
        case 4099:
            MessageUtil.addContact(context, recipient);
            return true;
        case 4100:
            MessageUtil.viewLink(context, recipient);
            return true;
        case 4101:
            // Uses uri, which is null when this listener was built with the recipient constructor.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The flag removes the opened activity from this task when the task is reset. The
            // application id extra lets the browser reuse one window for this package.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            context.startActivity(intent);
            return true;
        }
        // Unknown ids return false so the menu system can handle them further.
        return false;
    }
}
