/*
 * Switches one recipient row into edit mode, with its plain address string as the row text.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class RecipientEditClickListener implements View.OnClickListener {
  final RecipientsListEditor editor;
  final RecipientItem item;
  final View view;
  RecipientEditClickListener(RecipientsListEditor editor, RecipientItem item, View view) {
    this.editor = editor;
    this.item = item;
    this.view = view;
  }
  @Override
  public void onClick(View v) {
    // Editing of any other recipient is stopped first, so only one item is edited at a time. The
    // item is then marked busy, rebound with its raw address, stored as the editing recipient and
    // reported to the listener.
    editor.stopEditing();
    item.markBusy();
    item.setSelected(false);
    item.setText(item.getAddress().getAddressString());
    editor.bindView(view, item);
    editor.editingRecipient = item;
    if (editor.recipientEventListener != null) {
      editor.recipientEventListener.onRecipientFocused(item);
    }
  }
}
