/*
 * Checked exception that SmsSender throws when an SMS cannot be stored or handed to SmsManager.
 */
package jp.ne.talsalin.mail.transaction;

public class SendException extends Exception {
    public SendException(String message) {
        super(message);
    }
}
