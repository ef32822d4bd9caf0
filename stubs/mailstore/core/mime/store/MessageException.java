// Stand-in for the bundled AOSP Email MessagingException (one unchecked class for all its renamed copies).
package mailstore.core.mime.store;

/**
 * Unchecked here, unlike AOSP's MessagingException, which is checked.
 */
public class MessageException extends RuntimeException {
    private int code;

    public MessageException(String message) {
        super(message);
    }

    public MessageException(int code, String message) {
        super(message);
        this.code = code;
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getCode() {
        return code;
    }

    public int getExceptionType() {
        return code;
    }
}
