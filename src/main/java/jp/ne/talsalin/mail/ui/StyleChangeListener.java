/*
 * Callback that reports a style, identified by an int, being switched on or off.
 */
package jp.ne.talsalin.mail.ui;

public interface StyleChangeListener {

    void onStyleChanged(int style, boolean isOn);

}
