/*
 * Carries the recipient that a context menu was opened for, so menu item handlers can get it back.
 */
package jp.ne.talsalin.mail.ui;

import android.view.ContextMenu;

import jp.ne.talsalin.mail.draft.RecipientAddress;

class RecipientContextMenuInfo implements ContextMenu.ContextMenuInfo {
  final RecipientAddress recipient;
  RecipientContextMenuInfo(RecipientAddress recipient) {
    this.recipient = recipient;
  }
}
