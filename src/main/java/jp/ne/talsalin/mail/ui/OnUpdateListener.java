/*
 * Single-method callback without arguments, used to signal an update.
 */
package jp.ne.talsalin.mail.ui;

public interface OnUpdateListener {
    public void onUpdate();
}
