/*
 * Removes the parent listener's recipient from its list editor once the delete confirmation is
 * accepted.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class RecipientDeleteConfirmListener implements DialogInterface.OnClickListener {
  final RecipientDeleteClickListener parent;
  RecipientDeleteConfirmListener(RecipientDeleteClickListener parent) {
    this.parent = parent;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    parent.editor.removeRecipient(parent.item);
  }
}
