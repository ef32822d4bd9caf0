/*
 * One runnable entry of a link options list. Each instance holds an action code and either a
 * recipient or a URI, and run dispatches on that code. The recipient constructor takes codes 1 to
 * 4, each routed to a MessageUtil helper. The string constructor always uses code 5, which views
 * the URI.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;

import jp.ne.talsalin.mail.draft.RecipientAddress;
import jp.ne.talsalin.mail.util.MessageUtil;

class LinkAction implements Runnable {

    static final int ACTION_DIAL_CALL = 1;

    static final int ACTION_COMPOSE_MESSAGE = 2;

    static final int ACTION_ADD_CONTACT = 3;

    static final int ACTION_VIEW_CONTACT = 4;

    final LinkOptionAdapter owner;

    private static final int ACTION_URI_LINK = 5;

    private Context context;

    private RecipientAddress contact;

    private int action;

    private Uri uri;

    public LinkAction(LinkOptionAdapter owner, Context context, String uri) {
        this.owner = owner;
        this.context = context;
        this.contact = null;
        this.action = ACTION_URI_LINK;
        this.uri = Uri.parse(LinkOptionAdapter.lowercaseScheme(uri));
    }

    public LinkAction(LinkOptionAdapter owner, Context context,
        RecipientAddress contact, int action) {
        this.owner = owner;
        this.context = context;
        this.contact = contact;
        this.action = action;
        this.uri = null;
    }

    public void run() {
        // A code outside 1 to 5 does nothing.
        switch (action) {
        case LinkAction.ACTION_DIAL_CALL:
            MessageUtil.dialContact(this.context, this.contact);
            break;

        case LinkAction.ACTION_COMPOSE_MESSAGE:
            MessageUtil.composeToRecipient(this.context, this.contact);
            break;

        case LinkAction.ACTION_ADD_CONTACT:
            MessageUtil.addContact(this.context, this.contact);
            break;

        case LinkAction.ACTION_VIEW_CONTACT:
            MessageUtil.viewLink(this.context, this.contact);
            break;

        case LinkAction.ACTION_URI_LINK:
            // Tags the view intent with this app's package name as Browser.EXTRA_APPLICATION_ID
            // and sets FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET.
            Intent i = new Intent(Intent.ACTION_VIEW, this.uri);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            i.putExtra(Browser.EXTRA_APPLICATION_ID, this.context
                .getPackageName());
            this.context.startActivity(i);
            break;
        }
    }

}
