/*
 * Asks for confirmation before a recipient is removed. The dialog names the recipient by display
 * name. Its positive button hands off to RecipientDeleteConfirmListener, which removes the item,
 * and its negative button only closes the dialog.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.view.View;

import jp.ne.talsalin.mail.R;

class RecipientDeleteClickListener implements View.OnClickListener {
  final RecipientsListEditor editor;
  final RecipientItem item;
  RecipientDeleteClickListener(RecipientsListEditor editor, RecipientItem item) {
    this.editor = editor;
    this.item = item;
  }
  @Override
  public void onClick(View v) {
    new AlertDialog.Builder(editor.context)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.confirm_dialog_title)
        .setMessage(
            editor.context.getString(
                R.string.confirm_delete_recipient,
                item.getAddress().getDisplayName()))
        .setPositiveButton(R.string.confirm_dialog_title,
            new RecipientDeleteConfirmListener(this))
        .setNegativeButton(R.string.no, null)
        .show();
  }
}
