/*
 * Callback that RuleListAdapter calls whenever its rule list changes.
 */
package jp.ne.talsalin.mail.ui;

public interface OnDataChangedListener {
    public void onDataChanged();
}
