// Stand-in for the bundled AOSP Email mail library: a lost or failed connection to the mail server.
package mail.library.core.api;

import mailstore.core.mime.store.MessageException;

public class ConnectionException extends MessageException {
    public ConnectionException(String message, Throwable cause) {
        super(1, message);
        initCause(cause);
    }
}
