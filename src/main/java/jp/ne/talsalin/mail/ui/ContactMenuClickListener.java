/*
 * Handles a choice in the contact context menu built by the adapter. The dialog is dismissed
 * first. Item 0 then runs the add-or-view action for the stored mode, and item 1 copies the
 * contact's address to the clipboard.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

import jp.ne.talsalin.mail.draft.RecipientAddress;

/**
 * [機 能 説 明] 連絡先メニューアイテムクリック時に動作するリスナー
 * 
 */
class ContactMenuClickListener implements DialogInterface.OnClickListener {
    final ContactListAdapter adapter;
    final RecipientAddress contact;
    /**
     * Holds the menu mode, 0 or 1, chosen when the menu was opened. It is not the clicked item
     * index.
     */
    final int position;

    ContactMenuClickListener(ContactListAdapter adapter, RecipientAddress contact,
            int position) {
        this.adapter = adapter;
        this.contact = contact;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        switch (which) {
            // Add or view contact
            case 0:
                adapter.runMenuAction(contact, position);
                break;
            // Copy
            case 1:
                // 選択されたアドレスをクリップボードにコピー
                adapter.copyToClipboard(contact.getAddress());
                break;
            default:
                break;
        }
    }
}
