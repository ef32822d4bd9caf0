/*
 * Callbacks MessageListAdapter fires when every row, or no row, is selected.
 */
package jp.ne.talsalin.mail.ui;

interface SelectionListener2 {
    void onAllSelected();
    void onNoneSelected();
}
