/*
 * Connects an edit box to one recipient item. Committed text finishes editing of that item. Each
 * text change is passed to the editor's event listener as submitted text when a listener is set.
 */
package jp.ne.talsalin.mail.ui;

class RecipientListCallback implements RecipientEditCallback {
  final RecipientsListEditor editor;
  final RecipientItem item;
  RecipientListCallback(RecipientsListEditor editor, RecipientItem item) {
    this.editor = editor;
    this.item = item;
  }
  @Override
  public void addRecipient(CharSequence text) {
    editor.finishEditing(text, item);
  }
  @Override
  public void onRecipientTextChanged(CharSequence text) {
    if (editor.recipientEventListener != null) {
      editor.recipientEventListener.onTextSubmitted(text);
    }
  }
}
