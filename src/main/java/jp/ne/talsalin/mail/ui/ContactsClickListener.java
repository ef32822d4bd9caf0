/*
 * Click handler for a thread row's contact photo. It loads the row's recipient addresses and wraps
 * them in a contact list adapter with duplicates removed and no selection. The result is shown as
 * a titled dialog with the skin's menu icon.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;

class ContactsClickListener implements View.OnClickListener {
    final ThreadListAdapter adapter;
    final int position;

    ContactsClickListener(ThreadListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        ArrayList allRecipients = adapter.getRecipientAddresses(position);
        // The local adapter shadows the field, so this.adapter still means the thread list
        // adapter, which supplies the context and the plain background flag.
        ContactListAdapter adapter = new ContactListAdapter(this.adapter.context,
                allRecipients, null, null, this.adapter.plainBackground);
        adapter.removeDuplicates();
        adapter.clearSelection();
        new AlertDialog.Builder(this.adapter.context)
                .setIcon(
                        SkinResourceManager
                                .getDrawable("ic_dialog_menu_generic"))
                .setTitle(R.string.show_contacts).setAdapter(adapter, null)
                .show();
    }
}
