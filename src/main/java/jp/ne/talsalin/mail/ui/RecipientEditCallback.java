/*
 * Callbacks for committing a new recipient and for reporting a change to recipient text.
 */
package jp.ne.talsalin.mail.ui;

interface RecipientEditCallback {
    void addRecipient(CharSequence newRecipient);

    void onRecipientTextChanged(CharSequence recipient);
}
