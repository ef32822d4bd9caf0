/*
 * On click, reports the item to the editor's event listener as an edit request; with no listener
 * set, the click does nothing.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class RecipientRemoveClickListener implements View.OnClickListener {
  final RecipientsListEditor editor;
  final RecipientItem item;
  RecipientRemoveClickListener(RecipientsListEditor editor, RecipientItem item) {
    this.editor = editor;
    this.item = item;
  }
  @Override
  public void onClick(View v) {
    if (editor.recipientEventListener != null) {
      editor.recipientEventListener.onRecipientEdit(item);
    }
  }
}
