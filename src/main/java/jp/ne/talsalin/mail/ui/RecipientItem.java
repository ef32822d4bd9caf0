/*
 * Holds the state of one recipient in the list editor: its address, type, display text and
 * selection flag. It also holds a busy flag, which the edit click listener sets before the item is
 * rebound for editing.
 */
package jp.ne.talsalin.mail.ui;

import android.text.TextUtils;

import jp.ne.talsalin.mail.draft.RecipientAddress;

class RecipientItem {
  final RecipientsListEditor editor;
  private RecipientAddress address;
  private int type;
  private CharSequence text;
  private boolean selected;
  private boolean busy;
  RecipientItem(RecipientsListEditor editor, int type,
      RecipientAddress address) {
    this.editor = editor;
    this.type = type;
    this.address = address;
    busy = false;
    selected = false;
    text = null;
  }
  public void setText(CharSequence text) {
    this.text = text;
  }
  public void setType(int type) {
    this.type = type;
  }
  /**
   * Null or empty input leaves the current address unchanged; other text is parsed with
   * RecipientAddress.parse.
   */
  public void setAddress(String name) {
    if (!TextUtils.isEmpty(name)) {
      address = RecipientAddress.parse(name, true);
    }
  }
  public void setSelected(boolean isSelected) {
    selected = isSelected;
  }
  public boolean isSelected() {
    return selected;
  }
  public CharSequence getText() {
    return text;
  }
  public void markBusy() {
    busy = true;
  }
  public void clearBusy() {
    busy = false;
  }
  public boolean isBusy() {
    return busy;
  }
  public int getType() {
    return type;
  }
  public RecipientAddress getAddress() {
    return address;
  }
}
