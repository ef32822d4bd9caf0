// Stand-in for the bundled AOSP Email mail library: the server refused a command; the message is its text.
package mail.library.core.api;

import mailstore.core.mime.store.MessageException;

public class ServerException extends MessageException {
    public ServerException(String message, Throwable cause) {
        super(10, message);
        initCause(cause);
    }
}
