/*
 * Events the recipient list editor reports: selection, focus, edit requests, replacement, deletion
 * and submitted text.
 */
package jp.ne.talsalin.mail.ui;

interface RecipientListEditorListener {
  void onRecipientSelected(RecipientItem item);
  void onRecipientFocused(RecipientItem newItem);
  void onRecipientEdit(RecipientItem item);
  void onRecipientReplaced(RecipientItem recipient,
      RecipientItem newRecipient);
  void onRecipientDeleted(RecipientItem item);
  void onTextSubmitted(CharSequence text);
}
