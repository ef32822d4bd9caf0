/*
 * Applies the index chosen in the recipient type dialog as the new type of the item held by the
 * parent click listener.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class RecipientChoiceListener implements DialogInterface.OnClickListener {
  final RecipientDialogClickListener parent;
  RecipientChoiceListener(RecipientDialogClickListener parent) {
    this.parent = parent;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    parent.editor.changeRecipientType(parent.item, which);
  }
}
