/*
 * Click handler for a contact row's call button. It dials the recipient captured when the row was
 * bound, using the adapter's context.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

import jp.ne.talsalin.mail.draft.RecipientAddress;
import jp.ne.talsalin.mail.util.MessageUtil;

class ContactCallClickListener implements View.OnClickListener {
    final ContactListAdapter adapter;
    final RecipientAddress contact;

    ContactCallClickListener(ContactListAdapter adapter, RecipientAddress contact) {
        this.adapter = adapter;
        this.contact = contact;
    }

    @Override
    public void onClick(View v) {
        MessageUtil.dialContact(adapter.context, contact);
    }
}
