/*
 * Opens the recipient type dialog with the item's current type. The choice comes back through a
 * RecipientChoiceListener that refers back to this listener.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class RecipientDialogClickListener implements View.OnClickListener {
  final RecipientsListEditor editor;
  final RecipientItem item;
  RecipientDialogClickListener(RecipientsListEditor editor, RecipientItem item) {
    this.editor = editor;
    this.item = item;
  }
  @Override
  public void onClick(View v) {
    editor.showTypeDialog(editor.context, item.getType(),
        new RecipientChoiceListener(this));
  }
}
