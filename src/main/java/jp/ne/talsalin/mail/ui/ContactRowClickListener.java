/*
 * Handles a tap on a contact row's main area by choosing a menu mode. Unregistered addresses get
 * the add menu (mode 0). Registered ones get the view menu (mode 1), or only the
 * already-registered notice when MessageUtil.isKantanpkDefault reports true.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

import jp.ne.talsalin.mail.draft.RecipientAddress;
import jp.ne.talsalin.mail.util.MessageUtil;

class ContactRowClickListener implements View.OnClickListener {
    final ContactListAdapter adapter;
    final RecipientAddress contact;

    ContactRowClickListener(ContactListAdapter adapter, RecipientAddress contact) {
        this.adapter = adapter;
        this.contact = contact;
    }

    @Override
    public void onClick(View v) {
        if (contact.isRegistered()) {
            boolean isDefault = MessageUtil.isKantanpkDefault(adapter.context);
            if (isDefault) {
                adapter.showRegisteredDialog(adapter.context);
            } else {
                adapter.showContextMenu(contact, 1);
            }
        } else {
            adapter.showContextMenu(contact, 0);
        }
    }
}
