/*
 * Unchecked exception for application errors that carries only a message.
 */
package jp.ne.talsalin.mail;

public class AppException extends RuntimeException {

    public AppException(String message) {
        super(message);
    }
}
