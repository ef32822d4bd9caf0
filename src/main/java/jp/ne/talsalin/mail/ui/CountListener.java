/*
 * Callback that MessageListAdapter calls with its row count after content changes.
 */
package jp.ne.talsalin.mail.ui;

interface CountListener {
    void onCountChanged(int count);
}
