/*
 * Deferred action that toggles the lock of the message at the given index through
 * ThreadMessageListActivity.toggleLock.
 */
package jp.ne.talsalin.mail.ui;

class ToggleLockRunnable implements Runnable {
    final MessageContextMenuBuilder adapter;
    final int messageId;

    ToggleLockRunnable(MessageContextMenuBuilder messagecontextmenubuilder, int i)
    {
        adapter = messagecontextmenubuilder;
        messageId = i;
    }

    @Override
    public void run() {
        ThreadMessageListActivity.toggleLock(adapter.activity, messageId);
    }
}
