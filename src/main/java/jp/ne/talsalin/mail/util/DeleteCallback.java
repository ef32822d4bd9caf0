/*
 * Receives one notification when an asynchronous message deletion finishes.
 */
package jp.ne.talsalin.mail.util;

public interface DeleteCallback {

	void onMessagesDeleted();

}
