/*
 * Keeps the activity's per-type address lists in step with recipient chip events: selection,
 * replacement, deletion and focus add or remove the address string in the list for the item's
 * type, then refresh the send button. Valid new addresses while the message type is not 1 call
 * onSmsTypeChanged(true); editing a chip opens the recipient picker for a result.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Intent;

import java.util.ArrayList;

import jp.ne.talsalin.mail.util.MessageUtil;

class ComposeRecipientListener implements RecipientListEditorListener {
    /**
     *
     * コンストラクタ
     *
     * @param activity ComposeActivity
     */
    ComposeRecipientListener(ComposeActivity activity) {
        this.activity = activity;
    }

    final ComposeActivity activity;

    /**
     * 宛先リストにアドレスを追加する
     *
     * @param item 追加する宛先
     * @param editRecipientList trueの場合は重複を確認せずに追加する
     * @return 追加した場合true
     */
    private boolean addRecipient(RecipientItem item, boolean editRecipientList) {
        // With editRecipientList true the address is appended even if present; otherwise
        // MessageUtil.isNewAddress decides, and a refusal leaves the list untouched and returns
        // false.
        String addressValue = item.getAddress().getValue();
        ArrayList<String> recipientsList = activity.getRecipientList(item.getType());

        boolean isNewAddress = true;

        if (editRecipientList || MessageUtil.isNewAddress(recipientsList, addressValue)) {
            recipientsList.add(addressValue);
        } else {
            isNewAddress = false;
        }

        return isNewAddress;
    }

    /**
     * 宛先リストからアドレスを削除する
     *
     * @param item 削除する宛先
     */
    private void removeRecipient(RecipientItem item) {
        String addressValue = item.getAddress().getValue();
        ArrayList<String> recipientsList = activity.getRecipientList(item.getType());

        // Only the first matching entry is removed; an address missing from the list (index -1) is
        // ignored, so removing twice is harmless.
        int index = MessageUtil.indexOfAddress(recipientsList, addressValue);

        if (index != -1) {
            recipientsList.remove(index);
        }
    }

    @Override
    public void onTextSubmitted(CharSequence text) {
        activity.updateSendButtonState();
    }

    @Override
    public void onRecipientSelected(RecipientItem recipient) {
        // Selection skips the duplicate check, so picking the same address twice stores it twice.
        if (addRecipient(recipient, true)) {
            if (recipient.getAddress().isValid() && activity.messageType != 1) {
                activity.onSmsTypeChanged(true);
            }
        }

        // フォーカスが移った時、スクロールさせる
        activity.recipientsList.requestScrollToBottom();
        activity.updateSendButtonState();
        if(activity.messageType == 2) {
            activity.setRecipientsVisible(false);
        }
    }

    @Override
    public void onRecipientReplaced(RecipientItem oldRecipient, RecipientItem newRecipient) {
        removeRecipient(oldRecipient);

        // Example: with list [a] and a chip replaced by a, the add is refused as a duplicate and
        // the new chip view is removed from the editor.
        if (!addRecipient(newRecipient, false)) {
            activity.recipientsList.removeRecipientView(newRecipient);
        } else if (newRecipient.getAddress().isValid()
                && activity.messageType != 1) {
            activity.onSmsTypeChanged(true);
        }
        activity.updateSendButtonState();
    }

    @Override
    public void onRecipientDeleted(RecipientItem recipient) {
        removeRecipient(recipient);
        activity.updateSendButtonState();
        if (activity.messageType == 2) {
            activity.setRecipientsVisible(true);
        }
    }

    @Override
    public void onRecipientEdit(RecipientItem item) {
        int index = activity.recipientsList.indexOfRecipient(item);

        Intent intent = new Intent(activity, SelectRecipientTabsActivity.class);
        intent.putExtra("message_type", activity.messageType);

        if (activity.messageType == 1) {
            // For message type 1 the picker opens in single-choice mode.
            intent.putExtra("single_choice", true);
        }

        intent.putExtra("recipient_index", index);
        // The result comes back with request code 18, carrying the chip's index for the activity
        // to use.
        activity.startActivityForResult(intent, 18);
    }

    @Override
    public void onRecipientFocused(RecipientItem recipient) {
        // Focusing a chip drops its address; a later replace then finds nothing to remove and only
        // adds the new address.
        removeRecipient(recipient);
    }
}
