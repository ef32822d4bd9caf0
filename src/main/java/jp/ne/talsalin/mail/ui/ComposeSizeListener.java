/*
 * Recipient edit callback that keeps the send button state current: typing only re-checks it,
 * while adding a chip first passes the text to applyRecipientInput and then re-checks.
 */
package jp.ne.talsalin.mail.ui;

class ComposeSizeListener implements RecipientEditCallback {
    final ComposeActivity activity;

    /**
     * コンストラクタ
     *
     * @param activity ComposeActivity
     */
    ComposeSizeListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void addRecipient(final CharSequence chipText) {
        activity.applyRecipientInput(chipText);
        activity.updateSendButtonState();
    }

    @Override
    public void onRecipientTextChanged(final CharSequence chipText) {
        activity.updateSendButtonState();
    }
}
