/*
 * One-method callback interface; implementers run their action when performAction is called.
 */
package jp.ne.talsalin.mail.ui;

public interface ActionCallback {

	public void performAction();

}
