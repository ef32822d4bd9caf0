/*
 * Single-method callback interface for objects that can be asked to refresh themselves.
 */
package jp.ne.talsalin.mail.ui;

public interface Refreshable2 {

    void refresh();
}
