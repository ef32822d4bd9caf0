// Stand-in for the bundled AOSP Email mail library: a TLS set-up failure.
package mail.common.lib.core;

import mailstore.core.mime.store.MessageException;

public class SecureConnectionException extends MessageException {
    public SecureConnectionException(String message) {
        super(message);
    }
}
